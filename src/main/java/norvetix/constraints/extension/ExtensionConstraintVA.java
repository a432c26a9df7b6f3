package norvetix.constraints.extension;

import norvetix.constraints.extension.structures.TuplesList;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.Arrays;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint (VA)
////////////////////////////////////////////////////////////////////////////

/**
 * An extension constraint whose supports are sought by alternating between valid and allowed tuples: starting from the
 * first valid tuple with the given index at the given position, the first allowed tuple that is not smaller is found by
 * binary search in the sorted list of the relation; if it differs from the valid tuple, the search goes on from the
 * smallest valid tuple that is not smaller than it. This concerns supports; with conflicts, the valid tuples are iterated
 * as for any constraint.
 */
public class ExtensionConstraintVA extends ExtensionConstraint {

	/**
	 * A tuple smaller than any tuple of indexes.
	 */
	private int[] minimalTuple;

	public ExtensionConstraintVA(Problem problem, Variable[] variables) {
		super(problem, variables);
		minimalTuple = new int[variables.length];
		Arrays.fill(minimalTuple, -1);
	}

	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		if (!supports)
			return super.seekSupport(position, index, tuple);
		TuplesList list = (TuplesList) extensionStructure;
		int[][] tuples = list.getTuples();
		if (!setValidTupleFrom(minimalTuple, false, position, index, tuple))
			return false;
		int k = 0;
		while (true) {
			problem.incrementNbConstraintChecks();
			k = list.getPositionOfFirstTupleGreaterThanOrEqualTo(tuple, k);
			if (k == tuples.length)
				return false;
			if (Arrays.equals(tuples[k], tuple))
				return true;
			if (!setValidTupleFrom(tuples[k], false, position, index, tuple))
				return false;
		}
	}
}
