package norvetix.tools.elements;

import java.util.Random;

/**
 * This class is an abstract class dedicated to the management of elements in a given domain, considering restoration of removals.
 */
public abstract class Elements {

	// ************************************************************************
	// ***** BINARY REPRESENTATION
	// ************************************************************************
	
	/**
	 * This method is designed to be redefined in sub-classes.
	 * 
	 * @return an array of long that is a binary representation of the active bits 
	 */
	public long[] getBinaryRepresentation(){
		// A null result means this kind of element set keeps no bit representation.
		return null;
	}
	
	/**
	 * This method is designed to return the maximum size of the domain handled by the object.
	 * 
	 * @return The maximum size of the domain handled by the object.
	 *  
	 */
	public abstract int getMaximumSize();
	
	/**
	 * This method returns the initial size of the domain handled by the object.
	 * 
	 * @return The number of present and absent elements of the domain handled by the object.
	 *  
	 */
	public int getInitialSize() {
		// Counts both present and absent elements, so the total stays the same after removals.
		return getNbPresentElements() + getNbAbsentElements();
	}
	
	/**
	 * This method returns the number of present elements.
	 * 
	 * @return The current number of present elements managed by the object.
	 *  
	 */
	public abstract int getNbPresentElements();


	/**
	 * This method returns the number of absent elements.
	 * 
	 * @return The current number of absent elements managed by the object.
	 *  
	 */
	public abstract int getNbAbsentElements();

	/**
	 * This method returns the number of absent elements present at the specified level of the stack.
	 * 
	 * @return The current number of absent elements with the specified level.
	 *  
	 */
	 public abstract int getNbAbsentElementsAtDepth(int level);
	
	/**
	 * @return the first present element, -1 if no present element.
	 */
	public abstract int getFirstPresent();
	
	/**
	 * @return the last present element, -1 if no present element.
	 */
	public abstract int getLastPresent();
	
	/**
	 * @param i
	 *            the rank (starting at 1) of the searched present element
	 * 
	 * @return the i-th present element
	 */
	public int getPresent(int i) {
		// Each step calls getNextPresent, so subclasses without direct access pay O(i) time.
		assert i >= 1 && i <= getNbPresentElements();
		int index = getFirstPresent();
		for (int cpt = 1; cpt < i; cpt++)
			index = getNextPresent(index);
		return index;
	}
	
	/**
	 * @param element
	 *            the element from which we search
	 * 
	 * @return the next present element greater than specified element, -1 if no
	 *         more present element
	 */
	public abstract int getNextPresent(int element);

	/**
	 * @param element
	 *            the element from which we search
	 * 
	 * @return the next present element less than specified element, -1 if no
	 *         more present element
	 */
	public abstract int getPrevPresent(int element);

	
	/**
	 * The last removed element, or -1 if none is absent; it is the start of the chain followed by
	 * getPrevAbsent.
	 */
	public abstract int getLastAbsent();
	
	/**
	 * @param element
	 *            the element from which we search
	 * 
	 * @return the absent element removed before the specified element, -1 if no
	 *         more absent element
	 */
	public abstract int getPrevAbsent(int element);

	/**
	 * Note : the result is not valid if there is no more absent element
	 * 
	 * @return the level on the stack of the last removed element, -1 if no more
	 *         absent element
	 */
	public abstract int getLastAbsentLevel();
	
	/**
	 * return the level on the stack when an element was removed
	 * 
	 * @param element:
	 *            the element for which we want the level where it was eliminated
	 * 
	 * @return the depth in the stack one which the element was removed.
	 */
	public abstract int getAbsentLevelOf(int element);
    
	/**
	 * return the array where for each element its level of removal is noted
	 * 
	 * @return the depth in the stack for each removed element.
	 */
	public abstract int[] getAbsentLevels();
	
	/**
	 * Initialize linked lists (or depending on the underlying 
	 * structure) and number of absent elements.
	 * 
	 * @return the number of elements initially present.
	 */
	public abstract int initialize();

	/**
	 * Create an object which manages a domain of the specified size. All the
	 * elements are present.
	 * 
	 * @param size the initial number of elements in the domain, i.e the size of the maximal domain managed by the object.
	 */
	public Elements(int size) {
	}

	/**
	 * When more than one element is present, only the first is returned if assertions are off.
	 */
	public int getUniquePresentElement(){
		assert getNbPresentElements() == 1 : "Current size = " + getNbPresentElements();
		return getFirstPresent();
	}
	
	/**
	 * Tells if the specified element is currently present in the domain.
	 */
	public abstract boolean isPresent(int element);
	
	/**
	 * Add the specified element in the domain.
	 * 
	 * @param element
	 *            the element to be added to the domain.
	 */
	public abstract void add(int element);

	/**
	 * From now, the specified element is absent in the underlying stack. This information will be usefull for restoration of elements.
	 * 
	 * @param element
	 *            the element which has been removed from domain.
	 * @param level
	 *            the level on the stack of removal of the specified element.
	 */

	public abstract void remove(int element, int level);
	
	/**
	 * Remove all elements except the specified one.
	 * 
	 * @param element
	 *            the element to which the domain is reduced.
	 * @param level
	 *            the level on the stack of reduction.
	 */
	public abstract void reduceTo(int element, int level);
	
	/**
	 * Add the specified element in the domain. By default, the element must be the last absent one.
	 * @param element
	 *            the element to be added to the domain.
	 */
	public void addPotentiallyIntermediate(int element) {
		// The default accepts only the most recent removal, so restorations keep the order of the
		// removal stack.
		assert element == getLastAbsent();
		add(element);
	}

	/**
	 * Restore all absent elements whose absence level is greater than or equal
	 * to the specified level.
	 * 
	 * @param level
	 *            the lower level (included) from which absent elements are
	 *            restored.
	 */
	public abstract void restoreElementsAtLevelGreaterThanOrEqualTo(int level);
	
	/**
	 * Restore all absent elements removed strictly after the specified one.
	 * 
	 * @param frontier
	 *            that is not to be touched.
	 */
	public abstract void restoreElementsRemovedStrictlyAfter(int frontier);
	
	public abstract String getStringListOfPresentElements();
	
	/**
	 * provides a linear representation of the present elements, from the first present element to last present element.
	 * Be careful : the result is built in O(n) time.
	 * @returns a string representing the domain
	 */
	public String getStringListOfForPresentElements(){
		boolean first = true;
		StringBuffer sb = new StringBuffer();
		sb.append(getNbPresentElements() + " Present  elements (forward linking) : ");
		int i = getFirstPresent();
		while (i != -1) {
			if (first) first = false;
			else	   sb.append(' ');
			sb.append(i);
			i = getNextPresent(i);
		} 
		return sb.toString();
	}
	
	/**
	 * provides a linear representation of the present elements, from the last present element to first present element.
	 * Be careful : the result is built in O(n) time.
	 * @returns a string representing the domain
	 */
	public String getStringListOfBackPresentElements(){
		boolean first = true;
		StringBuffer sb = new StringBuffer();
		sb.append(getNbPresentElements() + " Present elements (backward linking) : ");
		int i = getLastPresent();
		while (i != -1) {
			if (first) first = false;
			else	   sb.append(' ');
			sb.append(i);
			i = getPrevPresent(i);
		} 
		return sb.toString();
	}

	/**
	 * provides a linear representation of absent elements.
	 * Be careful : the result is built in O(n) time.
	 * @return a string representing the domain
	 */
	public String getStringListOfAbsentElements(){
		boolean first = true;
		StringBuffer sb = new StringBuffer();
		sb.append(getNbAbsentElements() + " Absent elements : ");
		// The walk follows the removal stack from the latest removal backward, printing each
		// element with its level.
		int i = getLastAbsent();
		while (i != -1) {
			if (first) first = false;
			else	   sb.append(' ');
			sb.append(i + "(" + getAbsentLevelOf(i) + ")");
			i = getPrevAbsent(i);
		} 
		return sb.toString();
	}

	/**
	 * provides a linear representation of the elements managed by the object. Note that the two ways of traversing are visible. 
	 * Be careful : it is just for printing and control purposes, and the result is built in O(n) time.
	 * @returns a string representing the domain
	 */
	@Override
	public String toString(){
		return "  " + getStringListOfForPresentElements() + "\n" +
		"  " + getStringListOfBackPresentElements() + "\n" + 
		"  " + getStringListOfAbsentElements() + "\n";
	}
	
	/**
	 * Checks that no element is absent and that the current elements managed by this object are consistent (in debugging mode) 
	 * @return true if all elements are present and seem to be correctly represented.
	 */
	public boolean controlFullness() {
		// The consistency check runs only when no element is absent.
		if (getNbAbsentElements() != 0)
			return false;
		return controlElements();
	}

	protected abstract boolean controlElements();
	
	public int getRandomElement(Random random) {
		// nextInt returns a value from 0 to n-1 and ranks start at 1, hence the +1; this throws
		// when the domain is empty.
		int i = random.nextInt(getNbPresentElements()) + 1;
		return getPresent(i);
	}
}
