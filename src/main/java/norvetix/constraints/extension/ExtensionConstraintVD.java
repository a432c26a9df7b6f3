package norvetix.constraints.extension;

import norvetix.constraints.extension.structures.TuplesList;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.Arrays;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint (VD)
////////////////////////////////////////////////////////////////////////////

/**
 * An extension constraint (with conflicts) whose supports are sought by iterating over the valid tuples while moving, by
 * dichotomy (binary search), in the sorted list of conflicts: the first valid tuple that is not the next conflict is a
 * support, and the search in the list starts after the conflicts already passed. This concerns conflicts (negative
 * tables); with supports, the valid tuples are iterated as for any constraint.
 */
public class ExtensionConstraintVD extends ExtensionConstraint {

	/**
	 * A tuple smaller than any tuple of indexes.
	 */
	private int[] minimalTuple;

	public ExtensionConstraintVD(Problem problem, Variable[] variables) {
		super(problem, variables);
		minimalTuple = new int[variables.length];
		Arrays.fill(minimalTuple, -1);
	}

	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		if (supports)
			return super.seekSupport(position, index, tuple);
		TuplesList list = (TuplesList) extensionStructure;
		int[][] conflicts = list.getTuples();
		if (!setValidTupleFrom(minimalTuple, false, position, index, tuple))
			return false;
		int k = 0;
		while (true) {
			problem.incrementNbConstraintChecks();
			k = list.getPositionOfFirstTupleGreaterThanOrEqualTo(tuple, k);
			if (k == conflicts.length || !Arrays.equals(conflicts[k], tuple))
				return true;
			// the valid tuple is the conflict at k: the search goes on with the next valid tuple, after this conflict
			if (!setValidTupleFrom(conflicts[k], true, position, index, tuple))
				return false;
			k++;
		}
	}
}
