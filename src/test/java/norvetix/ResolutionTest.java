/*
 * Runs whole resolutions through ResolutionRun and reads its captured output, status line, last
 * reported values and the results file. Each run takes option overrides as path@attribute=value
 * strings, then the number of instances, the problem name and its parameters.
 */
package norvetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Runs of several instances, retry, timeout, display and the saved results.
 */
public class ResolutionTest {

	@Test
	public void severalInstancesAreSolvedInTurnWithGlobalStatistics() throws Exception {
		ResolutionRun run = new ResolutionRun(new String[0], "3", "queensPigeons", "6", "1");
		// Three instances are asked from size 6, so names with sizes 6, 7 and 8 are expected, each
		// ending in -0.
		for (int size = 6; size <= 8; size++)
			assertTrue(run.output.contains("name=queensPigeons-" + size + "-0"));
		assertTrue(run.output.contains("sat=3 unsat=0 unknown=0 expired=0 crashed=0 all=3"));
		// hanoi without the binary formulation throws: each instance is counted as crashed
		assertTrue(new ResolutionRun(new String[0], "2", "hanoi", "3", "no").output.contains("crashed=2 all=2"));
	}

	@Test
	public void theTimeoutStopsTheSearchWithoutAnswer() throws Exception {
		ResolutionRun run = new ResolutionRun(new String[] { "//timeout@value=1" }, "1", "dubois", "30");
		assertEquals("s UNKNOWN", run.status());
		double cpuTime = Double.parseDouble(run.last("totalCpuTime"));
		// A one-second limit is accepted between 0.9 and 1.5 seconds of CPU time, leaving room for
		// the work done around the search.
		assertTrue(cpuTime >= 0.9 && cpuTime < 1.5, "" + cpuTime);
	}

	@Test
	public void aSecondAttemptFollowsAFailingFirstOne() throws Exception {
		ResolutionRun run = new ResolutionRun(new String[] { "//retry@value=yes", "//competition@value=yes",
				"search/valueHeuristic@class=heuristics.values.statc.Missing" }, "1", "queensPigeons", "6", "1");
		// With this value heuristic the first attempt is expected to fail; the retry option lets a
		// second attempt run and reach a solution.
		assertTrue(run.output.contains("Tentative number 1"));
		assertEquals("s SATISFIABLE", run.status());
	}

	@Test
	public void bothDisplayModesPrintTheProblem() throws Exception {
		String summary = new ResolutionRun(new String[] { "//displayMode@value=1" }, "1", "queensPigeons", "4", "1").output;
		// Mode 1 prints the variables without the constraints they are involved in; mode 2 adds
		// them.
		assertTrue(summary.contains("Variable Q3") && !summary.contains("involved in"));
		String exhaustive = new ResolutionRun(new String[] { "//displayMode@value=2" }, "1", "queensPigeons", "4", "1").output;
		assertTrue(exhaustive.contains("Variable Q3") && exhaustive.contains("involved in"));
	}

	@Test
	public void theResultsDocumentHoldsOneEntryPerInstance() throws Exception {
		ResolutionRun run = new ResolutionRun(new String[] { "//saveXMLOutputs@value=yes" }, "2", "queensPigeons", "4", "1");
		String name = run.configuration.getName();
		// The file name drops the last four characters of the configuration name, so default.xml
		// would give queensPigeons_default.xml.
		File results = new File("results", "queensPigeons_" + name.substring(0, name.length() - 4) + ".xml");
		String document = Files.readString(results.toPath());
		results.delete();
		// The limit -1 keeps trailing empty pieces, so the piece count minus one is the number of
		// resolution entries even when the text ends with one.
		assertEquals(2, document.split("<resolution>", -1).length - 1);
	}
}
