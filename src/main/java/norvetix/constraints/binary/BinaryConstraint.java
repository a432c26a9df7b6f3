package norvetix.constraints.binary;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * This class is the root of binary constraints, i.e. constraints involving two positions.
 */
public abstract class BinaryConstraint extends Constraint {

	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs a binary constraint.
	 * 
	 * @param problem
	 *            The problem containing the constraint.
	 * @param scp
	 *            The array of the two variables involved in this constraint.
	 */
	public BinaryConstraint(Problem problem, Variable[] scp) {
		super(problem, scp);
		assert scp.length == 2 : "a binary constraint must involve two variables";
	}

	// ************************************************************************
	// ***** Support seeking
	// ************************************************************************

	/**
	 * Seeks, in the current domain of the other position, the first index forming with the specified one a tuple allowed by the
	 * constraint.
	 */
	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		// When both positions hold the same variable, the loop below would pair one variable with
		// two different indexes, so the generic search of the superclass is used instead.
		if (involvedVariables[0] == involvedVariables[1])
			return super.seekSupport(position, index, tuple);
		int other = position == 0 ? 1 : 0;
		// Only tuple[other] changes in the loop. The index at position stays fixed, and every
		// candidate pairs it with a valid index of the other variable.
		tuple[position] = index;
		norvetix.problem.domains.Domain domain = involvedVariables[other].getDomain();
		for (int i = domain.getFirstValidIndex(); i != -1; i = domain.getNextValidIndexAfter(i)) {
			tuple[other] = i;
			if (checkIndexes(tuple))
				return true;
		}
		// Reached when the other domain is empty or no valid index is allowed with index.
		// tuple[other] then still holds the last index tried.
		return false;
	}
}
