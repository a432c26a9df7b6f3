package norvetix.propagation.forward.maxCSP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Max-CSP through Resolution's own path: the complete graph K6 coloured with 3 colours violates at least 3 of its 15
 * disequalities (two nodes per colour); MRDAC2 improves its bound ("o" lines) down to 3 and proves it optimal.
 */
public class MRDAC2Test {

	@Test
	public void overConstrainedColouringIsSolvedToItsMinimumCost() throws Exception {
		String technique = "propagation.forward.maxCSP.MRDAC2";
		ResolutionRun run = new ResolutionRun(new String[] { "//nbSearchedSolutions@value=-1", "//competition@value=yes",
				"preprocessing/propagationTechnique@class=" + technique, "search/propagationTechnique@class=" + technique },
				"1", "graphColorability", "6", "15", "3", "0");
		assertTrue(run.output.contains("\ns OPTIMUM FOUND\n"), run.output);
		// Bounds are printed as they improve, so only the last "o" line is the proven optimum; the
		// result is null if no "o" line was printed.
		assertEquals("o 3", run.output.lines().filter(line -> line.startsWith("o ")).reduce((first, second) -> second).orElse(null));
		int[] colours = run.solution();
		// In K6 every pair of nodes is an edge, so each pair sharing a colour is one violated
		// disequality: two nodes per colour gives 3 such pairs.
		int nbViolated = 0;
		for (int i = 0; i < colours.length; i++)
			for (int j = i + 1; j < colours.length; j++)
				if (colours[i] == colours[j])
					nbViolated++;
		assertEquals(3, nbViolated);
	}
}
