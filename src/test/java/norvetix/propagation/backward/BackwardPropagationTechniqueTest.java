package norvetix.propagation.backward;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * The backward techniques started through Resolution (search, with a propagation set other than PropagationSetOfArcs):
 * they check the constraints instead of filtering domains, and find the same solutions as arc consistency.
 */
public class BackwardPropagationTechniqueTest {

	@Test
	public void checkingConstraintsFindsTheSameSolutions() throws Exception {
		for (String technique : new String[] { "Backtracking0", "Backtracking2", "GenerateAndTest", "Greedy" }) {
			// Each technique runs with NewPropagationSet and must give the same answers as arc
			// consistency.
			String[] settings = { "search/propagationTechnique@class=propagation.backward." + technique,
					"search/propagationTechnique/propagationSet@class=propagation.propagationSets.NewPropagationSet" };
			// The expected counts are 4 solutions for size 6 and none for size 3.
			assertEquals("4", new ResolutionRun(ResolutionRun.all(settings), "1", "queensPigeons", "6", "1").last("nbFoundSolutions"), technique);
			assertEquals("s UNSATISFIABLE", new ResolutionRun(settings, "1", "queensPigeons", "3", "1").status(), technique);
		}
		String[] arcs = { "search/propagationTechnique@class=propagation.backward.Backtracking0" };
		// Backtracking0 without the propagation set setting is expected to end UNKNOWN.
		assertEquals("s UNKNOWN", new ResolutionRun(arcs, "1", "queensPigeons", "6", "1").status());
	}
}
