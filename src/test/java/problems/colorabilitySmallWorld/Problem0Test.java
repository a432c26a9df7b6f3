package problems.colorabilitySmallWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
