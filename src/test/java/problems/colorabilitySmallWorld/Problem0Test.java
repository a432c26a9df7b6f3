package problems.colorabilitySmallWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Small-world colouring solved through Resolution. The counts were obtained by brute force on the graphs that
 * java.util.Random gives for these seeds (node i < nbColors takes a colour up to i).
 */
public class Problem0Test {

	@Test
	public void graphOfEachInstanceComesFromItsOwnSeed() throws Exception {
		// instance 1 of seed 7 is the instance of seed 8: 83 colourings (52 for seed 7)
		assertEquals("83", new ResolutionRun(ResolutionRun.all(), "2", "colorabilitySmallWorld", "10", "2", "4", "0.3", "7").last("nbFoundSolutions"));
		// a triangle, with more colours than nodes: only 0 1 2
		assertEquals("1", new ResolutionRun(ResolutionRun.all(), "1", "colorabilitySmallWorld", "3", "1", "5", "0", "0").last("nbFoundSolutions"));
	}

	@Test
	public void moreRandomEdgesThanPairsAreRefused() throws Exception {
		// 10 nodes with 5 edges each would need 50 distinct random edges among 45 pairs
		InputStream stdin = System.in;
		// An empty standard input, so that any read made after the refusal ends at once instead of
		// blocking the test.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			// A preemptive timeout: a run stuck drawing edges that cannot all be distinct, or
			// waiting for input, fails after 10 seconds instead of hanging the build.
			ResolutionRun run = assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> new ResolutionRun(ResolutionRun.all(), "1", "colorabilitySmallWorld", "10", "5", "3", "0.3", "7"));
			assertTrue(run.output.contains("Value 5 refused for parameter nbEdges"));
		} finally {
			// Restored even when an assertion fails, as System.in is shared by every test of the
			// JVM.
			System.setIn(stdin);
		}
	}
}
