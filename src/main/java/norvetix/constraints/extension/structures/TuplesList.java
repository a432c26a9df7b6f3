package norvetix.constraints.extension.structures;

import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.instance.Toolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An extension structure that lists the tuples (of indexes) of the relation, sorted in lexicographic order and without
 * duplicates. Depending on the semantics, they are the allowed tuples or the disallowed ones. Membership is tested by
 * binary search.
 */
public class TuplesList extends ExtensionStructure {

	private int arity;

	/**
	 * The recorded tuples, sorted. This array is replaced (not modified) when a tuple is removed, so that an object built
	 * from it can tell that it is out of date.
	 */
	private int[][] tuples = new int[0][];

	/**
	 * Indicates if the recorded tuples are the allowed ones (supports) or the disallowed ones (conflicts).
	 */
	private boolean supports;

	public TuplesList(ExtensionConstraint constraint) {
		this.arity = constraint.getArity();
	}

	@Override
	public void setTuples(int[][] tuples, boolean supports) {
		this.supports = supports;
		int[][] sorted = new int[tuples.length][];
		// Each tuple is copied so later changes by the caller do not reach the recorded tuples.
		for (int i = 0; i < sorted.length; i++)
			sorted[i] = tuples[i].clone();
		Arrays.sort(sorted, Toolkit.lexicographicComparator);
		List<int[]> list = new ArrayList<int[]>(sorted.length);
		// After sorting, duplicates are adjacent, so comparing with the previous tuple drops them.
		for (int i = 0; i < sorted.length; i++)
			if (i == 0 || Toolkit.lexicographicComparator.compare(sorted[i - 1], sorted[i]) != 0)
				list.add(sorted[i]);
		this.tuples = list.toArray(new int[list.size()][]);
	}

	public int[] getTuple(int i) {
		return tuples[i];
	}

	public int[][] getTuples() {
		return tuples;
	}

	/**
	 * @return the position of the first recorded tuple, at or after position from, that is greater than or equal to the
	 *         given tuple (the number of recorded tuples if there is none)
	 */
	public int getPositionOfFirstTupleGreaterThanOrEqualTo(int[] tuple, int from) {
		// The search begins at from, so a caller moving forward does not rescan tuples already
		// passed.
		int low = from, high = tuples.length;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (Toolkit.lexicographicComparator.compare(tuples[middle], tuple) < 0)
				low = middle + 1;
			else
				high = middle;
		}
		return low;
	}

	@Override
	public boolean checkIndexes(int[] tuple) {
		// A tuple is allowed iff being listed matches the semantics: listed for supports, unlisted
		// for conflicts.
		return (Arrays.binarySearch(tuples, tuple, Toolkit.lexicographicComparator) >= 0) == supports;
	}

	@Override
	public boolean removeTuple(int[] tuple) {
		int position = Arrays.binarySearch(tuples, tuple, Toolkit.lexicographicComparator);
		// Same test as checkIndexes: only an allowed tuple can be removed.
		if ((position >= 0) != supports)
			return false; // already disallowed
		// A positive list shrinks by dropping the tuple; a negative list grows by inserting it.
		int[][] newTuples = new int[tuples.length + (supports ? -1 : 1)][];
		if (supports) { // the tuple is no more listed as allowed
			System.arraycopy(tuples, 0, newTuples, 0, position);
			System.arraycopy(tuples, position + 1, newTuples, position, tuples.length - position - 1);
		} else { // the tuple is now listed as disallowed
			// When absent, binarySearch returns -(insertion point) - 1, so this recovers the slot
			// that keeps the list sorted.
			int insertion = -position - 1;
			System.arraycopy(tuples, 0, newTuples, 0, insertion);
			// A copy is stored so that the caller may reuse its tuple.
			newTuples[insertion] = Arrays.copyOf(tuple, arity);
			System.arraycopy(tuples, insertion, newTuples, insertion + 1, tuples.length - insertion);
		}
		// A new array, not an in-place change, so holders of the old array can tell it is out of
		// date.
		tuples = newTuples;
		incrementNbTuplesRemoved();
		return true;
	}
}
