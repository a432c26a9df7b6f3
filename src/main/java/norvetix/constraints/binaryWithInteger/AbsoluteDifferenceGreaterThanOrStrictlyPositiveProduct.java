package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * Holds when the product of the two values is strictly positive, or their magnitudes differ by at
 * least value.
 */
public class AbsoluteDifferenceGreaterThanOrStrictlyPositiveProduct extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs an absoluteDifferenceGreaterThanOrStrictlyPositiveProduct constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public AbsoluteDifferenceGreaterThanOrStrictlyPositiveProduct(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// Negation of the disjunction. With value 2, (3, -2) fails: its product is -6 and ||3| -
		// |-2|| = 1. (3, 2) holds through its positive product.
		if (realValues[0] * realValues[1] <= 0 && Math.abs(Math.abs(realValues[0]) - Math.abs(realValues[1])) < value)  return false;
		return true;
	}
	
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Predicate form: gt of the product against 0, or ge of the magnitude difference against
		// nameOfConstants[0].
		return or(gt(mul(nameOfVariables[0], nameOfVariables[1]), "0"), ge(abs(sub(abs(nameOfVariables[0]), abs(nameOfVariables[1]))), nameOfConstants[0]));
	}
}
