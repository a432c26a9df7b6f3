/*
 * One removal-and-restore scenario is run against each element class of size 6. Elements are
 * removed at levels 1 and 2, brought back by level, and the present elements are checked in both
 * directions after each step. Only the general and lazy classes are tested for adding back an
 * element that is not the last one removed. The bounded class is checked separately for the
 * intervals removed since a stored state.
 */
package norvetix.tools.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Removal of elements at increasing levels (depths) and their restoration on backtrack, for the element classes of domains.
 */
public class ElementsTest {

	/**
	 * Walks forward with getNextPresent and backward with getPrevPresent, each until -1. Both link
	 * directions are therefore checked; with 1 and 4 present the result is "14/41".
	 */
	private static String present(Elements elements) {
		StringBuilder sb = new StringBuilder();
		for (int i = elements.getFirstPresent(); i != -1; i = elements.getNextPresent(i))
			sb.append(i);
		sb.append('/');
		for (int i = elements.getLastPresent(); i != -1; i = elements.getPrevPresent(i))
			sb.append(i);
		return sb.toString();
	}

	private static void checkRemovalsAndRestorations(Elements elements) {
		// 2 and 3 are removed at level 1, then 0 and 5 at level 2, leaving only 1 and 4.
		elements.remove(2, 1);
		elements.remove(3, 1);
		assertEquals(4, elements.getNextPresent(3), "the next present element of a just removed element");
		elements.remove(0, 2);
		elements.remove(5, 2);
		assertEquals("14/41", present(elements));
		assertEquals(2, elements.getNbPresentElements());
		assertEquals(2, elements.getNbAbsentElementsAtDepth(2));
		assertEquals(4, elements.getNextPresent(2));
		assertEquals(1, elements.getPrevPresent(3));
		// An index outside 0..5 must answer false rather than throw.
		assertFalse(elements.isPresent(-1));
		assertFalse(elements.isPresent(3));
		assertEquals(5, elements.getLastAbsent());
		assertEquals(2, elements.getLastAbsentLevel());

		// Restoring levels 2 and above brings back only 0 and 5; 2 and 3, removed at level 1, stay
		// absent.
		elements.restoreElementsAtLevelGreaterThanOrEqualTo(2);
		assertEquals("0145/5410", present(elements));
		assertEquals(1, elements.getLastAbsentLevel());
		elements.restoreElementsAtLevelGreaterThanOrEqualTo(1);
		assertEquals("012345/543210", present(elements));
		assertEquals(-1, elements.getLastAbsent());
		assertTrue(elements.controlFullness());

		// reduceTo(3, 1) removes every element except 3. Restoring everything removed after level
		// -1 must undo that at once.
		elements.reduceTo(3, 1);
		assertEquals("3/3", present(elements));
		elements.restoreElementsRemovedStrictlyAfter(-1);
		assertEquals("012345/543210", present(elements));
	}

	@Test
	public void stackElementsRestoreOnBacktrack() {
		checkRemovalsAndRestorations(new BitsStackElements(6));
	}

	@Test
	public void generalElementsRestoreOnBacktrack() {
		checkRemovalsAndRestorations(new GeneralElements(6));
	}

	@Test
	public void lazyElementsRestoreOnBacktrack() {
		checkRemovalsAndRestorations(new LazyElements(6));
	}

	private static void checkIntermediateAddition(Elements elements) {
		elements.remove(1, 1);
		elements.remove(4, 1);
		elements.remove(2, 2);
		// 4 was removed before 2, so this addition comes out of the middle of the absent list. The
		// absent list is then 1 followed by 2, and level restoration must still return each
		// element at its own level.
		elements.addPotentiallyIntermediate(4); // not the last removed element
		assertEquals("0345/5430", present(elements));
		assertEquals(2, elements.getLastAbsent());
		assertEquals(1, elements.getPrevAbsent(2));
		elements.restoreElementsAtLevelGreaterThanOrEqualTo(2);
		assertEquals("02345/54320", present(elements));
		elements.restoreElementsAtLevelGreaterThanOrEqualTo(1);
		assertEquals("012345/543210", present(elements));
	}

	@Test
	public void generalAndLazyElementsAcceptIntermediateAdditions() {
		checkIntermediateAddition(new GeneralElements(6));
		checkIntermediateAddition(new LazyElements(6));
	}

	@Test
	public void boundedElementsGiveOnlyElementsOfTheirInterval() {
		BoundedElements elements = new BoundedElements(6);
		elements.store(0);
		// removeUpTo(2, 1) removes 0 and 1, and removeDownTo(3, 1) removes 4 and 5, leaving the
		// interval 2..3.
		elements.removeUpTo(2, 1);
		elements.removeDownTo(3, 1);
		// Asked from 5, above the interval, the previous present element is 3, its upper end.
		assertEquals(3, elements.getPrevPresent(5), "the previous present element of an element above the interval");
		// the elements removed since the storage, 2 and 3 being still present
		assertEquals("[0..1]", elements.getMinIntervalFromStorage().toString());
		assertEquals("[4..5]", elements.getMaxIntervalFromStorage().toString());
	}
}
