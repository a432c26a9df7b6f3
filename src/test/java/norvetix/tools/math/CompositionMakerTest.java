/*
 * Checks ordering claims between values returned by CompositionMaker functions: the first argument
 * outranks the second, as digits would in a lexicographic order. It also checks that
 * BasisConvertor writes the most significant digit first.
 */
package norvetix.tools.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CompositionMakerTest {

	@Test
	void compositionsAreLexicographic() {
		// maxMin rises with its first argument even against a large second argument, and falls as
		// the second argument rises.
		assertTrue(CompositionMaker.maxMin(3, 1000) > CompositionMaker.maxMin(2, 0));
		assertTrue(CompositionMaker.maxMin(2, 0) > CompositionMaker.maxMin(2, 1));
		assertTrue(CompositionMaker.minMin(2, 1000) > CompositionMaker.minMin(3, 0));
		assertTrue(CompositionMaker.minMin(2, 0) > CompositionMaker.minMin(2, 1));
		assertTrue(CompositionMaker.maxMinD(3, 10, 10) > CompositionMaker.maxMinD(2, 0, 10));
		assertTrue(CompositionMaker.maxMinD(2, 0, 10) > CompositionMaker.maxMinD(2, 1, 10));
		// maxMax also rises with its first argument, but it rises with its second argument too.
		assertTrue(CompositionMaker.maxMax(3, 0, 10) > CompositionMaker.maxMax(2, 10, 10));
		assertTrue(CompositionMaker.maxMax(2, 1, 10) > CompositionMaker.maxMax(2, 0, 10));
	}

	@Test
	void digitsAreBigEndian() {
		int[] digits = new int[3];
		// 22 = 2·9 + 1·3 + 1, so the base-3 digits are 2, 1, 1 with the most significant first.
		BasisConvertor.getValueFor(22, digits, 3);
		assertArrayEquals(new int[] { 2, 1, 1 }, digits);
	}
}
