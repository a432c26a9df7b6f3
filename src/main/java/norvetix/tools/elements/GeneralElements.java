package norvetix.tools.elements;

/**
 * This class handles elements in domains with doubly linked lists of present elements and of absent elements. Contrary to stack
 * elements, any absent element can be added again (not only the last removed one), for instance when removals are undone through
 * explanations.
 */
public class GeneralElements extends ExtensionElements {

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
	public GeneralElements(int size) {
		super(size);
		// Together with prevAbsents from the superclass, this makes the absent list doubly linked,
		// so an absent element can be unlinked from the middle.
		nextAbsents = new int[size];
	}

	/**
	 * @param element
	 *            the element from which we search (it may be absent, or -1 to get the first present element)
	 * @return the next present element greater than specified element, -1 if no more present element
	 */
	@Override
	public int getNextPresent(int element) {
		if (element == -1)
			return firstPresent;
		// Only present elements have current links. An absent element's links may be stale, so the
		// search scans the absence levels, which is linear in the domain size.
		if (absentLevels[element] == -1)
			return nextPresents[element];
		for (int i = element + 1; i < absentLevels.length; i++)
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
		if (absentLevels[element] == -1)
			return prevPresents[element];
		for (int i = element - 1; i >= 0; i--)
			if (absentLevels[i] == -1)
				return i;
		return -1;
	}

	/**
	 * Removes the specified element from the list of absent elements and links it between the nearest present elements.
	 */
	@Override
	protected void addElement(int element) {
		int prevAbsent = prevAbsents[element], nextAbsent = nextAbsents[element];
		// This unlinks the element from the absent list. When it was the last absent one,
		// lastAbsent moves back to the previous one.
		if (nextAbsent == -1)
			lastAbsent = prevAbsent;
		else
			prevAbsents[nextAbsent] = prevAbsent;
		if (prevAbsent != -1)
			nextAbsents[prevAbsent] = nextAbsent;
		// the element is already marked present, so the nearest present elements are searched from its neighbours
		int prev = getPrevPresentFrom(element - 1), next = getNextPresentFrom(element + 1);
		prevPresents[element] = prev;
		nextPresents[element] = next;
		if (prev == -1)
			firstPresent = element;
		else
			nextPresents[prev] = element;
		if (next == -1)
			lastPresent = element;
		else
			prevPresents[next] = element;
	}

	private int getNextPresentFrom(int element) {
		for (int i = element; i < absentLevels.length; i++)
			if (absentLevels[i] == -1)
				return i;
		return -1;
	}

	private int getPrevPresentFrom(int element) {
		for (int i = element; i >= 0; i--)
			if (absentLevels[i] == -1)
				return i;
		return -1;
	}

	/**
	 * Unlinks the specified element (its own links are kept, so that the next present element of a just removed element is
	 * immediately known) and appends it to the list of absent elements.
	 */
	@Override
	protected void removeElement(int element) {
		int prev = prevPresents[element], next = nextPresents[element];
		if (prev == -1)
			firstPresent = next;
		else
			nextPresents[prev] = next;
		if (next == -1)
			lastPresent = prev;
		else
			prevPresents[next] = prev;
		// Removed elements are appended, so the absent list stays in removal order.
		prevAbsents[element] = lastAbsent;
		nextAbsents[element] = -1;
		if (lastAbsent != -1)
			nextAbsents[lastAbsent] = element;
		lastAbsent = element;
	}

	@Override
	public void addPotentiallyIntermediate(int element) {
		// Any absent element can be added back here, so a plain add is enough.
		add(element);
	}
}
