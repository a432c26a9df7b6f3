package norvetix.tools.elements;

import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.exceptions.UnreachableCodeException;

import java.util.Vector;

/**
 * This class is dedicated to the management of domains for which an interval of elements is used to represent the domain.
 */
public class BoundedElements extends Elements {

	/**
	 * The domain is always the interval firstPresent..lastPresent; it is empty when firstPresent
	 * exceeds lastPresent.
	 */
	protected int firstPresent = 0;
	
	protected int lastPresent;
	
	public class Interval {
		public int level;
		
		public int min;
		
		public int max;
		
		/**
		 * Create an interval between the two specified bounds.
		 * @param level
		 *            the depth in the stack of this interval
		 * @param min
		 *            the min of the interval
		 * @param max
		 *            the max of the interval
		 */
		public Interval(int level, int min, int max) {
			this.level = level;
			this.min = min;
			this.max = max;
		}
		
		/**
		 * An empty interval, with min greater than max, contains no element.
		 */
		public boolean has(int element) {
			if (min <= max && min <= element && element <= max)
				return true;
			return false;
		}
		
		/**
		 * This method returns the number of present elements for this interval. It implicitly assumes that the interval is compulsorily consistent (min &lt;= max). 
		 * @return
		 * 		the number of present elements for this interval
		 */
		public int getNbPresentElements(){
			return max - min + 1;
		}
		
		@Override
		public String toString(){
			return "[" + min + ".." + max + "]";
		}
	}
	
	private int initialSize;

	/**
	 * A stack of the bounds in force after each level, in increasing level order; entry 0 is the
	 * full domain at level -1.
	 */
	private Vector<Interval> history;

	/**
	 * Nothing needs to be built for intervals.
	 * @return the number of elements currently present.
	 */
	@Override
	public int initialize() {
		return getNbPresentElements();
	}
		
	/**
	 * Create an object which manages a domain of the specified size. All the elements are present. 
	 * @param size the initial number of elements in the domain, i.e the size of the maximal domain managed by the object.
	 */
	public BoundedElements(int size) {
		super(size);
		lastPresent = size - 1;
		initialSize = size;
		history = new Vector<Interval>();
		// The level -1 base entry is never popped during restoration, because restoration levels
		// are compared with >= against it.
		history.add(new Interval(-1, firstPresent, lastPresent));
		initialize();
	}
	
	@Override
	public int getMaximumSize() {
		return initialSize;
	}
	
	@Override
	public int getNbPresentElements() {
		return lastPresent - firstPresent + 1;
	}

	@Override
	public int getNbAbsentElements() {
		return initialSize - getNbPresentElements();
	}

	@Override
	public int getFirstPresent(){
		return firstPresent > lastPresent ? -1 : firstPresent;
	}
	
	@Override
	public int getLastPresent(){
		return firstPresent > lastPresent ? -1 : lastPresent;
	}
	
	@Override
	public int getPresent(int i) {
		// Ranks start at 1, so rank 1 gives firstPresent.
		assert i >= 1 && i <= getNbPresentElements();
		return firstPresent + i - 1;
	}
	
	/**
	 * @param element the element from which we search
	 * @return  the next present element greater than specified element, -1 if no more present element
	 */
	@Override
	public int getNextPresent(int element){
		if ((firstPresent > lastPresent) || (element >= lastPresent))
			return -1;
		// An element below the interval jumps to firstPresent; for example, on [3..7], element 1
		// gives 3.
		return Math.max(firstPresent, element + 1);
	}
	
	/**
	 * @param element the element from which we search
	 * @return the next present element less than specified element, -1 if no more present element
	 */
	@Override
	public int getPrevPresent(int element){
		if ((firstPresent > lastPresent) || (element <= firstPresent))
			return -1;
		// An element above the interval falls back to lastPresent; for example, on [3..7], element
		// 9 gives 7.
		return Math.min(lastPresent, element - 1);
	}
	
	@Override
	public int getPrevAbsent(int element){
		throw new UnreachableCodeException();
	}
	
	@Override
	public int getLastAbsent(){
		throw new UnreachableCodeException();
	}
		
	/**
	 * @return the level on the stack of the last stored interval
	 */
	@Override
	public int getLastAbsentLevel() {
		return history.lastElement().level;
	}

	/**
	 * return the level on the stack when an element was removed
	 * @param element: the element for which we want the level where it was eliminated 
	 * @return the depth in the stack one which the element was removed.
	 */
	@Override
	public int getAbsentLevelOf(int element) {
		assert element >= 0 && element < initialSize;
		// Any absent element belongs to the base interval, so it must have left the domain at some
		// later entry.
		assert (!isPresent(element)) && history.get(0).has(element); 
		// note : if the element is not present and in the first interval, it means that it should have been removed somewhere 
		for (int i = 1; i < history.size(); i++) {
			Interval interval = history.get(i);
			// The first entry that no longer contains the element is the level at which it was
			// removed.
			if (!interval.has(element)) // we have found the first time where the element was not in the interval
				return interval.level;
		}
		return -1;
	}

	/**
	 * Not available for this class.
	 */
	@Override
	public int[] getAbsentLevels() {
		throw new UnreachableCodeException();
	}
	
	/**
	 * return the number of absent elements with the specified absence level 
	 * @param level:  absence level of the searched elements
	 * @return the number of absent elements where each absent element has the specified absent level
	 */
	@Override
	public int getNbAbsentElementsAtDepth(int level) {
		assert level >= 0;
		// The entries are searched in increasing level order, and -1 means no entry was recorded
		// at that level.
		for (int i = 0; i < history.size(); i++) {
			Interval interval = history.get(i); 
			// Absent elements are counted against the full domain, so this includes removals from
			// earlier levels too.
			if (interval.level == level)
				return initialSize - interval.getNbPresentElements();
		}
		return -1;
	}

	/**
	 * Tells if the specified element is currently within the bounds of the domain.
	 */
	@Override
	public boolean isPresent(int element) {
		if (	(firstPresent <= lastPresent) &&
				(firstPresent <= element) &&
				(element <= lastPresent))
			return true;
		else
			return false;
	}
		
	/**
	 * Add the specified element in the domain. FORBIDDEN FOR THIS CLASS
	 * @param element
	 *            the element to be added to the domain.
	 */
	@Override
	public void add(int element) {
		throw new UnreachableCodeException();
	}
	
	/**
	 * Add the specified element in the domain. FORBIDDEN FOR THIS CLASS
	 * @param element
	 *            the element to be added to the domain.
	 */
	@Override
	public void addPotentiallyIntermediate(int element) {
		throw new UnreachableCodeException();
	}
	
	/**
	 * FORBIDDEN FOR THIS CLASS
	 */
	public void setState(int index, boolean b) {
		throw new UnreachableCodeException();
	}
	
	public void addElement(int element) {
		throw new UnreachableCodeException();
	}
	
	/**
	 * From now, the specified element is absent in the underlying stack. This information will be usefull for restoration of elements. 
	 * One must be aware that only a bound (first or last present element) can be removed.
	 * @param element
	 *            the element which has been removed from domain.      
	 * @param level
	 *            the level on the stack of removal of the specified element.
	 */

	@Override
	public void remove(int element, int level) {
		assert ((element == firstPresent) || (element == lastPresent)) 
		: "Can't remove element in bounds " + element + "(" + getStringListOfPresentElements() + ")";
		Interval lastInterval = history.lastElement();
		if (element == firstPresent) {
			firstPresent++;
			// Removals at the same level are merged into one entry, so the history holds at most
			// one entry per level.
			if (lastInterval.level == level) // not necessary to memorize 2 intervals if they represents the elements removed at the same level
				lastInterval.min = firstPresent;
			else
				history.add(new Interval(level, firstPresent, lastPresent));
		} else {
			lastPresent--;
			if (lastInterval.level == level)
				lastInterval.max = lastPresent;
			else 
				history.add(new Interval(level, firstPresent, lastPresent));
		}
	}
	
	public void removeUpTo(int element, int level) {
		if (element <= firstPresent)
			return;
		// The bound is capped at lastPresent+1 so that an empty domain is stored as min = max+1.
		firstPresent = Math.min(element, lastPresent+1);
		Interval lastInterval = history.lastElement();
		if (lastInterval.level == level) // not necessary to memorize 2 intervals if they represents the elements removed at the same level
			lastInterval.min = firstPresent;
		else
			history.add(new Interval(level, firstPresent, lastPresent));
	}
	
	public void removeDownTo(int element, int level) {
		if (element >= lastPresent)
			return;
		// The bound is floored at firstPresent-1, so an empty domain is stored as max = min-1.
		lastPresent = Math.max(element, firstPresent-1);
		Interval lastInterval = history.lastElement();
		if (lastInterval.level == level) // not necessary to memorize 2 intervals if they represents the elements removed at the same level
			lastInterval.max = lastPresent;
		else
			history.add(new Interval(level, firstPresent, lastPresent));
	}

	public void remove(int min, int max, int level) {
		// Only a range touching one bound can be removed; a hole inside the interval is rejected.
		if (min <= firstPresent)
			removeUpTo(max + 1, level);
		else if (max < lastPresent)
			throw new UnsupportedOperationException("Trying to remove [" + min + ", " + max + "] from " + this);
		else
			removeDownTo(min - 1, level);
	}
	
	/**
	 * Remove all elements except the specified one.
	 * @param element the element to which the domain is reduced.
	 * @param level the level on the stack of reduction.
	 */
	@Override
	public void reduceTo(int element, int level) {
		// This always pushes a new entry, so the level must be strictly above the last recorded
		// one.
		assert isPresent(element) && history.lastElement().level < level; 
		lastPresent = element;
		firstPresent = element;
		history.add(new Interval(level, element, element));
	}
	
	public void reduceTo(int min, int max, int level) {
		// No bounds check is made: min and max are taken as given, even if they lie outside the
		// current interval.
		assert history.lastElement().level <= level;
		firstPresent = min;
		lastPresent = max;
		history.add(new Interval(level, min, max));
	}
	
	/**
	 * Restore all absent elements whose absence level is greater than or equal to the specified level.
	 * @param level the lower level (included) from which absent elements are restored.
	 */
	@Override
	public void restoreElementsAtLevelGreaterThanOrEqualTo(int level) {
		// Every entry at or above the level is popped; the base entry at -1 stops the loop for any
		// level of 0 or more.
		while (history.lastElement().level >= level)
			history.remove(history.size() - 1);
		Interval interval = history.lastElement();
		firstPresent = interval.min;
		lastPresent = interval.max;
	}

	@Override
	public void restoreElementsRemovedStrictlyAfter(int frontier) {
		throw new IncompatiblePropertiesException();
	}

	public void store(int level) { 
		history.add(new Interval(level, firstPresent, lastPresent)); 
	}
	
	/**
	 * This method must be called only just after a storage. It returns the number of elements that have been removed since the previous storage
	 * @return the number of elements removed between the two last stored intervals
	 */
	public int getNbAbsentElementsSinceStorage() {
		assert history.size() >= 2;
		Interval interval1 = history.get(history.size() - 2);
		Interval interval2 = history.get(history.size() - 1);
		// For example, going from [2..9] to [4..7] gives 2 removed on the left plus 2 on the
		// right, so 4.
		return (interval2.min - interval1.min) + (interval1.max - interval2.max);
	}
	
	/**
	 * This method must be called only just after a storage. With the interval returned, the level is set to -2 but this has not specific sense.
	 * It returns the interval of elements that have been removed from the left, i.e. the first part. 
	 * See also getMaxIntervalFromStorage() that returns the interval of elements that have been removed from the right.
	 * @return an interval between the two last stored minimums
	 */
	public Interval getMinIntervalFromStorage() {
		Interval interval1 = history.get(history.size() - 2);
		Interval interval2 = history.get(history.size() - 1);
		// Both bounds are inclusive: the old min of the previous entry is included, and the new
		// min, still present, is not; with no removal the interval is empty.
		return new Interval(-2, interval1.min, interval2.min - 1);
	}
	
	/**
	 * This method must be called only just after a storage. With the interval returned, the level is set to -2 but this has not specific sense.
	 * It returns the interval of elements that have been removed from the right, i.e. the second part. 
	 * See also getMinIntervalFromStorage() that returns the interval of elements that have been removed from the left. 
	 * @return an interval between the two last stored maximums
	 */
	public Interval getMaxIntervalFromStorage() {
		Interval interval1 = history.get(history.size() - 2);
		Interval interval2 = history.get(history.size() - 1);
		return new Interval(-2, interval2.max + 1, interval1.max);
	}
	
	@Override
	public String getStringListOfPresentElements(){
		return "" + firstPresent + ".." + lastPresent;
	}
	
	@Override
	public String getStringListOfAbsentElements(){
		return "Absent elements not available";
	}

	/**
	 * Checks that the current elements managed by this object are consistent (in debugging mode) 
	 * @return true if elements seem to be correctly represented considering possible insertions and deletions.
	 */
	@Override
	protected boolean controlElements(){
		return true;
	}
}
