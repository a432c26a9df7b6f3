package norvetix.constraints.extension.structures;

import norvetix.constraints.extension.ExtensionConstraint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An extension structure for binary relations: for each position p (0 or 1) and each index a of the variable at p, a
 * row of bits (64 per long) tells which indexes of the variable at the other position form with a an allowed tuple. Index
 * b sits at bit b%64 of word b/64, as in the binary representation of domains. When the problem shares the supports of
 * bits, equal rows (of any constraint) are represented by the same array.
 */
public class Bits extends ExtensionStructure {

	// ************************************************************************
	// ***** Shared rows
	// ************************************************************************

	/**
	 * A row of bits compared by content.
	 */
	private static final class Row {
		private final long[] words;

		private Row(long[] words) {
			this.words = words;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(words);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Row && Arrays.equals(words, ((Row) o).words);
		}
	}

	/**
	 * The rows already built, so that equal rows are shared.
	 */
	private static Map<Row, long[]> map = new HashMap<Row, long[]>();

	public static void clearMap() {
		map.clear();
	}

	private static long[] getSharedRowEqualTo(long[] row) {
		// On a hit, the stored array is returned and the given one is dropped, so equal rows of
		// all constraints point to one array. Entries stay until clearMap.
		long[] sharedRow = map.get(new Row(row));
		if (sharedRow != null)
			return sharedRow;
		map.put(new Row(row), row);
		return row;
	}

	// ************************************************************************
	// ***** Fields and methods
	// ************************************************************************

	/**
	 * The maximum sizes of the domains of the variables at positions 0 and 1.
	 */
	private int[] sizes;

	/**
	 * Indicates if equal rows are shared.
	 */
	private boolean share;

	/**
	 * rows[p][a] is the row of bits of the index a of the variable at position p.
	 */
	private long[][][] rows;

	public Bits(ExtensionConstraint constraint) {
		assert constraint.getArity() == 2;
		sizes = new int[] { constraint.getInvolvedVariable(0).getDomain().getMaximumSize(), constraint.getInvolvedVariable(1).getDomain().getMaximumSize() };
		share = constraint.getProblem().getShareSupportsOfBits();
	}

	private static int getNbWordsFor(int size) {
		// Rounds up: 64 indexes need 1 word, 65 need 2.
		return size / 64 + (size % 64 != 0 ? 1 : 0);
	}

	@Override
	public void setTuples(int[][] tuples, boolean supports) {
		rows = new long[2][][];
		for (int p = 0; p < 2; p++) {
			int otherSize = sizes[1 - p];
			rows[p] = new long[sizes[p]][getNbWordsFor(otherSize)];
			if (!supports) // all tuples are allowed, except the listed ones
				for (long[] row : rows[p]) {
					Arrays.fill(row, -1L);
					// Bits beyond the domain size are cleared in the last word so that no index
					// outside the domain looks allowed. Example: size 70 keeps bits 0 to 5 of word
					// 1.
					if (otherSize % 64 != 0)
						row[row.length - 1] = (1L << (otherSize % 64)) - 1;
				}
		}
		for (int[] tuple : tuples)
			for (int p = 0; p < 2; p++) {
				// Each tuple is recorded in both directions: in the row of tuple[0] at position 0
				// and in the row of tuple[1] at position 1.
				int b = tuple[1 - p];
				if (supports)
					rows[p][tuple[p]][b >> 6] |= 1L << (b & 63);
				else
					rows[p][tuple[p]][b >> 6] &= ~(1L << (b & 63));
			}
		// Sharing happens only after all tuples are written, since a shared row must never be
		// changed in place.
		if (share)
			for (int p = 0; p < 2; p++)
				for (int a = 0; a < rows[p].length; a++)
					rows[p][a] = getSharedRowEqualTo(rows[p][a]);
	}

	/**
	 * @return the row of bits of the index a of the variable at position p (it must not be modified)
	 */
	public long[] getRow(int p, int a) {
		return rows[p][a];
	}

	@Override
	public boolean checkIndexes(int[] tuple) {
		// Reading the row at position 0 is enough, as both directions are always updated together.
		return (rows[0][tuple[0]][tuple[1] >> 6] & (1L << (tuple[1] & 63))) != 0;
	}

	@Override
	public boolean removeTuple(int[] tuple) {
		if (!checkIndexes(tuple))
			return false;
		for (int p = 0; p < 2; p++) {
			// Copy on write: clearing a bit in a shared array would also change the other
			// constraints using it.
			if (share) // the row may be shared by other constraints
				rows[p][tuple[p]] = rows[p][tuple[p]].clone();
			int b = tuple[1 - p];
			rows[p][tuple[p]][b >> 6] &= ~(1L << (b & 63));
		}
		incrementNbTuplesRemoved();
		return true;
	}
}
