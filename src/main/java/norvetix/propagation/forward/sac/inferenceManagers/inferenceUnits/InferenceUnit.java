package norvetix.propagation.forward.sac.inferenceManagers.inferenceUnits;

/**
 * What a singleton test of a value &lt;x,a&gt; inferred on the domain of another variable y: the indexes of y which were
 * absent once the test had been made (and its consequences propagated). An inference manager keeps one unit for each
 * triple (x, bound of x, y) and reapplies it when &lt;x,a&gt; is tested again.
 */
public abstract class InferenceUnit {

	/**
	 * Indicates if the inference has been modified since it was recorded (or, for a unit holding all absent indexes,
	 * if it removes something), in which case the variable y has to be propagated when the inference is reapplied.
	 */
	protected boolean modified;

	/**
	 * @return <code>true</code> if the variable of this unit has to be propagated when the inference is reapplied
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * Forgets the inference recorded for the variable with id y when the variable with id x was tested with the given
	 * bound or value (the parameters only name the unit).
	 */
	public abstract void clear(int x, int boundOrValue, int y);

	/**
	 * @return <code>true</code> if the inference recorded by this unit removes the index
	 */
	public abstract boolean isAbsent(int index);
}
