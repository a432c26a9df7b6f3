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
 * tuples and the default cost for the other ones. A soft constraint disallows no tuple: its costs are to be summed, not
 * checked.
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
		this.tuples = tuples.clone();
		Arrays.sort(this.tuples, Toolkit.lexicographicComparator);
		this.defaultCost = defaultCost;
	}

	public long getDefaultCost() {
		return defaultCost;
	}

	/**
	 * No tuple is disallowed by a soft constraint.
	 */
	@Override
	public boolean checkRealValues(int[] values) {
		return true;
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
			int cost = tuples[i][arity];
			if (i == 0 || cost != tuples[i - 1][arity])
				sb.append(cost).append(':');
			for (int j = 0; j < arity; j++)
				sb.append(j == 0 ? "" : " ").append(tuples[i][j]);
		}
		return (tuples.length == 0 ? "" : sb + " ") + "#soft" + tuples.length;
	}
}
