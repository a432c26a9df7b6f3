package problems.graphColorability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * problem/alldiff@mode on a random graph colouring (8 nodes, 20 edges, 5 colours, seed 0: binary differences only): mode 1
 * covers the differences with 4 cliques, mode 2 keeps the 7 distinct maximal cliques; the allDifferent constraints added leave the
 * 1200 colourings.
 */
public class AllDifferentInferenceTest {

	@Test
	public void cliquesOfDifferencesAreReported() throws Exception {
		// Indexed by mode: mode 0 adds no cliques, so no nbCliques value is reported and last
		// returns null.
		String[] nbCliques = { null, "4", "7" };
		for (int mode = 0; mode <= 2; mode++) {
			ResolutionRun run = new ResolutionRun(ResolutionRun.all("problem/alldiff@mode=" + mode), "1", "graphColorability", "8", "20", "5", "0");
			assertEquals(nbCliques[mode], run.last("nbCliques"));
			// The added allDifferent constraints must not remove any colouring, whatever the mode.
			assertEquals("1200", run.last("nbFoundSolutions"));
		}
	}
}
