package problems.implicitRandomProblem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Implicit random problem solved through Resolution: with a tightness of 250/256 the hidden solution (drawn from the seed)
 * is the only one left.
 */
public class Problem0Test {

	@Test
	public void theHiddenSolutionIsKept() throws Exception {
		ResolutionRun run = new ResolutionRun(ResolutionRun.all(), "1", "implicitRandomProblem", "6", "4", "8", "2", "250", "0", "42", "0", "no", "yes", "MD5");
		// The expected solution is redrawn from seed 42, one nextInt(4) per variable in order; a
		// change in the order of the draws breaks this comparison.
		Random random = new Random(42);
		int[] hidden = new int[6];
		for (int i = 0; i < hidden.length; i++)
			hidden[i] = random.nextInt(4);
		assertEquals("1", run.last("nbFoundSolutions"));
		assertArrayEquals(hidden, run.solution());
	}
}
