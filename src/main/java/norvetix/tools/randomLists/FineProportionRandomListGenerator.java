package norvetix.tools.randomLists;

import java.util.HashMap;
import java.util.Map;

/**
 * This generator numbers the possible tuples (in lexicographic order) and draws the tuples of the unstructured part among the
 * numbers not yet drawn, so that no draw is rejected whatever the proportion of selected tuples, e.g. the edges of a dense random
 * graph. When tuple repetition is allowed, or when the possible tuples are too many to be numbered by a long, it draws like
 * CoarseProportionRandomListGenerator.
 */
public class FineProportionRandomListGenerator extends ProportionRandomListGenerator {

	public FineProportionRandomListGenerator(int nbValues, int tupleLength, long seed) {
		super(nbValues, tupleLength, seed);
	}

	/**
	 * Returns the tuple with the specified number, the tuples (k distinct values among n in increasing order, or any k values among n
	 * when values may be repeated) being numbered from 0 in lexicographic order.
	 */
	protected int[] getTupleWithNumber(long number) {
		int[] tuple = new int[tupleLength];
		// With nbValues=3 and tupleLength=2, number 5 gives {1, 2}.
		if (valueRepetition) { // the number written in base nbValues
			for (int i = tupleLength - 1; i >= 0; i--) {
				tuple[i] = (int) (number % nbValues);
				number /= nbValues;
			}
			return tuple;
		}
		int value = 0;
		for (int i = 0; i < tupleLength; i++)
			for (;; value++) {
				// The numbers of the tuples starting with each skipped value are subtracted. With
				// n=4, k=2 and number 3: value 0 covers 3 tuples, leaving 0; value 1 is taken,
				// then value 2, giving {1, 2}.
				long nb = binomial(nbValues - value - 1, tupleLength - i - 1); // number of tuples starting with value at position i
				if (number < nb) {
					tuple[i] = value++;
					break;
				}
				number -= nb;
			}
		return tuple;
	}

	@Override
	protected void selectUnstructuredTuples(int nbTuples) {
		long nbPossibleTuples = computeNbPossibleTuples();
		// -1 means that the possible tuples cannot be numbered by a long.
		if (tupleRepetition || nbPossibleTuples == -1) {
			while (selectedTuples.size() < nbTuples)
				addTuple(drawTuple());
			return;
		}
		// partial Fisher-Yates shuffle of the numbers 0..nbPossibleTuples-1, the moved numbers being recorded in a map
		Map<Long, Long> swaps = new HashMap<Long, Long>();
		for (long last = nbPossibleTuples - 1; selectedTuples.size() < nbTuples; last--) {
			long position = random.nextLong(last + 1);
			// The map records only the moved positions, so its size grows with the number of
			// draws, not with nbPossibleTuples; each number is drawn at most once.
			Long number = swaps.getOrDefault(position, position);
			swaps.put(position, swaps.getOrDefault(last, last));
			// Every number is distinct and at most nbTuples is requested, so enough tuples are
			// added before last drops below 0, even when the structured part took some of them.
			addTuple(getTupleWithNumber(number)); // false for a tuple already selected by the structured part
		}
	}
}
