package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines a differenceEqualTo constraint.
 * 
 */
public class DifferenceEqualTo extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs a differenceEqualTo constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public DifferenceEqualTo(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// Order matters: the first value minus the second. With value 2, (5, 3) holds and (3, 5)
		// fails, because 3 - 5 = -2.
		if (realValues[0] - realValues[1] == value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Predicate form of checkRealValues; the variable order in sub must stay first, then
		// second.
		return eq(sub(nameOfVariables[0], nameOfVariables[1]), nameOfConstants[0]);
	}
}
