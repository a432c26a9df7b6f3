package norvetix.constraints.random;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.randomLists.CoarseProportionRandomListGenerator;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * A constraint whose relation is a random set of nogoods (disallowed tuples), drawn from a seed. The nogoods are drawn either
 * tuple by tuple with a given probability, or as a given number of distinct tuples. A forced tuple (of real values), if any, is
 * never a nogood: it is the projection of a solution that the instance must keep.
 */
public class RandomExtensionConstraint extends Constraint {

	/**
	 * The maximum domain size at each position (tuples are ranked in mixed radix on these sizes).
	 */
	private int[] sizes;

	/**
	 * The nogoods (ranks of tuples of indexes) when the number of tuples fits in an int, null otherwise.
	 */
	private BitSet nogoodBits;

	/**
	 * The nogoods (ranks of tuples of indexes) when the number of tuples does not fit in an int, null otherwise.
	 */
	private Set<Long> nogoodSet;

	/**
	 * The number of nogoods of the constraint.
	 */
	private long nbNogoods;

	private RandomExtensionConstraint(Problem problem, Variable[] involvedVariables) {
		super(problem, involvedVariables);
		sizes = new int[involvedVariables.length];
		for (int i = 0; i < sizes.length; i++)
			sizes[i] = involvedVariables[i].getDomain().getMaximumSize();
		// Ranks are below the number of tuples, so up to Integer.MAX_VALUE tuples every rank fits
		// a BitSet index.
		if (getNbTuples() <= Integer.MAX_VALUE)
			nogoodBits = new BitSet();
		else
			nogoodSet = new HashSet<Long>();
	}

	/**
	 * Builds a constraint where each tuple is a nogood with the specified probability.
	 * 
	 * @param probability
	 *            the probability (between 0 and 1) for a tuple to be a nogood
	 * @param seed
	 *            the seed of the random generator
	 * @param forcedTuple
	 *            the real values of a tuple that must stay allowed (read at construction only), or null
	 */
	public RandomExtensionConstraint(Problem problem, Variable[] involvedVariables, double probability, long seed, int[] forcedTuple) {
		this(problem, involvedVariables);
		Random random = new Random(seed);
		long nbTuples = getNbTuples();
		// -1 (no tuple, or a value outside its domain) matches no rank, so no tuple is spared.
		long forcedRank = rankOfValues(forcedTuple);
		// There is one draw per tuple in rank order, so the same seed and sizes give the same
		// nogoods.
		for (long rank = 0; rank < nbTuples; rank++)
			if (random.nextDouble() < probability && rank != forcedRank)
				addNogood(rank);
	}

	/**
	 * Builds a constraint with the specified number of nogoods.
	 * 
	 * @param nbNogoods
	 *            the number of nogoods (limited to the number of tuples, minus one if a tuple is forced)
	 * @param seed
	 *            the seed of the random generator
	 * @param incompatibilityGraphType
	 *            the structure of the drawn nogoods (0: unstructured, 1: connected, 2: balanced)
	 * @param forcedTuple
	 *            the real values of a tuple that must stay allowed (read at construction only), or null
	 */
	public RandomExtensionConstraint(Problem problem, Variable[] involvedVariables, long nbNogoods, long seed, int incompatibilityGraphType, int[] forcedTuple) {
		this(problem, involvedVariables);
		long forcedRank = rankOfValues(forcedTuple);
		long nbTuples = getNbTuples();
		// The forced tuple can never be a nogood, which lowers the maximum by one.
		long nbMax = forcedRank == -1 ? nbTuples : nbTuples - 1;
		int nb = (int) Math.min(nbNogoods, nbMax);
		if (nb <= 0)
			return;
		// one more tuple is drawn when a tuple is forced, so that the forced tuple can be discarded
		int nbDrawn = (int) Math.min(forcedRank == -1 ? nb : nb + 1, nbTuples);
		int[][] tuples = new CoarseProportionRandomListGenerator(sizes[0], sizes.length, seed).selectTuples(nbDrawn, incompatibilityGraphType, false, true);
		for (int[] tuple : tuples) {
			// Counts distinct nogoods and stops once nb are stored. For example, nb = 5 with a
			// forced tuple draws 6, and the forced one is skipped if drawn.
			if (this.nbNogoods == nb)
				break;
			long rank = rankOfIndexes(tuple);
			if (rank != forcedRank)
				addNogood(rank);
		}
	}

	/**
	 * @return the number of tuples (product of the maximum domain sizes), Long.MAX_VALUE if it overflows
	 */
	private long getNbTuples() {
		long product = 1;
		for (int size : sizes) {
			// Checking before multiplying keeps the product from overflowing. For example, sizes 3
			// and 4 give 12.
			if (product > Long.MAX_VALUE / size)
				return Long.MAX_VALUE;
			product *= size;
		}
		return product;
	}

	private long rankOfIndexes(int[] indexes) {
		long rank = 0;
		for (int i = 0; i < indexes.length; i++)
			rank = rank * sizes[i] + indexes[i];
		return rank;
	}

	/**
	 * @return the rank of the tuple of indexes corresponding to the specified real values, -1 if the tuple is null or a value is not
	 *         in a domain
	 */
	private long rankOfValues(int[] realValues) {
		if (realValues == null)
			return -1;
		long rank = 0;
		for (int i = 0; i < realValues.length; i++) {
			int index = involvedVariables[i].getDomain().toIndex(realValues[i]);
			if (index < 0)
				return -1;
			rank = rank * sizes[i] + index;
		}
		return rank;
	}

	private void addNogood(long rank) {
		if (nogoodBits != null) {
			// A rank drawn twice is counted once.
			if (!nogoodBits.get((int) rank)) {
				nogoodBits.set((int) rank);
				nbNogoods++;
			}
		} else if (nogoodSet.add(rank))
			nbNogoods++;
	}

	private boolean isNogood(long rank) {
		return nogoodBits != null ? nogoodBits.get((int) rank) : nogoodSet.contains(rank);
	}

	public long getNbNogoods() {
		return nbNogoods;
	}

	@Override
	public boolean checkRealValues(int[] values) {
		return !isNogood(rankOfValues(values));
	}
}
