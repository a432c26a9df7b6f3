package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines an absoluteDifferenceGreaterThanOrStrictlyNegativeProduct constraint.
 * 
 */
public class AbsoluteDifferenceGreaterThanOrStrictlyNegativeProduct extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs an absoluteDifferenceGreaterThanOrStrictlyNegativeProduct constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public AbsoluteDifferenceGreaterThanOrStrictlyNegativeProduct(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// This tests the negation of the disjunction "product below 0 or distance at least value".
		// With value 4, (3, -1) holds by its product -3, and (3, 1) fails with product 3 and
		// distance 2.
		if (realValues[0] * realValues[1] >= 0 && Math.abs(realValues[0] - realValues[1]) < value) return false;
		return true;
	}
	
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// The disjunction follows the order of the class name: product strictly below 0, else
		// absolute difference at least the constant.
		return or(lt(mul(nameOfVariables[0], nameOfVariables[1]), "0"), ge(abs(sub(nameOfVariables[0], nameOfVariables[1])), nameOfConstants[0]));
	}
}
