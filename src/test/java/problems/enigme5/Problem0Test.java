package problems.enigme5;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Enigme5 solved through Resolution (with STR tables, as 1..1000 domains are large): 360 has 22 products of four
 * distinct numbers (3*4*5*6 included), which use only 18 numbers, too few for 64 different cells.
 */
public class Problem0Test {

	@Test
	public void allDecompositionsAreFoundWithLargeLimits() throws Exception {
		// Extension type 5 selects the STR tables the 1..1000 domains need; size reports the 22
		// products before the run proves unsatisfiability.
		ResolutionRun run = new ResolutionRun(new String[] { "problem/extension@type=5" }, "1", "enigme5", "1000", "360");
		assertEquals("22", run.last("size"));
		assertEquals("s UNSATISFIABLE", run.status());
	}
}
