package problems.XMLProblem1_0;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * XCSP 1.0 files (constraints naming a relation or a predicate) solved through Resolution's own path.
 */
public class Problem0Test {

	@Test
	public void constraintsOfRelationsAndPredicatesAreBuilt() throws Exception {
		// (X, W) among 5 supports, Y < X: 9 solutions
		assertEquals("9", new ResolutionRun(ResolutionRun.all(), "1", "XMLProblem1_0", "yes", "src/test/resources/problems/XMLProblem1_0/mix1_0.xml", "no")
				.last("nbFoundSolutions"));
		assertEquals("s UNSATISFIABLE",
				new ResolutionRun(new String[0], "1", "XMLProblem1_0", "yes", "src/test/resources/problems/XMLProblem1_0/unsat1_0.xml", "no").status());
	}
}
