package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines an absoluteAbsoluteDifferenceEqualTo constraint.
 * 
 */
public class AbsoluteAbsoluteDifferenceEqualTo extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs an absoluteAbsoluteDifferenceEqualTo constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public AbsoluteAbsoluteDifferenceEqualTo(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// Signs are dropped before subtracting, so (-5, 2) and (5, -2) both give 3 and satisfy the
		// constraint when value is 3.
		if (Math.abs(Math.abs(realValues[0]) - Math.abs(realValues[1])) == value) return true;
		return false;
	}
	
	/**
	 * Returns the predicate form of checkRealValues: eq over the absolute difference of the two
	 * absolute values, against nameOfConstants[0].
	 */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		return eq(abs(sub(abs(nameOfVariables[0]), abs(nameOfVariables[1]))), nameOfConstants[0]);
	}
}
