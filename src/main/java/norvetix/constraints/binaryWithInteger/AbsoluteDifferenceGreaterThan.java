package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines an absoluteDifferenceGreaterThan constraint.
 * 
 */
public class AbsoluteDifferenceGreaterThan extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs an absoluteDifferenceGreaterThan constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public AbsoluteDifferenceGreaterThan(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// The comparison is >=, so a distance exactly equal to value satisfies: with value 3, (7,
		// 4) and (4, 8) hold, and (5, 4) fails.
		if (Math.abs(realValues[0] - realValues[1]) >= value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Uses ge, matching the >= test in checkRealValues, with nameOfConstants[0] in the place
		// of value.
		return ge(abs(sub(nameOfVariables[0], nameOfVariables[1])), nameOfConstants[0]);
	}
}
