package norvetix.constraints.extension;

import norvetix.constraints.Constraint;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.Arrays;

////////////////////////////////////////////////////////////////////////////
//                    Soft Extension Constraint
////////////////////////////////////////////////////////////////////////////

/**
 * A soft (weighted) extension constraint: each tuple of real values has a cost, the one given in the table for the listed
 * tuples and the default cost for the other ones. A tuple is allowed (checkRealValues) iff it costs nothing; the weight of
 * the constraint is the smallest positive cost, i.e. the least that a tuple it disallows costs (the lower bound of
 * MaxCSPPropagationTechnique), while the cost of a complete assignment is the cost of its tuple (getCurrentCost).
 */
public class SoftExtensionConstraint extends Constraint {

	/**
	 * The listed tuples: the real values (one per position) followed by the cost, sorted in lexicographic order.
	 */
	private int[][] tuples;

	/**
	 * The cost of the tuples that are not listed.
	 */
	private long defaultCost;

	/**
	 * @param tuples
	 *            the listed tuples, each one made of the real values (one per position) followed by its cost
	 * @param defaultCost
	 *            the cost of the tuples that are not listed
	 */
	public SoftExtensionConstraint(Problem problem, Variable[] variables, int[][] tuples, long defaultCost) {
		super(problem, variables);
		// Cloned so that sorting does not reorder the caller's array. The clone is shallow, so the
		// tuples themselves are shared with the caller.
		this.tuples = tuples.clone();
		// The binary search of getCostOf relies on this order.
		Arrays.sort(this.tuples, Toolkit.lexicographicComparator);
		this.defaultCost = defaultCost;
		// A default cost of 0 disallows no unlisted tuple, so it cannot bound the weight;
		// Long.MAX_VALUE means no positive cost found yet. Example: default 5 and listed costs 0,
		// 3, 7 give weight 3.
		long weight = defaultCost > 0 ? defaultCost : Long.MAX_VALUE;
		for (int[] tuple : this.tuples)
			if (tuple[tuple.length - 1] > 0)
				weight = Math.min(weight, tuple[tuple.length - 1]);
		// If no tuple has a positive cost, the weight is left unchanged.
		if (weight != Long.MAX_VALUE)
			setWeight((int) weight);
	}

	public long getDefaultCost() {
		return defaultCost;
	}

	/**
	 * @return the cost of the specified tuple of real values: the listed one (found by binary search), else the default cost
	 */
	public long getCostOf(int[] values) {
		int left = 0, right = tuples.length - 1;
		while (left <= right) {
			// The unsigned shift keeps the midpoint non-negative even if left + right overflows.
			int middle = (left + right) >>> 1, comparison = 0;
			// Only the first values.length entries are compared, so the trailing cost takes no
			// part in the order.
			for (int i = 0; comparison == 0 && i < values.length; i++)
				comparison = Integer.compare(tuples[middle][i], values[i]);
			if (comparison == 0)
				return tuples[middle][values.length];
			if (comparison < 0)
				left = middle + 1;
			else
				right = middle - 1;
		}
		return defaultCost;
	}

	/**
	 * @return the cost of the tuple made of the (unique) values of the variables, which must all be assigned
	 */
	public long getCurrentCost() {
		// Fills the values array of the constraint in place; every involved domain must be a
		// singleton for getUniqueValue.
		for (int i = 0; i < values.length; i++)
			values[i] = involvedVariables[i].getDomain().getUniqueValue();
		return getCostOf(values);
	}

	/**
	 * @return the greatest cost of a tuple (the default cost counted as a possible one)
	 */
	public long getMaximalCost() {
		long cost = defaultCost;
		for (int[] tuple : tuples)
			cost = Math.max(cost, tuple[tuple.length - 1]);
		return cost;
	}

	/**
	 * A tuple is allowed iff it costs nothing.
	 */
	@Override
	public boolean checkRealValues(int[] values) {
		return getCostOf(values) == 0;
	}

	/**
	 * @return the listed tuples as "cost:v1 v2|v3 v4|cost:v5 v6 #softN" (the cost is written before a tuple when it differs from
	 *         the cost of the previous one), "#soft0" if no tuple is listed
	 */
	@Override
	public String getStringListOfTuples() {
		StringBuffer sb = new StringBuffer();
		int arity = getArity();
		for (int i = 0; i < tuples.length; i++) {
			if (i > 0)
				sb.append('|');
			// The cost sits just after the arity values of a tuple.
			int cost = tuples[i][arity];
			if (i == 0 || cost != tuples[i - 1][arity])
				sb.append(cost).append(':');
			for (int j = 0; j < arity; j++)
				sb.append(j == 0 ? "" : " ").append(tuples[i][j]);
		}
		// The blank before the count is only written when some tuple is listed.
		return (tuples.length == 0 ? "" : sb + " ") + "#soft" + tuples.length;
	}
}
