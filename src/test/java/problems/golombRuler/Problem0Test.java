package problems.golombRuler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Golomb rulers solved through Resolution: minimising the last tick, the solver improves on its first ruler (12) down
 * to the optimal one of 5 ticks, of length 11; 110 rulers of 4 ticks fit in length 10 (counted by brute force).
 */
public class Problem0Test {

	@Test
	public void minimisationReachesTheOptimalRuler() throws Exception {
		ResolutionRun run = new ResolutionRun(new String[] { "problem/optim@value=min" }, "1", "golombRuler", "20", "5", "4");
		// Two solutions found: the first ruler, of length 12, then the optimal one of length 11,
		// after which no shorter ruler exists.
		assertEquals("2", run.last("nbFoundSolutions"));
		assertArrayEquals(new int[] { 0, 1, 4, 9, 11 }, run.solution());
		assertEquals("110", new ResolutionRun(ResolutionRun.all(), "1", "golombRuler", "10", "4", "3").last("nbFoundSolutions"));
	}
}
