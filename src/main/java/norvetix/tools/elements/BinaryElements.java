package norvetix.tools.elements;

/**
 * This class is dedicated to the management of binary domains. This class is optimized for binary domains since
 * elements are not stored in auxiliary structures. The binary representation of the whole domain is one of four
 * precomputed single-long arrays.
 * @see BitsStackElements
 */
public class BinaryElements extends Elements {

	// ************************************************************************
	// ***** BINARY REPRESENTATION
	// ************************************************************************
	
	private static long[][] binaryCases = new long[][] { 
		new long[] {0L},
		new long[] {1L},
		new long[] {2L}, 
		new long[] {3L}
	};  
	
	/**
	 * the depth in the stack one which each element was removed
	 */
	private int[] absentLevels;

	/**
	 * Element 0 is checked before element 1, so the smallest present element is returned; -1 when
	 * both are absent.
	 */
	@Override
	public int getFirstPresent() {
		if (absentLevels[0] == -1)
			return 0;
		else
			if (absentLevels[1] == -1)
				return 1;
			else
				return -1;
	}
	
	/**
	 * Element 1 is checked before element 0, so the largest present element is returned; -1 when
	 * both are absent.
	 */
	@Override
	public int getLastPresent() {
		if (absentLevels[1] == -1)
			return 1;
		else
			if (absentLevels[0] == -1)
				return 0;
			else
				return -1;
	}

	/**
	 * Holds 0, 1 or 2, and always equals the number of entries of absentLevels that are not -1.
	 */
	private byte nbAbsentElements;

	/**
	 * the element that was the last one removed, -1 if no more absent element. 
	 */
	private byte lastAbsent;

	@Override
	public int getLastAbsent() {
		return lastAbsent;
	}
	
	/**
	 * The returned arrays are shared by every instance, so callers must never write into them.
	 */
	@Override
	public long[] getBinaryRepresentation() {
		// Bit i is set when element i is present: both present gives 3, only 0 present gives 1,
		// only 1 present gives 2, none gives 0.
		if (nbAbsentElements == 0)
			return binaryCases[3];
		else
			if (nbAbsentElements == 2)
				return binaryCases[0];
			else{
				if (absentLevels[1] == -1)
					return binaryCases[2];	
				else
					return binaryCases[1];
			}
	}

	/**
	 * Create an object which manages a domain of the specified size. All the elements are present. 
	 * @param size the initial number of elements in the domain, i.e the size of the maximal domain managed by the object.
	 */
	public BinaryElements(int size) {
		super(size);
		// Only two elements can be managed, since absentLevels is sized for exactly two.
		assert size == 2;
		absentLevels = new int[] {-1, -1};
		lastAbsent = -1;
	}

	@Override
	public int getMaximumSize() {
		return 2;
	}
	
	@Override
	public int getNbPresentElements() {
		return 2 - nbAbsentElements;
	}

	@Override
	public int getNbAbsentElements() {
		return nbAbsentElements;
	}

	@Override
	public int getNbAbsentElementsAtDepth(int level) {
		// Each absent element adds one when its removal level equals the given level, so the
		// result is 0, 1 or 2.
		return ((absentLevels[0] == level) ? 1 : 0) + ((absentLevels[1] == level) ? 1 : 0);
	}

	/**
	 * @param element the element from which we search
	 * @return  the next present element greater than specified element, -1 if no more present element
	 */
	@Override
	public int getNextPresent(int element) {
		// Element 1 is the largest element, so nothing can follow it.
		if (element == 1)
			return -1;
		else
			return absentLevels[1] == -1 ? 1 : -1;
	}

	/**
	 * @param element the element from which we search
	 * @return the next present element less than specified element, -1 if no more present element
	 */
	@Override
	public int getPrevPresent(int element) {
		// Element 0 is the smallest element, so nothing can precede it.
		if (element == 0)
			return -1;
		else
			return absentLevels[0] == -1 ? 0 : -1;
	}

	/**
	 * @param element the element from which we search
	 * @return the absent element removed before the specified element, -1 if no more absent element
	 */
	@Override
	public int getPrevAbsent(int element) {
		// With two absent elements, the one removed before lastAbsent is the other element; with
		// fewer there is no earlier removal.
		if (nbAbsentElements >= 2 && element == lastAbsent)
			return lastAbsent == 0 ? 1 : 0;
		else
			return -1;
	}

	/**
	 * @return the level on the stack of the last removed element, -1 if no more absent element
	 */
	@Override
	public int getLastAbsentLevel() {
		if (lastAbsent == -1)
			return -1;
		else
			return absentLevels[lastAbsent];
	}

	/**
	 * return the level on the stack when an element was removed
	 * @param element: the element for which we want the level where it was eliminated 
	 * @return the depth in the stack one which the element was removed.
	 */
	@Override
	public int getAbsentLevelOf(int element) {
		return absentLevels[element];
	}

	/**
	 * return the array where for each element its level of removal is noted
	 * 
	 * @return the depth in the stack for each removed element.
	 */
	@Override
	public int[] getAbsentLevels() {
		// The internal array is returned directly, so writes by the caller change this domain.
		return absentLevels;
	}

	/**
	 * Rebuilds the number of absent elements and the last absent element (the one removed at the greatest level) from
	 * absentLevels.
	 * @return the number of elements currently present.
	 */
	@Override
	public int initialize() {
		nbAbsentElements = (byte) ((absentLevels[0] == -1 ? 0 : 1) + (absentLevels[1] == -1 ? 0 : 1));
		lastAbsent = (byte) (absentLevels[1] != -1 && absentLevels[1] >= absentLevels[0] ? 1 : absentLevels[0] != -1 ? 0 : -1);
		return getNbPresentElements();
	}

	/**
	 * Tells if the specified element is currently present in the domain.
	 */
	@Override
	public boolean isPresent(int element) {
		if (absentLevels[element] == -1)
			return true;
		else
			return false;
	}

	/**
	 * Add the specified element in the domain.
	 * 
	 * @param element
	 *            the element to be added to the domain.
	 */
	@Override
	public void add(int element) {
		// The element must currently be absent; nbAbsentElements is decremented without any
		// further check.
		assert absentLevels[element] != -1;
		absentLevels[element] = -1;
		nbAbsentElements--;
		// After a restoration, at most one element remains absent, and it must be the other
		// element.
		if (nbAbsentElements == 1)
			lastAbsent = (byte)(element == 0 ? 1 : 0);			
		else
			lastAbsent = -1;
	}

	/**
	 * From now, the specified element is absent in the underlying stack. This information will be usefull for restoration of elements.
	 * 
	 * @param element
	 *            the element which has been removed from domain.
	 * @param level
	 *            the level on the stack of removal of the specified element.
	 */

	@Override
	public void remove(int element, int level) {
		// Removal levels must be non-negative because -1 marks a present element.
		assert (level >= 0) && (absentLevels[element] == -1) : "level = " + level
				+ " level = " + absentLevels[element];
		absentLevels[element] = level;
		nbAbsentElements++; 
		// Removals are stacked, so the element just removed becomes the first candidate for
		// restoration.
		lastAbsent = (byte)element;
	}

    /**
	 * Remove all elements except the specified one beginning from the end of the domain.
	 * 
	 * @param element
	 *            the element to which the domain is reduced.
	 * @param level
	 *            the level on the stack of reduction.
	 */
	@Override
	public void reduceTo(int element, int level) {
		assert (level >= 0) && (absentLevels[element] == -1);
		// If the given element is present and one element is already absent, that absent element
		// is the other one and nothing is left to remove.
		if (nbAbsentElements == 1)
			return; // the other element is already absent
		if (element == 0)
			remove(1, level);
		else
			remove(0, level);
	}

	/**
	 * Restore all absent elements whose absence level is greater than or equal
	 * to the specified level.
	 * 
	 * @param level
	 *            the lower level (included) from which absent elements are restored.
	 */
	@Override
	public void restoreElementsAtLevelGreaterThanOrEqualTo(int level) {
		if (nbAbsentElements == 0)
			return;				
		// Elements are restored in reverse order of removal, so stop at the first one removed
		// below the level.
		if (absentLevels[lastAbsent] < level)
			return;

		// add() moves lastAbsent back to the remaining absent element, if there is one, so the
		// second test sees the earlier removal.
		add(lastAbsent);

		if (nbAbsentElements == 0)
			return;

		if (absentLevels[lastAbsent] < level)
			return;

		add(lastAbsent);
	}

	/**
	 * Restore all absent elements removed strictly after the specified one.
	 * 
	 * @param frontier
	 *            that is not to be touched.
	 */

	@Override
	public void restoreElementsRemovedStrictlyAfter(int frontier) {

		if (nbAbsentElements == 0)
			return;																				 							

		// The frontier element itself is never restored, and neither is anything removed before
		// it.
		if (lastAbsent == frontier)
			return;
		add(lastAbsent);

		if (nbAbsentElements == 0)
			return;

		if (lastAbsent == frontier)
			return;
		add(lastAbsent);
	}

	@Override
	public String getStringListOfPresentElements() {
		// Present elements are listed in ascending order and separated by a space.
		if (nbAbsentElements == 2)
			return "";
		if (nbAbsentElements == 1)
			return String.valueOf(lastAbsent == 0 ? 1 : 0);
		return "0 1";
	}
	
	/**
	 * Checks that the current elements managed by this object are consistent (in debugging mode) 
	 * @return true if elements seem to be correctly represented considering possible insertions and deletions.
	 */
	@Override
	protected boolean controlElements() {
		return true;
	}
}
