package norvetix.constraints.extension.structures;

/**
 * The structure holding the relation of an extension constraint. The tuples it records are tuples of indexes (not of
 * real values); in each of them, the positions holding the same variable hold the same index. A structure can be shared
 * by several constraints whose relations (and domains) are the same.
 */
public abstract class ExtensionStructure {

	// ************************************************************************
	// ***** Static members
	// ************************************************************************

	/**
	 * The number of tuples removed from (made disallowed in) any structure since the last reset.
	 */
	private static int nbTuplesRemoved;

	/**
	 * A single count for all structures, not per instance, kept until resetNbTuplesRemoved.
	 */
	public static int getNbTuplesRemoved() {
		return nbTuplesRemoved;
	}

	public static void resetNbTuplesRemoved() {
		nbTuplesRemoved = 0;
	}

	/**
	 * Subclasses call this once per tuple that actually becomes disallowed.
	 */
	protected static void incrementNbTuplesRemoved() {
		nbTuplesRemoved++;
	}

	// ************************************************************************
	// ***** Fields and methods
	// ************************************************************************

	/**
	 * The number of constraints using this structure.
	 */
	private int nbConstraints;

	public int getNbConstraints() {
		return nbConstraints;
	}

	/**
	 * The count only changes through this method and decrementNbConstraints; the structure itself
	 * never reads it.
	 */
	public void incrementNbConstraints() {
		nbConstraints++;
	}

	public void decrementNbConstraints() {
		nbConstraints--;
	}

	/**
	 * Records the given tuples of indexes: they are the allowed tuples if supports is true, the disallowed ones otherwise.
	 * The array and its tuples are not kept (they may be modified afterwards by the caller).
	 */
	public abstract void setTuples(int[][] tuples, boolean supports);

	/**
	 * @return true if the given tuple of indexes is allowed
	 */
	public abstract boolean checkIndexes(int[] tuple);

	/**
	 * Makes the given tuple of indexes disallowed.
	 * 
	 * @return true if the tuple was allowed (and is not any more), false if it was already disallowed
	 */
	public abstract boolean removeTuple(int[] tuple);
}
