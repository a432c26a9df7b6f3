package problems.hanoi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Hanoi towers solved through Resolution: the 6 intermediate states of the optimal 3-disc plan (digits in base 3, the
 * largest disc first, a digit naming the tower of a disc) are the only solution.
 */
public class Problem0Test {

	@Test
	public void threeDiscsHaveOnlyTheOptimalPlan() throws Exception {
		ResolutionRun run = new ResolutionRun(ResolutionRun.all(), "1", "hanoi", "3", "yes");
		// Each state reads in base 3 with the largest disc first: 002 is 0*9 + 0*3 + 2 = 2, and
		// 211 is 2*9 + 1*3 + 1 = 22.
		assertEquals("1", run.last("nbFoundSolutions"));
		// 002, 012, 011, 211, 210, 220
		assertArrayEquals(new int[] { 2, 5, 4, 22, 21, 24 }, run.solution());
	}
}
