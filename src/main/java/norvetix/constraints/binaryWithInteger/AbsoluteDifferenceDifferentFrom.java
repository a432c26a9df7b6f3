package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines an absoluteDifferenceDifferentFrom constraint.
 * 
 */
public class AbsoluteDifferenceDifferentFrom extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs an absoluteDifferenceDifferentFrom constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public AbsoluteDifferenceDifferentFrom(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// Signs are kept in the difference, but the order of the two variables does not matter:
		// (-5, 2) gives 7, while (5, 2) and (2, 5) both give 3.
		if (Math.abs(realValues[0] - realValues[1]) != value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Predicate form of checkRealValues: ne over the absolute difference, with
		// nameOfConstants[0] in the place of value.
		return ne(abs(sub(nameOfVariables[0], nameOfVariables[1])), nameOfConstants[0]);
	}
}
