package problems.queensAbstraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * One abstraction level: the solver of the abstract problem (Problem1, queens on distinct columns) hands each of its solutions to
 * Manager0, which gives its values to the concrete queens (Problem0) and runs the concrete solver. The 6-queens problem keeps its 4
 * solutions (out of 720 abstract ones) and the 3-queens problem stays unsatisfiable; so does the 2-queens problem, whose
 * concretized 2-valued domains (binary elements) are left with one value each.
 */
public class AbstractionTest {

	@Test
	public void abstractSolutionsAreConcretized() throws Exception {
		// One abstraction level: Problem1 is searched, and each of its solutions is handed to
		// Manager0 to be tried on the concrete queens.
		ResolutionRun run = new ResolutionRun(new String[] { "//nbAbstractionLevels@value=1" }, "1", "queensAbstraction", "6", "1");
		assertEquals("s SATISFIABLE", run.status());
		int[] v = run.solution();
		for (int i = 0; i < v.length; i++)
			for (int j = i + 1; j < v.length; j++)
				assertTrue(v[i] != v[j] && Math.abs(v[i] - v[j]) != j - i);
		run = new ResolutionRun(ResolutionRun.all("//nbAbstractionLevels@value=1"), "1", "queensAbstraction", "6", "1");
		// With all solutions the concrete count stops at 4 and never reaches 5, while the abstract
		// count goes on to 720 = 6!.
		assertTrue(run.output.contains("nbFoundSolutions=4 ") && !run.output.contains("nbFoundSolutions=5 "));
		assertEquals("720", run.last("nbFoundSolutions"));
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[] { "//nbAbstractionLevels@value=1" }, "1", "queensAbstraction", "3", "1").status());
		run = new ResolutionRun(new String[] { "//nbAbstractionLevels@value=1" }, "1", "queensAbstraction", "2", "1");
		assertEquals("s UNSATISFIABLE", run.status());
		// The 2-queens case must end with unsatisfiability proven, not through an exception or an
		// unknown status.
		assertTrue(!run.output.contains("exception") && !run.output.contains("s UNKNOWN"));
	}
}
