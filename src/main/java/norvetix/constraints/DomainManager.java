package norvetix.constraints;

import norvetix.problem.Variable;

/**
 * The domain manager of a constraint: it gives information about the (current) domains of the involved variables, such as the
 * number of valid tuples (the product of the current domain sizes of the distinct involved variables).
 */
public class DomainManager {

	/**
	 * The involved variables of the constraint (one per position).
	 */
	private Variable[] involvedVariables;

	/**
	 * The distinct involved variables (a scope may hold a variable twice).
	 */
	private Variable[] distinctVariables;

	/**
	 * The number of domain removals recently performed (set from outside, e.g. by the problem).
	 */
	private int nbRecentDomainRemovals;

	public DomainManager(Variable[] involvedVariables, Variable[] distinctVariables) {
		this.involvedVariables = involvedVariables;
		this.distinctVariables = distinctVariables;
	}

	public void setNbRecentDomainRemovals(int nbRecentDomainRemovals) {
		this.nbRecentDomainRemovals = nbRecentDomainRemovals;
	}

	/**
	 * @return the product of the current domain sizes of the distinct involved variables, -1 if this product exceeds Long.MAX_VALUE
	 */
	public long getCurrentDomainSize() {
		long product = 1;
		for (Variable variable : distinctVariables) {
			int size = variable.getDomain().getCurrentSize();
			// Overflow is tested before multiplying. A zero size skips the division, and the
			// product then stays 0.
			if (size != 0 && product > Long.MAX_VALUE / size)
				return -1;
			product *= size;
		}
		return product;
	}

	/**
	 * @return the product of the current domain sizes of the distinct involved variables, except the one at the specified position
	 *         (Long.MAX_VALUE if this product exceeds Long.MAX_VALUE)
	 */
	public long getDCurrentDomainSizeExcluding(int position) {
		Variable excluded = involvedVariables[position];
		long product = 1;
		for (Variable variable : distinctVariables) {
			// Iterating distinct variables skips every position of the excluded one. With scope
			// (x, y, z) of sizes 2, 3, 4, excluding position 0 gives 12.
			if (variable == excluded)
				continue;
			int size = variable.getDomain().getCurrentSize();
			if (size != 0 && product > Long.MAX_VALUE / size)
				return Long.MAX_VALUE;
			product *= size;
		}
		return product;
	}

	/**
	 * @return the sum, over all positions, of the maximum domain sizes (i.e. the number of pairs (position, index))
	 */
	public int getNbMaximumValues() {
		int sum = 0;
		for (Variable variable : involvedVariables)
			sum += variable.getDomain().getMaximumSize();
		return sum;
	}
}
