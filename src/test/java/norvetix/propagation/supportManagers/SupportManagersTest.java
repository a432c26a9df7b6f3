package norvetix.propagation.supportManagers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;
import problems.XSax.Problem0;

import org.junit.jupiter.api.Test;

/**
 * Arc consistency with each support manager and unit algorithm, with each variant of ArcConsistency (residues and
 * inferred backtracks) and with bound consistency, started through Resolution: all the solutions of 6-queens are
 * counted, and 3-queens is proved unsatisfiable after preprocessing has removed the values without support. With
 * assertions enabled, a support unit accepting a lost support makes the control of arc consistency fail. The supports
 * of a global constraint (allDifferent) are not found in the order of tuples: none may be skipped.
 */
public class SupportManagersTest {

	private static final String PT = "propagationTechnique";

	@Test
	public void everySupportManagerAndVariantFiltersAsArcConsistency() throws Exception {
		String optimal = PT + "/supportManager@class=propagation.supportManagers.SupportManagerOptimal";
		// One configuration per row. Each row is run twice below: once counting all solutions of
		// 6-queens, once proving 3-queens unsatisfiable.
		String[][] settings = { { "search/" + PT + "@variant=1" }, { "search/" + PT + "@variant=2" },
				{ "preprocessing/" + optimal, "search/" + optimal }, { "search/" + optimal, "search/" + PT + "/supportManager@variant=2002" },
				{ "search/" + optimal, "search/" + PT + "/supportManager@variant=2003" },
				{ "preprocessing/" + optimal, "preprocessing/" + PT + "/supportManager@variant=Exp" },
				{ "search/" + PT + "@boundConsistency=yes" }, { "search/" + optimal, "search/" + PT + "@boundConsistency=yes" } };
		for (String[] setting : settings) {
			assertEquals("4", new ResolutionRun(ResolutionRun.all(setting), "1", "queensPigeons", "6", "1").last("nbFoundSolutions"), String.join(" ", setting));
			// Without ResolutionRun.all, as only the status and the removals of preprocessing are
			// checked.
			ResolutionRun run = new ResolutionRun(setting, "1", "queensPigeons", "3", "1");
			assertEquals("s UNSATISFIABLE", run.status());
			// Preprocessing removes 5 of the 9 values of 3-queens; any other count means the
			// filtering differs from arc consistency.
			assertEquals("5", run.last("nbRemovedValues"));
		}
		// Cleared before the XSax run so that no instance file name from an earlier run is read.
		Problem0.clearInstanceFileNames();
		String[] bounds = { "search/" + optimal, "search/" + PT + "@boundConsistency=yes" };
		// 3 solutions are expected: a support of allDifferent skipped because it comes out of
		// tuple order would lose one.
		assertEquals("3", new ResolutionRun(ResolutionRun.all(bounds), "1", "XSax", "src/test/resources/problems/XSax/alldiff3.xml").last("nbFoundSolutions"));
		// units that cannot restore their supports are refused by search
		String[] exp = { "search/" + optimal, "search/" + PT + "/supportManager@variant=Exp" };
		// The Exp variant is accepted in preprocessing by a row above, but in search it must end
		// the run with no answer.
		assertEquals("s UNKNOWN", new ResolutionRun(ResolutionRun.all(exp), "1", "queensPigeons", "6", "1").status());
	}
}
