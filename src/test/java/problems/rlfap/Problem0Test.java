package problems.rlfap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * A small frequency assignment instance (scen02: 5 links, 3 domains) solved through Resolution's own path, with all its
 * constraints, with those of weight index at most 1, and with its 4 highest frequencies removed (the domain {40, 60} is then
 * emptied while the removals go on).
 */
public class Problem0Test {

	private static final String PATH = "src/test/resources/rlfap";

	@Test
	public void weightLimitAndRemovalsChangeTheSolutions() throws Exception {
		// The last two parameters bound the weight index and the number of highest frequencies
		// removed; -1 leaves each of them off.
		assertEquals("21", new ResolutionRun(ResolutionRun.all(), "1", "rlfap", PATH, "0", "2", "-1", "-1").last("nbFoundSolutions"));
		// Keeping only the constraints of weight index at most 1 relaxes the instance, from 21
		// solutions to 90.
		assertEquals("90", new ResolutionRun(ResolutionRun.all(), "1", "rlfap", PATH, "0", "2", "1", "-1").last("nbFoundSolutions"));
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "rlfap", PATH, "0", "2", "-1", "4").status());
	}
}
