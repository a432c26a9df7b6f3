package norvetix.constraints.binaryWithInteger;

import static norvetix.instance.PredicateTokens.*;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraintWithInteger] Defines a DifferenceLessThan constraint.
 * 
 */
public class DifferenceLessThan extends BinaryConstraintWithInteger {
	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs a DifferenceLessThan constraint.
	 * @param problem		The problem containing this constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public DifferenceLessThan(Problem problem, Variable[] scp, int value) {
		super(problem, scp, value);
	}
	
	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// The first value minus the second must be at most value. With value 0 this is x0 <= x1:
		// (3, 3) and (2, 3) hold, (4, 3) fails.
		if (realValues[0] - realValues[1] <= value) return true;
		return false;
	}
	
	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Uses le, matching checkRealValues; the operands of sub keep the first-minus-second
		// order.
		return le(sub(nameOfVariables[0], nameOfVariables[1]), nameOfConstants[0]);
	}
}
