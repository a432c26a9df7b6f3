package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines an absoluteAbsoluteDifferenceDifferentFrom constraint.
 * 
 */
public class AbsoluteAbsoluteDifferenceDifferentFrom extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs an absoluteAbsoluteDifferenceDifferentFrom constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public AbsoluteAbsoluteDifferenceDifferentFrom(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// Both magnitudes are taken before subtracting, so signs are ignored: values -5 and 2 give
		// |5 - 2| = 3, and the pair is rejected only when value is 3.
		if (Math.abs(Math.abs(realValues[0]) - Math.abs(realValues[1])) != value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Builds the same test as checkRealValues in predicate form, with nameOfConstants[0] in
		// the place of value.
		return ne(abs(sub(abs(nameOfVariables[0]), abs(nameOfVariables[1]))), nameOfConstants[0]);
	}
}
