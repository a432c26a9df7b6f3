package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines a differenceStrictlyLessThan constraint.
 * 
 */
public class DifferenceStrictlyLessThan extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs a DifferenceStrictlyLessThan constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public DifferenceStrictlyLessThan(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// The comparison is strict: with value 0 this is x0 < x1, so (2, 3) holds and (3, 3)
		// fails. With value -1, (1, 3) holds and (2, 3) fails.
		if (realValues[0] - realValues[1] < value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Uses lt, matching the strict test in checkRealValues; sub keeps the first-minus-second
		// order.
		return lt(sub(nameOfVariables[0], nameOfVariables[1]), nameOfConstants[0]);
	}
}
