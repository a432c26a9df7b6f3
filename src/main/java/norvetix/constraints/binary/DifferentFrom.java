package norvetix.constraints.binary;

import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * [BinaryConstraint] Defines a constraint imposing that the two involved variables take different values.
 */
public class DifferentFrom extends BinaryConstraint {

	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs a differentFrom constraint.
	 * 
	 * @param problem
	 *            The problem containing this constraint.
	 * @param scp
	 *            The array of the two variables involved in this constraint.
	 */
	public DifferentFrom(Problem problem, Variable[] scp) {
		super(problem, scp);
	}

	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	/** Returns true if the constraint is satisfied by the real values passed as parameters. */
	@Override
	public boolean checkRealValues(int[] realValues) {
		// Real values are compared, not indexes. If both positions hold the same variable, this
		// always returns false.
		return realValues[0] != realValues[1];
	}

	/** Returns the expression of the predicate associated to this constraint. */
	public static String getPredicateExpression(String[] nameOfVariables, String[] nameOfConstants) {
		// Only the two variable names are used. The constraint has no constants, so
		// nameOfConstants is ignored.
		return PredicateTokens.ne(nameOfVariables[0], nameOfVariables[1]);
	}
}
