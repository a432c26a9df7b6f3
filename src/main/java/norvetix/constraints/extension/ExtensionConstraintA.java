package norvetix.constraints.extension;

import norvetix.constraints.extension.structures.TuplesList;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint (A)
////////////////////////////////////////////////////////////////////////////

/**
 * An extension constraint whose supports are sought by iterating over the allowed tuples: for each position p and each
 * index a of the variable at p, the positions (in the sorted list of the relation) of the allowed tuples with a at p are
 * recorded, and the first of these tuples that is valid is a support. This concerns supports (positive tables); with
 * conflicts, the valid tuples are iterated as for any constraint.
 */
public class ExtensionConstraintA extends ExtensionConstraint {

	/**
	 * positionsOfTuples[p][a] holds, in increasing order, the positions in the list of the relation of the tuples with index a at
	 * position p.
	 */
	private int[][][] positionsOfTuples;

	/**
	 * The list of tuples from which positionsOfTuples has been built (the list of the relation is replaced when a tuple is removed).
	 */
	private int[][] tuplesOfPositions;

	public ExtensionConstraintA(Problem problem, Variable[] variables) {
		super(problem, variables);
	}

	/**
	 * @return the tuples of the relation (the positions of tuples are rebuilt if the list has changed)
	 */
	protected int[][] getTuples() {
		int[][] tuples = ((TuplesList) extensionStructure).getTuples();
		// The arrays are compared by identity, so the positions are rebuilt only when the list
		// array itself has been replaced.
		if (tuples != tuplesOfPositions) {
			int[][] counts = new int[involvedVariables.length][];
			positionsOfTuples = new int[involvedVariables.length][][];
			for (int p = 0; p < involvedVariables.length; p++) {
				// Counting pass: one counter per index of the initial domain, giving each array
				// its exact size. For tuples (0,1), (0,2), (1,1), position 0 gets index 0 → {0,1}
				// and index 1 → {2}.
				counts[p] = new int[involvedVariables[p].getDomain().getMaximumSize()];
				for (int[] tuple : tuples)
					counts[p][tuple[p]]++;
				positionsOfTuples[p] = new int[counts[p].length][];
				for (int a = 0; a < counts[p].length; a++)
					positionsOfTuples[p][a] = new int[counts[p][a]];
				// The counters are reset to serve as write cursors for the filling pass.
				java.util.Arrays.fill(counts[p], 0);
				for (int k = 0; k < tuples.length; k++)
					positionsOfTuples[p][tuples[k][p]][counts[p][tuples[k][p]]++] = k;
			}
			tuplesOfPositions = tuples;
		}
		return tuples;
	}

	/**
	 * @return the positions, in the list returned by getTuples(), of the tuples with the given index at the given position
	 */
	protected int[] getPositionsOfTuplesWith(int position, int index) {
		getTuples();
		return positionsOfTuples[position][index];
	}

	/**
	 * @return true if the given tuple is valid, the index at the given position being excepted
	 */
	protected boolean isValid(int[] tuple, int position) {
		problem.incrementNbValidityChecks();
		return checkValidityOf(tuple, position);
	}

	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		// With conflicts, the allowed tuples are not listed, so the generic search is used.
		if (!supports)
			return super.seekSupport(position, index, tuple);
		int[][] tuples = getTuples();
		// The first valid tuple found is the smallest support in list order.
		for (int k : getPositionsOfTuplesWith(position, index))
			if (isValid(tuples[k], position)) {
				// The result is copied into the caller's buffer rather than handing out the row of
				// the list.
				System.arraycopy(tuples[k], 0, tuple, 0, tuple.length);
				return true;
			}
		// No allowed tuple with index at position is valid.
		return false;
	}
}
