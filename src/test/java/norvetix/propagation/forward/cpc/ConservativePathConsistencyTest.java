package norvetix.propagation.forward.cpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;
import norvetix.problem.cliques.PathManager;
import problems.XSax.Problem0;
import problems.XSax.XSaxLoader;

import org.junit.jupiter.api.Test;

/**
 * Conservative path consistency started through Resolution: on 4-queens (one constraint per pair of variables), the
 * tuples that cannot be extended to a third variable are removed, and arc consistency then removes 8 values (none
 * without the tuple removals); the 2 solutions remain. SDC3 needs one binary constraint per pair of variables.
 */
public class ConservativePathConsistencyTest {

	private static final String QUEENS4 = "src/test/resources/problems/XSax/queens4.xml";

	@Test
	public void tupleRemovalsLeadToValueRemovals() throws Exception {
		for (String technique : new String[] { "ConservativePathConsistency", "SDC3" }) {
			String[] settings = ResolutionRun.all("preprocessing/propagationTechnique@class=propagation.forward.cpc." + technique);
			// Cleared before each XSax run.
			Problem0.clearInstanceFileNames();
			ResolutionRun run = new ResolutionRun(settings, "1", "XSax", QUEENS4);
			assertEquals("8", run.last("nbRemovedValues"), technique);
			assertEquals("2", run.last("nbFoundSolutions"), technique);
			// On 6 queens the tuple removals must keep all 4 solutions.
			assertEquals("4", new ResolutionRun(settings, "1", "queensPigeons", "6", "1").last("nbFoundSolutions"), technique);
		}
		String sdc3 = "preprocessing/propagationTechnique@class=propagation.forward.cpc.SDC3";
		Problem0.clearInstanceFileNames();
		// mix.xml holds a ternary constraint, so SDC3 cannot run on it and the run ends UNKNOWN.
		assertEquals("s UNKNOWN", new ResolutionRun(new String[] { sdc3 }, "1", "XSax", "src/test/resources/problems/XSax/mix.xml").status());
	}

	@Test
	public void pathesAreDisplayedBesideANonbinaryConstraint() {
		// the allDifferent constraint of mix.xml is ternary: it has no pathes
		PathManager pathManager = XSaxLoader.load("configurations/default.xml", "src/test/resources/problems/XSax/mix.xml").getCliqueManager();
		// Only checks that both displays complete beside the ternary constraint.
		pathManager.displayAllPathes();
		pathManager.displayPathes();
	}

	@Test
	public void sdc3AcceptsTwoVariablesSharingOneConstraint() throws Exception {
		String[] settings = ResolutionRun.all("preprocessing/propagationTechnique@class=propagation.forward.cpc.SDC3");
		// two nodes joined by an edge, two colours: one constraint for the single pair of variables
		assertEquals("2", new ResolutionRun(settings, "1", "graphColorability", "2", "1", "2", "7").last("nbFoundSolutions"));
	}
}
