package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines a differenceGreaterThan constraint.
 * 
 */
public class DifferenceGreaterThan extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs a differenceGreaterThan constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public DifferenceGreaterThan(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// The comparison is >=, so equality satisfies: with value 2, (5, 3) and (6, 3) hold, and
		// (4, 3) fails. Swapping the values changes the result.
		if (realValues[0] - realValues[1] >= value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Uses ge, matching checkRealValues; the operands of sub keep the first-minus-second
		// order.
		return ge(sub(nameOfVariables[0], nameOfVariables[1]), nameOfConstants[0]);
	}
}
