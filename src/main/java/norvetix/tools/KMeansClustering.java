package norvetix.tools;

/**
 * This class allows to split a set of (long) values in two clusters with the k-means method (k = 2, on one dimension): the
 * values of the low cluster are closer to its mean than to the mean of the high cluster. Subclasses give the values.
 */
public abstract class KMeansClustering {

	/**
	 * @return the number of values to be clustered
	 */
	public abstract int getNbValues();

	/**
	 * @return the value at the specified index (between 0 and getNbValues()-1)
	 */
	public abstract long getValue(int index);

	/**
	 * Computes the two clusters of the current values and returns the threshold that separates them: the values less than or
	 * equal to the threshold form the low cluster, the others the high cluster. When all values are equal, there is a single
	 * cluster and this value is returned.
	 */
	public long recluster() {
		int nbValues = getNbValues();
		// With no values there is no cluster, and 0 is returned.
		if (nbValues == 0)
			return 0;
		long[] values = new long[nbValues];
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (int i = 0; i < nbValues; i++) {
			values[i] = getValue(i);
			min = Math.min(min, values[i]);
			max = Math.max(max, values[i]);
		}
		// This return is required: with all values equal, the high cluster would be empty and its
		// mean would be 0/0.
		if (min == max)
			return min;
		double lowMean = min, highMean = max;
		long threshold = Long.MIN_VALUE;
		for (boolean changed = true; changed;) {
			// assignment step: a value goes to the cluster of the nearest mean; the threshold is the largest value of the low cluster
			long newThreshold = Long.MIN_VALUE;
			double lowSum = 0, highSum = 0;
			int lowSize = 0;
			// Ties go to the low cluster. For example, 1, 2, 10 gives threshold 2, means 1.5 and
			// 10, and the next pass leaves the threshold unchanged, so the loop stops.
			for (long value : values)
				if (value - lowMean <= highMean - value) {
					newThreshold = Math.max(newThreshold, value);
					lowSum += value;
					lowSize++;
				} else
					highSum += value;
			// The loop ends only when a pass leaves the largest low value unchanged.
			changed = newThreshold != threshold;
			threshold = newThreshold;
			// update step
			lowMean = lowSum / lowSize;
			highMean = highSum / (nbValues - lowSize);
		}
		return threshold;
	}
}
