/*
 * Each test runs a whole resolution through ResolutionRun, given configuration edits of the form
 * path@attribute=value plus command-line arguments. It then reads the result back from the status
 * line or from the last value of a named statistic. Most option tests pair a satisfiable queens
 * instance, whose solution count must stay exact, with an unsatisfiable Dubois instance, whose
 * status must stay UNSATISFIABLE. An option that prunes too much or loses solutions therefore
 * fails one of the two checks.
 */
package norvetix.solvers.systematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * The options of the systematic search, each switched on in a copy of the shipped configuration and run as the
 * command line does: all the solutions of the 8-queens problem (92) are counted, and the Dubois instance of size 10
 * is proved unsatisfiable; the statistics show the option at work.
 */
public class SearchOptionsTest {

	/**
	 * The arguments are, in order, the number of instances, the problem package, then that
	 * package's own parameters, as ArgumentsManager reads them.
	 */
	private static final String[] QUEENS = { "1", "queensPigeons", "8", "1" }, DUBOIS = { "1", "dubois", "10" };

	/**
	 * A global entry (leading "//") that asks for far more than 92 solutions, so the search must
	 * enumerate the whole space instead of stopping at the first solution.
	 */
	private static final String ALL = "//nbSearchedSolutions@value=1000000";

	/**
	 * The restart settings shared by several tests: 20 runs, starting from a cutoff of 5 that
	 * grows by a factor of 1.5.
	 */
	private static final String[] RESTARTS = { "search/restarts@nbRuns=20", "search/restarts@cutoff=5", "search/restarts@factor=1.5" };

	/**
	 * Builds a new array with settings first and others after, leaving both inputs unchanged, so
	 * shared constants such as RESTARTS are never modified between tests.
	 */
	private static String[] with(String[] settings, String... others) {
		String[] t = new String[settings.length + others.length];
		System.arraycopy(settings, 0, t, 0, settings.length);
		System.arraycopy(others, 0, t, settings.length, others.length);
		return t;
	}

	@Test
	void restartsFindEachSolutionOnceAndResetWeights() throws Exception {
		ResolutionRun queens = new ResolutionRun(ResolutionRun.all(with(RESTARTS, "search/variableHeuristic@resetPeriod=2")), QUEENS);
		assertEquals("92", queens.last("nbFoundSolutions"));
		// A last run number above zero shows that at least one restart happened before the search
		// ended.
		assertTrue(Integer.parseInt(queens.last("run")) > 0, "restarts made");
		assertTrue(queens.output.contains("reset weights"));
		ResolutionRun dubois = new ResolutionRun(RESTARTS, DUBOIS);
		assertEquals("s UNSATISFIABLE", dubois.status());
		assertTrue(Integer.parseInt(dubois.last("run")) > 0, "restarts made");
	}

	@Test
	void nogoodRecording() throws Exception {
		// Each of the three nogood modes must keep the same counts and must record at least one
		// nogood at a restart.
		for (int mode = 1; mode <= 3; mode++) {
			String[] settings = with(RESTARTS, ALL, "search/nogoodRecording@mode=" + mode);
			// Six queens has 4 solutions; the smaller sizes, here and for Dubois below, keep three
			// runs of each instance short.
			ResolutionRun queens = new ResolutionRun(settings, "1", "queensPigeons", "6", "1");
			assertEquals("4", queens.last("nbFoundSolutions"), "mode " + mode);
			assertTrue(Long.parseLong(queens.last("nbRestartNogoods")) > 0, "nogoods recorded with mode " + mode);
			ResolutionRun dubois = new ResolutionRun(settings, "1", "dubois", "5");
			assertEquals("s UNSATISFIABLE", dubois.status(), "mode " + mode);
			assertTrue(Long.parseLong(dubois.last("nbRestartNogoods")) > 0, "nogoods recorded with mode " + mode);
		}
	}

	@Test
	void stateRecording() throws Exception {
		String[] settings = with(RESTARTS, "search/stateRecording@mode=1");
		ResolutionRun queens = new ResolutionRun(ResolutionRun.all(settings), QUEENS);
		assertEquals("92", queens.last("nbFoundSolutions"));
		// This Dubois run turns on state recording alone, without the restart settings used for
		// queens.
		ResolutionRun dubois = new ResolutionRun(new String[] { "search/stateRecording@mode=1" }, DUBOIS);
		assertEquals("s UNSATISFIABLE", dubois.status());
		assertTrue(Integer.parseInt(dubois.last("mapSize")) > 0, "states recorded");
		assertTrue(Integer.parseInt(dubois.last("nbInferences")) > 0, "nodes pruned");
	}

	@Test
	void lastConflictsAndBacktrackingModes() throws Exception {
		// Baseline node count with the configuration unchanged, against which the variants below
		// are compared.
		long nodes = Long.parseLong(new ResolutionRun(new String[0], DUBOIS).last("nbVisitedNodes"));
		ResolutionRun last = new ResolutionRun(new String[] { "search/variableHeuristic@last=1" }, DUBOIS);
		assertEquals("s UNSATISFIABLE", last.status());
		// Only a difference is required, since the last-conflict heuristic may visit more nodes or
		// fewer.
		assertTrue(Long.parseLong(last.last("nbVisitedNodes")) != nodes, "the last conflict changes the search");
		assertEquals("92", new ResolutionRun(ResolutionRun.all("search/variableHeuristic@last=1"), QUEENS).last("nbFoundSolutions"));
		for (String mode : new String[] { "ibt", "dbt" }) {
			ResolutionRun dubois = new ResolutionRun(new String[] { "search/backtrackingMode@value=" + mode }, DUBOIS);
			assertEquals("s UNSATISFIABLE", dubois.status(), mode);
			// Both backtracking modes must visit strictly fewer nodes than the baseline, which
			// only happens if they jump over some levels.
			assertTrue(Long.parseLong(dubois.last("nbVisitedNodes")) < nodes, "backjumps with " + mode);
			assertEquals("92", new ResolutionRun(new String[] { ALL, "search/backtrackingMode@value=" + mode }, QUEENS).last("nbFoundSolutions"), mode);
		}
	}

	@Test
	void dbtRefusesTheBitsStack() throws Exception {
		// Dependency-directed backtracking combined with elements of type 0 must end with status
		// UNKNOWN. The exception line must appear and no "d NODES" line may be printed.
		ResolutionRun run = new ResolutionRun(new String[] { "search/backtrackingMode@value=dbt", "problem/elements@type=0" }, "1", "queensPigeons", "6", "1");
		assertEquals("s UNKNOWN", run.status());
		assertTrue(run.output.contains("Instance with exception") && !run.output.contains("d NODES"), "refused before the search");
	}

	@Test
	void decomposition() throws Exception {
		// The decomposer solver with the splitter decomposer must find all 92 solutions, prove
		// Dubois unsatisfiable, and report 2 pieces in both cases.
		String[] settings = { "solver@class=solvers.systematic.DecomposerSolver",
				"search/decomposition@class=solvers.systematic.decomposers.SplitterDecomposer" };
		ResolutionRun queens = new ResolutionRun(with(settings, ALL), QUEENS);
		assertEquals("92", queens.last("nbFoundSolutions"));
		assertEquals("2", queens.last("nbPieces"));
		ResolutionRun dubois = new ResolutionRun(settings, DUBOIS);
		assertEquals("s UNSATISFIABLE", dubois.status());
		assertEquals("2", dubois.last("nbPieces"));
	}
}
