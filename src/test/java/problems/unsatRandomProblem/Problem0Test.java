package problems.unsatRandomProblem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Random problem in extension solved through Resolution: 10 binary constraints of 12 nogoods among 16 tuples leave only the
 * hidden solution (drawn from the seed). The class can also be started on its own.
 */
public class Problem0Test {

	@Test
	public void theHiddenSolutionIsTheOnlyOne() throws Exception {
		ResolutionRun run = new ResolutionRun(ResolutionRun.all(), "1", "unsatRandomProblem", "6", "4", "2", "10", "0", "12", "42", "0", "0", "no", "yes");
		// The hidden solution is redrawn from seed 42, one nextInt(4) per variable, in variable
		// order.
		Random random = new Random(42);
		int[] hidden = new int[6];
		for (int i = 0; i < hidden.length; i++)
			hidden[i] = random.nextInt(4);
		assertEquals("1", run.last("nbFoundSolutions"));
		assertArrayEquals(hidden, run.solution());
		// getMethod sees only public methods, so this throws NoSuchMethodException if main stops
		// being public.
		Problem0.class.getMethod("main", String[].class); // public, as the launcher needs
	}
}
