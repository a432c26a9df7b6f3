package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines an absoluteDifferenceStrictlyGreaterThan constraint.
 * 
 */
public class AbsoluteDifferenceStrictlyGreaterThan extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs an absoluteDifferenceStrictlyGreaterThan constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public AbsoluteDifferenceStrictlyGreaterThan(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// The comparison is strict, so a distance equal to value fails: with value 3, (7, 4) is
		// rejected and (8, 4) holds.
		if (Math.abs(realValues[0] - realValues[1]) > value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Uses gt, matching the strict test in checkRealValues, with nameOfConstants[0] in the
		// place of value.
		return gt(abs(sub(nameOfVariables[0], nameOfVariables[1])), nameOfConstants[0]);
	}
}
