package norvetix.tools.elements;

import java.util.Arrays;

public abstract class ExtensionElements extends Elements {

	/**
	 * the index of the first value that is present in the domain
	 */
	protected int firstPresent;

	/**
	 * the index of the last value that is present in the domain
	 */
	protected int lastPresent;

	/**
	 * the element that was the last one removed, -1 if no more absent element. 
	 */
	protected int lastAbsent;

	/**
	 * the depth in the stack for which the value was removed
	 */
	protected int[] absentLevels;

	/**
	 * This array contains at position i the next element (regarding the element
	 * i) present in domain. If the element i is the last one, the value at
	 * position i is -1.
	 */
	protected int[] nextPresents;

	/**
	 * This array contains at position i the previous element (regarding the
	 * element i) present in domain. If the element i is the first one, the
	 * value at position i is -1.
	 */
	protected int[] prevPresents;

	/**
	 * This array contains at position i the previous element (regarding the
	 * element i) absent in domain. If the element i is the first one, the value
	 * at position i is -1.
	 */
	protected int[] prevAbsents;

	/**
	 * the number of present elements for this variable
	 */
	protected int nbPresentElements;

	/**
	 * the number of remove elements for this variable
	 */
	protected int nbAbsentElements;

	/**
	 * Returns the first present value of the domain.
	 */
	@Override
	public int getFirstPresent() {
		return firstPresent;
	}
	
	@Override
	public int getLastPresent() {
		return lastPresent;
	}
	
	/**
	 * Returns the last removed value of the domain.
	 */
	@Override
	public int getLastAbsent() {
		return lastAbsent;
	}
	
	/**
	 * Returns the absence levels of all the values of the domain.
	 */
	@Override
	public int[] getAbsentLevels(){
		return absentLevels;
	}
	
	@Override
	public int getMaximumSize() {
		return absentLevels.length;
	}
	
	/**
	 * Returns the number of present values.
	 */
	@Override
	public int getNbPresentElements() {
		return nbPresentElements;
	}

	@Override
	public int getNbAbsentElements() {
		return nbAbsentElements;
	}

	/**
	 * return the number of absent elements with the specified absence level 
	 * @param level:  absence level of the searched elements
	 * @return the number of absent elements where each absent element has the specified absent level
	 */
	@Override
	public int getNbAbsentElementsAtDepth(int level) {
		int cpt = 0;
		for (int index = getLastAbsent(); index != -1; index = getPrevAbsent(index))
			if (absentLevels[index] == level)
				cpt++;
		return cpt;
	}
	
	/**
	 * The link is meaningful only for absent elements; element ranks in prevAbsents are maintained
	 * by the subclass in removeElement.
	 */
	@Override
	public int getPrevAbsent(int element) {
		return prevAbsents[element];
	}

	/**
	 * Note : the result is not valid if there is no more absent element
	 * 
	 * @return the level on the stack of the last removed element, -1 if no more
	 *         absent element
	 */
	@Override
	public int getLastAbsentLevel() {
		if (lastAbsent == -1)
			return -1;
		else
			return absentLevels[lastAbsent];
	}

	@Override
	public int getAbsentLevelOf(int element) {
		return absentLevels[element];
	}

	/**
	 * Sets, for each absent element, the nearest present elements after and before it.
	 */
	private void initializeLinksOfDroppedElements() {
		// For an absent element, nextPresents and prevPresents still point to its nearest present
		// neighbours, so the links stay valid after it is removed.
		int current = -1;
		for (int i = absentLevels.length - 1; i >= 0; i--) {
			if (absentLevels[i] == -1)
				current = i;
			else
				nextPresents[i] = current;
		}
		current = -1;
		for (int i = 0; i < absentLevels.length; i++) {
			if (absentLevels[i] == -1)
				current = i;
			else
				prevPresents[i] = current;
		}
	}

	/**
	 * Initialize linked lists (or depending on the underlying structure) and number of absent elements.
	 * 
	 * @return the number of elements initially present.
	 */
	@Override
	public int initialize() {
		int i, prev;
		// This scans for the first present element; when none is found, every field is reset to
		// the empty state.
		for (prev = 0; (prev < absentLevels.length) && (absentLevels[prev] != -1); prev++);
		if (prev == absentLevels.length) {
			lastPresent = -1;
			firstPresent = -1;
			// lastAbsent and nbAbsentElements are reset to an empty absence stack even when some
			// levels are not -1.
			lastAbsent = -1;
			nbAbsentElements = 0;
			nbPresentElements = 0;
			return 0;
		}
		firstPresent = prev;
		prevPresents[prev] = -1;
		int size = 1;
		boolean finished = false;
		while (!finished) {
			for (i = prev + 1; (i < absentLevels.length) && (absentLevels[i] != -1); i++);
			if (i == absentLevels.length) {
				finished = true;
			} else {
				nextPresents[prev] = i;
				prevPresents[i] = prev;
				prev = i;
				size++;
			}
		}
		lastPresent = prev;
		nextPresents[prev] = -1;
		initializeLinksOfDroppedElements();
		nbPresentElements = size;
		lastAbsent = -1;
		nbAbsentElements = 0;
		return size;
	}

	public ExtensionElements(int size) {
		super(size);
		absentLevels = new int[size];
		nextPresents = new int[size];
		prevAbsents = new int[size];		
		prevPresents = new int[size];
		// All elements start present, so initialize() links 0..size-1 in order.
		Arrays.fill(absentLevels, -1);
		initialize();
	}

	/**
	 * Tells if the specified element is currently present in the domain of the variable.
	 * @param element the element to test
	 * @return true if the specified element is present in the domain of the variable.
	 */
	@Override
	public boolean isPresent(int element) {
		// -1 (the index of a value out of the domain) and other indexes out of range are absent
		if (element >= 0 && element < absentLevels.length && absentLevels[element] == -1)
			return true;
		else
			return false;
	}

	protected abstract void addElement(int element);
	
	/**
	 * Add the specified element in the domain.
	 * 
	 * @param element
	 *            the element to be added to the domain.
	 */
	@Override
	public void add(int element) {
		// Counters are updated before addElement so that subclasses see the updated state while
		// relinking.
		assert absentLevels[element] != -1;
		absentLevels[element] = -1;
		nbPresentElements++;
		nbAbsentElements--;
		addElement(element);
	}

	protected abstract void removeElement(int element);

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
		assert (level >= 0) && (absentLevels[element] == -1) : "level = " + level + " absentLevel = " + absentLevels[element];
		absentLevels[element] = level;
		nbPresentElements--;
		nbAbsentElements++;
		removeElement(element);
	}

	@Override
	public long[] getBinaryRepresentation() {
		return null;
	}

	/**
	 * Remove all elements except the specified one.
	 * @param element the element to which the domain is reduced.
	 * @param level the level on the stack of reduction.
	 */
	@Override
	public void reduceTo(int element, int level) {
		assert (level >= 0) && (absentLevels[element] == -1);
		int i = firstPresent;
		// Following nextPresents from a removed element still works, because removal keeps that
		// element's forward link.
		while (i != -1) {
			if (i != element)
				remove(i, level);
			i = nextPresents[i];
		}
	}

	/**
	 * Restores all absent elements whose absence level is greater than or
	 * equal to the specified level.
	 * 
	 * @param level
	 *            the lower level (included) from which absent elements are
	 *            restored.
	 */
	@Override
	public void restoreElementsAtLevelGreaterThanOrEqualTo(int level) {
		// Restoring walks the absence stack from the most recent removal back while the levels are
		// still at or above the given level.
		assert (lastAbsent == -1) || (absentLevels[lastAbsent] <= level);
		int element = lastAbsent;
		while ((element != -1) && (absentLevels[element] >= level)) {
			add(element);
			element = prevAbsents[element];
		}
	}

	/**
	 * Re-add all absent elements removed strictly after the specified one.
	 * 
	 * @param frontier
	 *            that is not to be touched.
	 */
	@Override
	public void restoreElementsRemovedStrictlyAfter(int frontier) {
		int element = lastAbsent;
		// The frontier must be on the absence chain or equal to -1; otherwise the walk runs past
		// the end of the chain.
		while (element != frontier) {
			add(element);
			element = prevAbsents[element];
		}
	}

	/**
	 * return a String listing all the present elements.
	 * 
	 * @return a String listing all the present elements.
	 */
	@Override
	public String getStringListOfPresentElements() {
		boolean first = true;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < absentLevels.length; i++)
			if (absentLevels[i] == -1) {
				if (first)
					first = false;
				else
					sb.append(' ');
				sb.append(i);
			}
		return sb.toString();
	}

	/**
	 * checks that the elements of this domain are consistent. Should be used only for debugging.
	 */
	@Override
	public boolean controlElements() {
		int i = firstPresent;
		while (i != -1) {
			if (absentLevels[i] != -1 || (nextPresents[i] != -1 && i >= nextPresents[i])) {
				System.out.println("pb forward present : absent = " + absentLevels[i] + " i= " + i + " next = " + nextPresents[i]);
				return false;
			}
			i = nextPresents[i];
		}
		i = lastPresent;
		while (i != -1) {
			if (absentLevels[i] != -1 || (prevPresents[i] != -1 && i <= prevPresents[i])) {
				System.out.println("pb backward present : absent = " + absentLevels[i] + " i= " + i + " prev = " + prevPresents[i]);
				return false;
			}
			i = prevPresents[i];
		}
		i = lastAbsent;
		while (i != -1) {
			if (absentLevels[i] == -1) {
				System.out.println("bad value of absentLevels");
				return false;
			}
			// Along the absence stack, levels must never increase toward older removals.
			if ((prevAbsents[i] != -1) && (absentLevels[prevAbsents[i]] > absentLevels[i])) {
				System.out.println("level of " + i + " = " + absentLevels[i] + " level of " + prevAbsents[i] + " = " + absentLevels[prevAbsents[i]]);
				return false;
			}
			i = prevAbsents[i];
		}
	
		return true;
	}
}
