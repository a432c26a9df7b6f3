package problems.queensPigeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * The queens formulation solved through Resolution's own path: configuration, problem built by reflection, solver,
 * result lines.
 */
public class Problem0Test {

	@Test
	public void eightQueensGiveARealSolutionAndThreeQueensNone() throws Exception {
		ResolutionRun run = new ResolutionRun(new String[0], "1", "queensPigeons", "8", "1");
		assertEquals("s SATISFIABLE", run.status());
		int[] q = run.solution();
		assertEquals(8, q.length);
		for (int i = 0; i < q.length; i++)
			for (int j = i + 1; j < q.length; j++) {
				assertNotEquals(q[i], q[j]);
				assertNotEquals(j - i, Math.abs(q[i] - q[j]));
			}
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "queensPigeons", "3", "1").status());
	}

	@Test
	public void allSolutionsAreCounted() throws Exception {
		assertEquals("4", new ResolutionRun(ResolutionRun.all(), "1", "queensPigeons", "6", "1").last("nbFoundSolutions"));
	}
}
