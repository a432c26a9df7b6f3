/*
 * Both generator classes, built with the same arguments, are asked for 6 tuples over 4 values.
 * Each tuple must be a strictly increasing pair below 4, and all 6 must differ, which covers every
 * pair of 4 values. Two coarse generators built with equal arguments must then return identical
 * tuples.
 */
package norvetix.tools.randomLists;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProportionRandomListGeneratorTest {

	@Test
	void distinctSetsOfDistinctValuesAreSelected() {
		for (ProportionRandomListGenerator g : new ProportionRandomListGenerator[] { new FineProportionRandomListGenerator(4, 2, 0),
				new CoarseProportionRandomListGenerator(4, 2, 0) }) {
			int[][] tuples = g.selectTuples(6, 1, false, false); // all the 6 edges of K4
			Set<String> set = new HashSet<String>();
			for (int[] t : tuples) {
				// Requiring t[0] < t[1] rules out both repeated values and the same pair appearing
				// in reverse order.
				assertTrue(0 <= t[0] && t[0] < t[1] && t[1] < 4);
				set.add(t[0] + "," + t[1]);
			}
			assertEquals(6, set.size());
		}
		// the same seed gives the same tuples
		assertArrayEquals(new CoarseProportionRandomListGenerator(20, 3, 7).selectTuples(10, 0, false, false),
				new CoarseProportionRandomListGenerator(20, 3, 7).selectTuples(10, 0, false, false));
	}
}
