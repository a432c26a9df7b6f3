package norvetix.tools.graphers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A line written by the symmetry program is read back as cycles over variable ids (vertices were renumbered by colour; cycles over other vertices are dropped).
 */
public class SaucySaverTest {

	/**
	 * Renumbered ids below 3 are variables. (1 2 4) maps to old ids 0, 1, 2 and is kept; (0 3)
	 * maps to old ids 3 and 4, constraint vertices only, so it is dropped.
	 */
	@Test
	public void generatorLineGivesCyclesOfVariables() {
		// 3 variables (old ids 0, 1, 2) and 2 constraint vertices (old ids 3, 4); new id i is old id oldIds[i]
		int[] oldIds = { 3, 0, 1, 4, 2 };
		List<int[]> cycles = SaucySaver.parseGenerator("(1 2 4)(0 3)", oldIds, 3);
		assertEquals(1, cycles.size());
		assertArrayEquals(new int[] { 0, 1, 2 }, cycles.get(0));
		// A line that is not a generator gives null, not an empty list.
		assertNull(SaucySaver.parseGenerator("vertices = 5", oldIds, 3));
	}
}
