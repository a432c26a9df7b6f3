package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines an absoluteDifferenceEqualTo constraint.
 * 
 */
public class AbsoluteDifferenceEqualTo extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs an absoluteDifferenceEqualTo constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public AbsoluteDifferenceEqualTo(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// Order of the two values does not matter, but signs do: with value 3, (5, 2) and (2, 5)
		// hold, while (-5, 2) gives 7 and fails.
		if (Math.abs(realValues[0] - realValues[1]) == value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Predicate form of checkRealValues: eq over the absolute difference, with
		// nameOfConstants[0] in the place of value.
		return eq(abs(sub(nameOfVariables[0], nameOfVariables[1])), nameOfConstants[0]);
	}
}
