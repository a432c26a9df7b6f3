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
				// Queens on rows i < j share a diagonal exactly when the gap between their columns
				// equals the gap between their rows.
				assertNotEquals(j - i, Math.abs(q[i] - q[j]));
			}
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "queensPigeons", "3", "1").status());
	}

	@Test
	public void allSolutionsAreCounted() throws Exception {
		assertEquals("4", new ResolutionRun(ResolutionRun.all(), "1", "queensPigeons", "6", "1").last("nbFoundSolutions"));
	}

	@Test
	public void knightsOnTooFewSquaresHaveNoSolution() throws Exception {
		// formulation 2: two instances (boards 4 and 5) of 3 knights on 2 squares, without queens
		ResolutionRun run = new ResolutionRun(new String[0], "2", "queensPigeons", "4", "2", "3");
		// Three variables, the knights only: formulation 2 declares no queens.
		assertEquals("3", run.last("nbVariables"));
		// Both boards, 4 and 5, end unsatisfiable, as 3 knights cannot fit on 2 squares.
		assertEquals("2", run.last("unsat"));
		// formulation 4: queens, knights and links
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "queensPigeons", "4", "4", "3").status());
	}
}
