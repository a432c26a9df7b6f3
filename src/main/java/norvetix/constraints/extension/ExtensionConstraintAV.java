package norvetix.constraints.extension;

import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint (AV)
////////////////////////////////////////////////////////////////////////////

/**
 * An extension constraint whose supports are sought by alternating between allowed and valid tuples: starting from the
 * first allowed tuple with the given index at the given position, while the current allowed tuple is not valid, the
 * smallest valid tuple after it is computed, and the search jumps (by binary search) to the first allowed tuple that is
 * not smaller. This concerns supports; with conflicts, the valid tuples are iterated as for any constraint.
 */
public class ExtensionConstraintAV extends ExtensionConstraintA {

	public ExtensionConstraintAV(Problem problem, Variable[] variables) {
		super(problem, variables);
	}

	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		if (!supports)
			return super.seekSupport(position, index, tuple);
		int[][] tuples = getTuples();
		int[] positions = getPositionsOfTuplesWith(position, index);
		int k = 0;
		while (k < positions.length) {
			int[] allowed = tuples[positions[k]];
			if (isValid(allowed, position)) {
				System.arraycopy(allowed, 0, tuple, 0, tuple.length);
				return true;
			}
			// allowed is not valid, so the smallest valid tuple not smaller than it is strictly
			// greater. On failure, tuple keeps this partial result.
			if (!setValidTupleFrom(allowed, false, position, index, tuple))
				return false;
			// binary search of the first allowed tuple (after k) not smaller than the valid tuple
			int low = k + 1, high = positions.length;
			while (low < high) {
				// The unsigned shift keeps the midpoint correct even if low + high overflows.
				int middle = (low + high) >>> 1;
				if (Toolkit.lexicographicComparator.compare(tuples[positions[middle]], tuple) < 0)
					low = middle + 1;
				else
					high = middle;
			}
			// If low reaches positions.length, no allowed tuple remains and the loop ends with no
			// support.
			k = low;
		}
		return false;
	}
}
