package norvetix.tools.elements;

/**
 * This class handles elements in domains without maintaining links between present elements: only the first and last present
 * elements are kept, and the other present elements are found by scanning the absence levels. Absent elements are kept in a
 * doubly linked list (in the order of their removals), so that any absent element can be added again.
 */
public class LazyElements extends ExtensionElements {

	/**
	 * This array contains at position i the absent element removed just after the (absent) element i, -1 if i is the last absent
	 * element.
	 */
	private int[] nextAbsents;

	/**
	 * Create an object which manages a domain of the specified size. All the elements are present.
	 * 
	 * @param size
	 *            the initial number of elements in the domain, i.e the size of the maximal domain managed by the object.
	 */
	public LazyElements(int size) {
		super(size);
		nextAbsents = new int[size];
	}

	/**
	 * @param element
	 *            the element from which we search (it may be absent, or -1 to get the first present element)
	 * @return the next present element greater than specified element, -1 if no more present element
	 */
	@Override
	public int getNextPresent(int element) {
		// This also covers -1. On an empty domain firstPresent is -1, so the scan below finds
		// nothing and -1 is returned.
		if (element < firstPresent)
			return firstPresent;
		// The scan is bounded by lastPresent and is linear in the gap up to the next present
		// element.
		for (int i = element + 1; i <= lastPresent; i++)
			if (absentLevels[i] == -1)
				return i;
		return -1;
	}

	/**
	 * @param element
	 *            the element from which we search (it may be absent)
	 * @return the next present element less than specified element, -1 if no more present element
	 */
	@Override
	public int getPrevPresent(int element) {
		if (lastPresent != -1 && element > lastPresent)
			return lastPresent;
		for (int i = element - 1; i >= firstPresent && i >= 0; i--)
			if (absentLevels[i] == -1)
				return i;
		return -1;
	}

	/**
	 * Removes the specified element from the list of absent elements and updates the first and last present elements.
	 */
	@Override
	protected void addElement(int element) {
		int prevAbsent = prevAbsents[element], nextAbsent = nextAbsents[element];
		if (nextAbsent == -1)
			lastAbsent = prevAbsent;
		else
			prevAbsents[nextAbsent] = prevAbsent;
		if (prevAbsent != -1)
			nextAbsents[prevAbsent] = nextAbsent;
		// The -1 tests are needed because -1 is smaller than any element and would never be
		// replaced otherwise.
		if (firstPresent == -1 || element < firstPresent)
			firstPresent = element;
		if (lastPresent == -1 || element > lastPresent)
			lastPresent = element;
	}

	/**
	 * Appends the specified element to the list of absent elements and updates the first and last present elements.
	 */
	@Override
	protected void removeElement(int element) {
		prevAbsents[element] = lastAbsent;
		nextAbsents[element] = -1;
		if (lastAbsent != -1)
			nextAbsents[lastAbsent] = element;
		lastAbsent = element;
		// Zero here means no element is left present. Both bounds become -1, and the scans below,
		// which need another present element, are skipped.
		if (nbPresentElements == 0) {
			firstPresent = -1;
			lastPresent = -1;
			return;
		}
		if (element == firstPresent) {
			int i = element + 1;
			// No bound check is needed: the domain is not empty and this was the first present
			// element, so a present element exists further up.
			while (absentLevels[i] != -1)
				i++;
			firstPresent = i;
		}
		if (element == lastPresent) {
			int i = element - 1;
			// Symmetrically, a present element exists further down.
			while (absentLevels[i] != -1)
				i--;
			lastPresent = i;
		}
	}

	/**
	 * Remove all elements except the specified one (present elements are found by scanning).
	 */
	@Override
	public void reduceTo(int element, int level) {
		assert (level >= 0) && (absentLevels[element] == -1);
		// getNextPresent is called on an i that has just been removed. It does not rely on links
		// of i, so it still finds the next present element.
		for (int i = firstPresent; i != -1; i = getNextPresent(i))
			if (i != element)
				remove(i, level);
	}

	@Override
	public void addPotentiallyIntermediate(int element) {
		add(element);
	}

	/**
	 * Checks that the first and last present elements and the number of present elements are consistent with the absence levels,
	 * and that levels never increase toward older removals.
	 */
	@Override
	public boolean controlElements() {
		int first = -1, last = -1, cpt = 0;
		for (int i = 0; i < absentLevels.length; i++)
			if (absentLevels[i] == -1) {
				if (first == -1)
					first = i;
				last = i;
				cpt++;
			}
		if (first != firstPresent || last != lastPresent || cpt != nbPresentElements) {
			System.out.println("pb present elements : first = " + firstPresent + " last = " + lastPresent + " size = " + nbPresentElements);
			return false;
		}
		// The walk goes from the newest removal to the oldest, and each older removal must have a
		// level not greater than the newer one.
		for (int i = lastAbsent; i != -1; i = prevAbsents[i])
			if (absentLevels[i] == -1 || (prevAbsents[i] != -1 && absentLevels[prevAbsents[i]] > absentLevels[i])) {
				System.out.println("bad value of absentLevels for " + i);
				return false;
			}
		return true;
	}
}
