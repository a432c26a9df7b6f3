package norvetix.problem.domains;

import norvetix.problem.Variable;

/**
 * This class implements interval domains, i.e., domains that are defined by an
 * interval of values. Such domains can only be associated with integer
 * variables.
 */

public abstract class IntervalDomain extends Domain {

	// ***********************************************************************
	// ---- Fields ----
	// ***********************************************************************

	/** The lower bound of the interval domain. */
	protected int min;

	/** It returns the lower bound of the domain */
	public int getMin() {
		return min;
	}

	/** The upper bound of the interval domain. */
	protected int max;

	/** It returns the upper bound of the domain. */
	public int getMax() {
		return max;
	}

	// ***********************************************************************
	// ---- Constructor ----
	// ***********************************************************************

	/**
	 * It creates an interval domain for the specified variable, using the
	 * bounds [min,max].
	 */
	public IntervalDomain(Variable variable, int min, int max) {
		// The maximum size is the interval length; for example [3,7] gives 5 indexes 0 to 4.
		super(variable, max - min + 1);
		this.min = min;
		this.max = max;
	}


	/**
	 * Method to convert any given value into an index. If the value is not within
	 * the bounds of the domain, -1 is returned.
	 * 
	 * @param value
	 *            the value to transform to index
	 * @return the index corresponding to the value
	 */
	public int toIndex(int value) {
		// Index is the offset from min; for example with min 3, value 5 maps to 2 and value 8 with
		// max 7 maps to -1.
		return (value >= min && value <= max ? value - min : -1);
	}

	/**
	 * Method to convert any given index into a value. The method does not check the
	 * presence of the index, but an IllegalArgumentException is thrown if the
	 * index is out of range.
	 * 
	 * @param index
	 *            the index to transform to value
	 * @return the value corresponding to the index
	 */
	public int toValue(int index) {
		// Presence is not checked; only the range 0 to maximum size - 1 is, and anything outside
		// throws.
		if (index >= 0 && index < elements.getMaximumSize())
			return index + min;
		throw new IllegalArgumentException("Big problem in toValue " + index);
	}

}
