package norvetix.tools.elements;

/**
 * This class handles elements in domains with doubly linked lists of present elements, where absent elements are stacked in the
 * order of their removals and must be restored in the reverse order (the last removed element first). An absent element keeps
 * its links to the elements that were its present neighbours when it was removed, so that the restoration takes constant time.
 */
public abstract class StackElements extends ExtensionElements {

	/**
	 * Create an object which manages a domain of the specified size. All the elements are present.
	 * 
	 * @param size
	 *            the initial number of elements in the domain, i.e the size of the maximal domain managed by the object.
	 */
	public StackElements(int size) {
		super(size);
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
		// Relying on links that run through absent elements requires every restoration to follow
		// the reverse order of removals.
		int next = nextPresents[element];
		// an absent element points to the element that followed it at its removal; as restorations are made in the reverse order of
		// removals, following these links through absent elements leads to the next present element
		while (next != -1 && absentLevels[next] != -1)
			next = nextPresents[next];
		return next;
	}

	/**
	 * @param element
	 *            the element from which we search (it may be absent)
	 * @return the next present element less than specified element, -1 if no more present element
	 */
	@Override
	public int getPrevPresent(int element) {
		int prev = prevPresents[element];
		// The same reasoning applies as for the next present element.
		while (prev != -1 && absentLevels[prev] != -1)
			prev = prevPresents[prev];
		return prev;
	}

	/**
	 * Re-links the specified element, which must be the last absent one, between its former neighbours.
	 */
	@Override
	public void addElement(int element) {
		// Restoring any element other than the last absent one would relink it between neighbours
		// that may no longer be adjacent.
		assert element == lastAbsent : "element " + element + " is not the last absent one " + lastAbsent;
		// Only the top of the stack is ever popped, so a single link per absent element is enough.
		lastAbsent = prevAbsents[element];
		// The links kept from the removal point to neighbours that are present and adjacent again,
		// because all later removals have been undone.
		int prev = prevPresents[element], next = nextPresents[element];
		if (prev == -1)
			firstPresent = element;
		else
			nextPresents[prev] = element;
		if (next == -1)
			lastPresent = element;
		else
			prevPresents[next] = element;
	}

	/**
	 * Unlinks the specified element (its own links are kept) and stacks it as the last absent one.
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
		// Only prevAbsents is kept, making the absent elements a stack.
		prevAbsents[element] = lastAbsent;
		lastAbsent = element;
	}
}
