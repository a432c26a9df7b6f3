package problems.domino;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Domino solved through Resolution: equal neighbours and the closing link leave only the maximum value everywhere.
 */
public class Problem0Test {

	@Test
	public void onlySolutionIsTheMaximumEverywhere() throws Exception {
		ResolutionRun run = new ResolutionRun(ResolutionRun.all(), "1", "domino", "5", "3");
		assertEquals("1", run.last("nbFoundSolutions"));
		// With 3 values per variable the values run from 0 to 2, so the maximum everywhere is 2.
		assertArrayEquals(new int[] { 2, 2, 2, 2, 2 }, run.solution());
	}
}
