package problems.XSax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * problem/symmetry@mode 1 to 4 (the symmetry program "saucy" must be on the PATH): symmetric.xml has 16 solutions and one
 * generator, (V1 V3)(V2 V4), whose first moved variable V1 is not the first one of its colour in the graph (V2, of domain D1 as
 * V0). Ordering on V1 and V3 (modes 1 and 3) keeps 10 solutions and the lexicographic constraint (modes 2 and 4) one per pair of
 * symmetric solutions (8). On queens4.xml, mode 3 merges V0 <= V3 into the constraint on (V0, V3): 1 of the 2 solutions is left.
 */
public class SymmetryTest {

	private static final String SYMMETRIC = "src/test/resources/problems/XSax/symmetric.xml";

	private static ResolutionRun run(int mode, String file) throws Exception {
		// Cleared before the run and in finally, so instance file names do not leak between modes.
		Problem0.clearInstanceFileNames();
		try {
			return new ResolutionRun(ResolutionRun.all("problem/symmetry@mode=" + mode), "1", "XSax", file);
		} finally {
			Problem0.clearInstanceFileNames();
		}
	}

	@Test
	public void generatorsBreakSymmetriesAndKeepSolutions() throws Exception {
		// Indexed by mode: mode 0 breaks no symmetry and keeps all 16 solutions.
		int[] expected = { 16, 10, 8, 10, 8 };
		for (int mode = 0; mode <= 4; mode++) {
			ResolutionRun run = run(mode, SYMMETRIC);
			assertEquals("s SATISFIABLE", run.status());
			assertEquals("" + expected[mode], run.last("nbFoundSolutions"), "mode " + mode);
			// Mode 0 computes no generator, so no nbGenerators line is printed.
			assertEquals(mode == 0 ? null : "1", run.last("nbGenerators"));
			int[] v = run.solution();
			// Whatever the mode, the solution found keeps these inequalities between variables.
			assertTrue(v[2] != v[4] && v[1] != v[2] && v[3] != v[4]);
		}
		ResolutionRun run = run(3, "src/test/resources/problems/XSax/queens4.xml");
		assertEquals("1", run.last("nbFusions"));
		assertEquals("1", run.last("nbFoundSolutions"));
	}
}
