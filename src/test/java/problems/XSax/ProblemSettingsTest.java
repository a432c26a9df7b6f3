package problems.XSax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * The settings of the problem that change its representation, not its solutions: completeBinaryGraph (3 empty conflict tables
 * added to mix.xml), shareSupportsOfBits, convertBinaryConstraintsInExtension (the binary constraint in intension of mix.xml
 * becomes a table), the extension types (tables of arity 3 and 4 in tables.xml) and the elements types (the default ones,
 * extension type 0 and elements type 2, are those of the other tests), mergeConstraints (constraints in extension over the same variables).
 */
public class ProblemSettingsTest {

	private static final String MIX = "src/test/resources/problems/XSax/mix.xml", TABLES = "src/test/resources/problems/XSax/tables.xml";

	private static ResolutionRun run(String setting, String file) throws Exception {
		// Cleared before the run and again in finally, so a failed run leaves no file names for
		// the next one.
		Problem0.clearInstanceFileNames();
		try {
			// A setting has the form path@attribute=value. The run is asked for all solutions so
			// that nbFoundSolutions can be compared.
			return new ResolutionRun(ResolutionRun.all(setting), "1", "XSax", file);
		} finally {
			Problem0.clearInstanceFileNames();
		}
	}

	@Test
	public void settingsLeaveSolutionsUnchanged() throws Exception {
		ResolutionRun run = run("problem/completeBinaryGraph@value=yes", MIX);
		// mix.xml gets 3 empty conflict tables to complete the graph, with no solution lost.
		assertEquals("3", run.last("nbAddedConstraints"));
		assertEquals("15", run.last("nbFoundSolutions"));
		run = run("problem/convertBinaryConstraintsInExtension@value=yes", MIX);
		assertEquals("1", run.last("nbConvertedConstraints"));
		assertEquals("15", run.last("nbFoundSolutions"));
		assertEquals("15", run("problem/shareSupportsOfBits@value=yes", MIX).last("nbFoundSolutions"));
		// Every extension type must give the 87 solutions of tables.xml; the message names the
		// type that failed.
		for (String type : new String[] { "1", "11", "4", "5", "55", "555", "22", "2" })
			assertEquals("87", run("problem/extension@type=" + type, TABLES).last("nbFoundSolutions"), "extension type " + type);
		for (String type : new String[] { "0", "1" })
			assertEquals("87", run("problem/elements@type=" + type, TABLES).last("nbFoundSolutions"), "elements type " + type);
	}

	/**
	 * merge.xml: C0 (a bc, supports) and C1 (bc a, conflicts) merge, C3 (a a c, supports) and C4 (a c a, conflicts) merge,
	 * C2 (ab c) stays alone; 9 solutions (brute force).
	 */
	@Test
	public void mergedConstraintsKeepTheSolutions() throws Exception {
		String merge = "src/test/resources/problems/XSax/merge.xml";
		ResolutionRun run = run("problem/mergeConstraints@value=no", merge);
		assertEquals("5", run.last("nbConstraints"));
		assertEquals("9", run.last("nbFoundSolutions"));
		// Two pairs merge into one constraint each: 5 - 2 = 3 constraints, still 9 solutions.
		run = run("problem/mergeConstraints@value=yes", merge);
		assertEquals("3", run.last("nbConstraints"));
		assertEquals("9", run.last("nbFoundSolutions"));
	}
}
