package norvetix.tools.randomLists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * This class allows to select, at random, a given number of tuples of a given length whose values are taken in 0..nbValues-1,
 * e.g. the scopes of the constraints of a random problem (the values being the ids of the variables), the edges of a random
 * graph or the nogoods of a random constraint. When values may not be repeated in a tuple, a tuple is a set of distinct values,
 * given in increasing order (two tuples with the same values in another order are equal); otherwise a tuple is any element of the
 * Cartesian product (0..nbValues-1)^tupleLength. The draws only depend on the seed given at construction. Subclasses differ in
 * the way the tuples of the unstructured part are drawn.
 */
public abstract class ProportionRandomListGenerator {

	/** The types of structure of the selected tuples (seen as the hyperedges of a hypergraph whose vertices are the values). */
	public static final int UNSTRUCTURED = 0, CONNECTED = 1, BALANCED = 2;

	protected final int nbValues;

	protected final int tupleLength;

	protected final Random random;

	/** True if the same tuple may be selected several times. */
	protected boolean tupleRepetition;

	/** True if the same value may appear several times in a tuple (tuples are then ordered). */
	protected boolean valueRepetition;

	/** The selected tuples. */
	protected List<int[]> selectedTuples;

	/** The selected tuples (as keys), used to avoid selecting a tuple twice when tupleRepetition is false. */
	protected Set<Key> selectedKeys;

	/**
	 * Null until the first call to selectTuples ends.
	 */
	private int[][] tuples;

	/**
	 * A tuple compared by its values.
	 */
	protected static class Key {
		/**
		 * The array is kept as given, so it must not change once the key is in a set.
		 */
		private final int[] tuple;

		protected Key(int[] tuple) {
			this.tuple = tuple;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Key && Arrays.equals(tuple, ((Key) object).tuple);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(tuple);
		}
	}

	/**
	 * @param nbValues
	 *            the number of values (the values are 0..nbValues-1)
	 * @param tupleLength
	 *            the length of each tuple
	 * @param seed
	 *            the seed of the random generator
	 */
	protected ProportionRandomListGenerator(int nbValues, int tupleLength, long seed) {
		this.nbValues = nbValues;
		this.tupleLength = tupleLength;
		this.random = new Random(seed);
	}

	/**
	 * @return the tuples selected by the last call to selectTuples
	 */
	public int[][] getTuples() {
		return tuples;
	}

	/**
	 * Returns the number of different tuples (n^k with repetition of values, k among n otherwise), or -1 if it exceeds the capacity
	 * of a long.
	 */
	protected long computeNbPossibleTuples() {
		// Without value repetition, a tuple is a set of distinct values, hence the binomial.
		if (!valueRepetition)
			return binomial(nbValues, tupleLength);
		long result = 1;
		try {
			for (int i = 0; i < tupleLength; i++)
				result = Math.multiplyExact(result, nbValues);
		} catch (ArithmeticException e) {
			return -1;
		}
		return result;
	}

	/**
	 * @return the number of combinations of k elements among n, or -1 if it exceeds the capacity of a long
	 */
	protected static long binomial(int n, int k) {
		if (k < 0 || k > n)
			return 0;
		// C(n, k) = C(n, n - k), so fewer steps are made.
		k = Math.min(k, n - k);
		long result = 1;
		try {
			for (int i = 0; i < k; i++)
				result = Math.multiplyExact(result, n - i) / (i + 1);
		} catch (ArithmeticException e) {
			return -1;
		}
		return result;
	}

	/**
	 * Adds the specified tuple (sorted by this method when values are not repeated) to the selected ones, unless tupleRepetition is
	 * false and it has already been selected.
	 * 
	 * @return true if the tuple has been added
	 */
	protected boolean addTuple(int[] tuple) {
		// Sorting makes the key of a set of values independent of their order; the caller's array
		// is sorted in place.
		if (!valueRepetition)
			Arrays.sort(tuple);
		// With tupleRepetition, the keys are not consulted and any tuple is added.
		if (!tupleRepetition && !selectedKeys.add(new Key(tuple)))
			return false;
		selectedTuples.add(tuple);
		return true;
	}

	/**
	 * Returns a new tuple drawn at random (uniformly among all the tuples).
	 */
	protected int[] drawTuple() {
		int[] tuple = new int[tupleLength];
		if (valueRepetition)
			for (int i = 0; i < tupleLength; i++)
				tuple[i] = random.nextInt(nbValues);
		else
			for (int i = 0; i < tupleLength; i++) { // draws distinct values
				// The sorted values must be scanned in increasing order. With {3, 1} already drawn
				// and value 2: 1 <= 2 gives 3, 3 <= 3 gives 4; 4 is the third value not in {1, 3}.
				int value = random.nextInt(nbValues - i);
				// value is the value-th value not yet in the tuple
				int[] sorted = Arrays.copyOf(tuple, i);
				Arrays.sort(sorted);
				for (int v : sorted)
					if (v <= value)
						value++;
				tuple[i] = value;
			}
		return tuple;
	}

	/**
	 * Selects the tuples which connect all values (as long as there are enough tuples to be selected): the values are taken in a
	 * random order and each tuple connects new values to one value already connected.
	 */
	private void selectConnectingTuples(int nbTuples) {
		int[] order = new int[nbValues];
		for (int i = 0; i < nbValues; i++)
			order[i] = i;
		// Fisher-Yates shuffle of the values, which gives the order in which they get connected.
		for (int i = nbValues - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int tmp = order[i];
			order[i] = order[j];
			order[j] = tmp;
		}
		// Nothing is selected when tupleLength exceeds nbValues, which selectTuples only allows
		// with value repetition.
		int nbConnected = Math.min(tupleLength, nbValues);
		if (nbConnected < tupleLength || nbTuples == 0)
			return;
		// The first tuple connects its first tupleLength values.
		addTuple(Arrays.copyOf(order, tupleLength));
		while (nbConnected < nbValues && selectedTuples.size() < nbTuples) {
			int[] tuple = new int[tupleLength];
			// One value that is already connected links the new values to the others.
			tuple[0] = order[random.nextInt(nbConnected)];
			int nbNew = Math.min(tupleLength - 1, nbValues - nbConnected);
			for (int i = 0; i < nbNew; i++)
				tuple[1 + i] = order[nbConnected + i];
			for (int i = 1 + nbNew; i < tupleLength; i++) { // completes with other connected values
				int value;
				boolean present;
				// At least tupleLength values are connected, so enough distinct values exist to
				// complete the tuple.
				do {
					value = order[random.nextInt(nbConnected)];
					present = false;
					for (int j = 0; j < i; j++)
						present |= tuple[j] == value;
				} while (present);
				tuple[i] = value;
			}
			// Tuples are ordered here, so the values are shuffled so that the linking value does
			// not always come first.
			if (valueRepetition) // tuples are ordered: the connected value takes any position
				for (int i = tupleLength - 1; i > 0; i--) {
					int j = random.nextInt(i + 1);
					int tmp = tuple[i];
					tuple[i] = tuple[j];
					tuple[j] = tmp;
				}
			// The new values are counted as connected only when the tuple is accepted; after a
			// rejected duplicate, the same new values are tried again.
			if (addTuple(tuple))
				nbConnected += nbNew;
		}
	}

	/**
	 * Selects tuples whose values are the least used ones (ties broken at random), so that all values appear in about the same
	 * number of tuples.
	 */
	private void selectBalancedTuples(int nbTuples) {
		int[] counts = new int[nbValues];
		Integer[] values = new Integer[nbValues];
		for (int i = 0; i < nbValues; i++)
			values[i] = i;
		int nbFailures = 0;
		while (selectedTuples.size() < nbTuples) {
			// The shuffle comes before the sort, because the sort of objects is stable and ties
			// between equal counts then stay in random order.
			for (int i = nbValues - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				Integer tmp = values[i];
				values[i] = values[j];
				values[j] = tmp;
			}
			Arrays.sort(values, (v1, v2) -> Integer.compare(counts[v1], counts[v2]));
			int[] tuple = new int[tupleLength];
			for (int i = 0; i < tupleLength; i++)
				tuple[i] = values[nbFailures == 0 ? i : random.nextInt(Math.min(nbValues, tupleLength + nbFailures))];
			// addTuple sorts the values but does not reject repeated ones, so distinct values are
			// checked here.
			boolean distinct = valueRepetition || Arrays.stream(tuple).distinct().count() == tupleLength;
			if (distinct && addTuple(tuple)) {
				for (int value : tuple)
					counts[value]++;
				// Counts change only for accepted tuples.
				nbFailures = 0;
			} else
				nbFailures++; // the tuple is drawn among more and more values
		}
	}

	/**
	 * Adds to the selected tuples (in selectedTuples and, if tupleRepetition is false, selectedKeys) tuples drawn at random without
	 * structure, until nbTuples tuples are selected.
	 */
	protected abstract void selectUnstructuredTuples(int nbTuples);

	/**
	 * Selects at random the specified number of tuples, which are then also given by getTuples().
	 * 
	 * @param nbTuples
	 *            the number of tuples to be selected
	 * @param type
	 *            the structure of the selected tuples: UNSTRUCTURED (0), CONNECTED (1: the first tuples connect all values) or
	 *            BALANCED (2: all values appear in about the same number of tuples)
	 * @param tupleRepetition
	 *            true if the same tuple may be selected several times
	 * @param valueRepetition
	 *            true if the same value may appear several times in a tuple
	 * @return the selected tuples
	 */
	public int[][] selectTuples(int nbTuples, int type, boolean tupleRepetition, boolean valueRepetition) {
		this.tupleRepetition = tupleRepetition;
		this.valueRepetition = valueRepetition;
		// Checked before any selection, since the structured parts assume these sizes.
		if (!valueRepetition && tupleLength > nbValues)
			throw new IllegalArgumentException("Tuples of length " + tupleLength + " cannot have distinct values among " + nbValues);
		long nbPossibleTuples = computeNbPossibleTuples();
		// When the count exceeds a long (-1), no check is made.
		if (!tupleRepetition && nbPossibleTuples != -1 && nbTuples > nbPossibleTuples)
			throw new IllegalArgumentException("Only " + nbPossibleTuples + " different tuples exist, " + nbTuples + " cannot be selected");
		selectedTuples = new ArrayList<int[]>(nbTuples);
		selectedKeys = new HashSet<Key>();
		// The structured part is selected first; selectUnstructuredTuples then only completes it
		// up to nbTuples and adds nothing if it is already full.
		if (type == CONNECTED)
			selectConnectingTuples(nbTuples);
		if (type == BALANCED)
			selectBalancedTuples(nbTuples);
		selectUnstructuredTuples(nbTuples);
		tuples = selectedTuples.toArray(new int[selectedTuples.size()][]);
		// selectedTuples and selectedKeys are only valid during selectTuples.
		selectedTuples = null;
		selectedKeys = null;
		return tuples;
	}
}
