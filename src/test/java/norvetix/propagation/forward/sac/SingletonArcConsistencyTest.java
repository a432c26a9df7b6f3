package norvetix.propagation.forward.sac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;
import problems.XSax.Problem0;

import org.junit.jupiter.api.Test;

/**
 * The singleton arc consistency techniques started through Resolution, on 4-queens (XCSP, one extension constraint):
 * arc consistency removes nothing, whereas singleton arc consistency keeps only the 8 values of the 2 solutions; the
 * weaker or partial techniques remove fewer values but the same solutions are counted, also when the technique is
 * maintained during search.
 */
public class SingletonArcConsistencyTest {

	private static final String QUEENS4 = "src/test/resources/problems/XSax/queens4.xml";

	private static final String PREPRO = "preprocessing/propagationTechnique@class=propagation.forward.sac.";

	private static final String SEARCH = "search/propagationTechnique@class=propagation.forward.sac.";

	/** Counts all the solutions of 4-queens with the given settings. */
	private static ResolutionRun runQueens4(String... settings) throws Exception {
		// Cleared before every XSax run so that no instance file name left by an earlier run is
		// read in place of QUEENS4.
		Problem0.clearInstanceFileNames();
		return new ResolutionRun(ResolutionRun.all(settings), "1", "XSax", QUEENS4);
	}

	@Test
	public void singletonTestsRemoveMoreThanArcConsistencyAndKeepTheSolutions() throws Exception {
		String[][] settings = { { PREPRO + "zov.SingletonArcConsistency3Old" }, { PREPRO + "SingletonArcConsistencyWithDS" },
				{ PREPRO + "SingletonArcConsistencyWithDS", "preprocessing/propagationTechnique@spac=yes" }, { PREPRO + "SingletonArcConsistencySDS" },
				{ PREPRO + "zov.CopyOfSingletonArcConsistency3Single" }, { PREPRO + "Weak1" }, { SEARCH + "zov.SingletonArcConsistency3Old" },
				{ SEARCH + "SingletonArcConsistencyWithDS" }, { SEARCH + "zov.CopyOfSingletonArcConsistency3Single" } };
		// Paired by index with settings. 4-queens has 16 values and its 2 solutions use 8, so full
		// singleton arc consistency in preprocessing removes 16 - 8 = 8. The partial techniques
		// remove 2. The search settings leave preprocessing as in the run without settings, which
		// removes none.
		String[] removed = { "8", "8", "8", "8", "2", "2", "0", "0", "0" };
		for (int i = 0; i < settings.length; i++) {
			ResolutionRun run = runQueens4(settings[i]);
			assertEquals(removed[i], run.last("nbRemovedValues"), settings[i][0]);
			// Whatever was removed, both solutions must still be counted.
			assertEquals("2", run.last("nbFoundSolutions"), settings[i][0]);
		}
		// Without any setting, preprocessing removes nothing from 4-queens.
		assertEquals("0", runQueens4().last("nbRemovedValues"));
		// SDS is maintained during search on 6-queens, which has 4 solutions.
		ResolutionRun maintained = new ResolutionRun(ResolutionRun.all(SEARCH + "SingletonArcConsistencySDS"), "1", "queensPigeons", "6", "1");
		assertEquals("4", maintained.last("nbFoundSolutions"));
		// the singleton tests are subtracted from the assignments that counted them: no more than the 40 of arc consistency
		long assignments = Long.parseLong(maintained.last("nbAssignments"));
		assertTrue(assignments > 0 && assignments <= 40, "" + assignments);
		// Weak2 removes tuples, which supports shared by bits would not see
		String[] shared = { PREPRO + "Weak2", "problem/shareSupportsOfBits@value=yes" };
		assertEquals("s UNKNOWN", new ResolutionRun(shared, "1", "queensPigeons", "6", "1").status());
		// relations shared by constraints are cloned before tuples are removed
		Problem0.clearInstanceFileNames();
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[] { PREPRO + "Weak2" }, "1", "XSax", "src/test/resources/problems/XSax/queens3shared.xml").status());
	}

	@Test
	public void removalAfterAFailedFirstValueOfABranchKeepsTheSolutionsWithOptimalSupports() throws Exception {
		// the supports found by the failed singleton test must be restored before the value is removed
		String[] settings = ResolutionRun.all(SEARCH + "zov.SingletonArcConsistency3Old", "search/propagationTechnique/supportManager@class=propagation.supportManagers.SupportManagerOptimal");
		// 5-queens has 10 solutions; one fewer means a value was removed while stale supports were
		// kept.
		assertEquals("10", new ResolutionRun(settings, "1", "queensPigeons", "5", "1").last("nbFoundSolutions"));
	}
}
