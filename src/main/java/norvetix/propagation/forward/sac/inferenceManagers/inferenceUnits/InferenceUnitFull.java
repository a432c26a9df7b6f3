package norvetix.propagation.forward.sac.inferenceManagers.inferenceUnits;

import java.util.Arrays;

/**
 * An inference unit which records all the indexes of y that were absent after the singleton test of &lt;x,a&gt;. The
 * unit is modified as soon as it holds an absent index, since reapplying it then may reduce the domain of y.
 */
public class InferenceUnitFull extends InferenceUnit {

	/** absents[index] indicates if the index was absent after the test. */
	private boolean[] absents;

	/** The number of recorded absent indexes. */
	private int nbAbsents;

	/**
	 * Builds a unit for a variable whose domain has the given maximum size.
	 */
	public InferenceUnitFull(int maximumSize) {
		absents = new boolean[maximumSize];
	}

	/**
	 * Records that the given index was absent after the test.
	 */
	public void addAbsent(int index) {
		if (absents[index])
			return;
		absents[index] = true;
		nbAbsents++;
		modified = true;
	}

	@Override
	public void clear(int x, int boundOrValue, int y) {
		Arrays.fill(absents, false);
		nbAbsents = 0;
		modified = false;
	}

	@Override
	public boolean isAbsent(int index) {
		return absents[index];
	}

	@Override
	public String toString() {
		return nbAbsents + " absent indexes";
	}
}
