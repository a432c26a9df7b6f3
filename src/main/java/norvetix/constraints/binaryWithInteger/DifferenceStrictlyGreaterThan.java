package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines a differenceStrictlyGreaterThan constraint.
 * 
 */
public class DifferenceStrictlyGreaterThan extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs a differenceStrictlyGreaterThan constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public DifferenceStrictlyGreaterThan(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// The comparison is strict, so a difference equal to value fails: with value 2, (5, 3) is
		// rejected and (6, 3) holds. Order matters, since (3, 6) gives -3.
		if (realValues[0] - realValues[1] > value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Uses gt, matching the strict test in checkRealValues; sub keeps the first-minus-second
		// order.
		return gt(sub(nameOfVariables[0], nameOfVariables[1]), nameOfConstants[0]);
	}
}
