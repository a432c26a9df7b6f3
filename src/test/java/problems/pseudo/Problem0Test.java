package problems.pseudo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Pseudo-Boolean files minimised through Resolution's own path: each better solution is reported by an "o" line, down to the
 * optimum (-9 for knapsack.opb, reached by two assignments); clash.opb has no solution.
 */
public class Problem0Test {

	@Test
	public void betterSolutionsAreReportedDownToTheOptimum() throws Exception {
		String[] settings = ResolutionRun.all("problem/optim@value=min");
		ResolutionRun run = new ResolutionRun(settings, "1", "pseudo", "src/test/resources/pseudo/knapsack.opb");
		String last = null;
		int nbImprovements = 0;
		// One "o" line per improving solution; last keeps the cost of the final one and
		// nbImprovements counts them.
		for (Matcher matcher = Pattern.compile("(?m)^o (.*)$").matcher(run.output); matcher.find(); nbImprovements++)
			last = matcher.group(1);
		assertEquals("-9", last);
		// More than one "o" line: the optimum must be reached by improving on earlier solutions,
		// not found first.
		assertTrue(nbImprovements > 1);
		String solution = java.util.Arrays.toString(run.solution());
		// Either optimal assignment is accepted, as both reach -9.
		assertTrue(solution.equals("[1, 0, 0, 1, 0, 0, 0, 1]") || solution.equals("[1, 0, 1, 0, 0, 0, 0, 1]"), solution);
		assertEquals("s UNSATISFIABLE", new ResolutionRun(settings, "1", "pseudo", "src/test/resources/pseudo/clash.opb").status());
	}
}
