package norvetix.propagation.forward.sac.inferenceManagers.inferenceUnits;

/**
 * An inference unit which only records the first and last present indexes of the domain of y after the singleton
 * test of &lt;x,a&gt;: every index outside [min,max] is absent.
 */
public class InferenceUnitBound extends InferenceUnit {

	/** The value (index) of x that has been tested, -1 if none. */
	private int value = -1;

	/** The smallest present index of y after the test, -1 if no inference is recorded. */
	private int min = -1;

	/** The greatest present index of y after the test, -1 if no inference is recorded. */
	private int max = -1;

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	/**
	 * Records that, when x was tested with the value (index) a, the domain of y was included in [min,max].
	 */
	public void set(int a, int min, int max) {
		this.value = a;
		this.min = min;
		this.max = max;
	}

	/**
	 * The inference becomes one value tighter on the left (the former smallest index has been removed); the unit is
	 * then modified.
	 */
	public void incrementMin() {
		min++;
		modified = true;
	}

	/**
	 * The inference becomes one value tighter on the right; the unit is then modified.
	 */
	public void decrementMax() {
		max--;
		modified = true;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	@Override
	public void clear(int x, int boundOrValue, int y) {
		value = -1;
		min = -1;
		max = -1;
		modified = false;
	}

	@Override
	public boolean isAbsent(int index) {
		return min != -1 && (index < min || index > max);
	}

	@Override
	public String toString() {
		return "value " + value + " => [" + min + "," + max + "]" + (modified ? " modified" : "");
	}
}
