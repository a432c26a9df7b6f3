package problems.graphColorability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Graph colouring solved through Resolution: 6 distinct edges drawn among 4 nodes form the complete graph K4.
 */
public class Problem0Test {

	@Test
	public void sixEdgesOnFourNodesFormK4() throws Exception {
		// K4 with 4 colours gives 4! = 24 colourings; with 3 colours four mutually adjacent nodes
		// cannot be coloured.
		assertEquals("24", new ResolutionRun(ResolutionRun.all(), "1", "graphColorability", "4", "6", "4", "0").last("nbFoundSolutions"));
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "graphColorability", "4", "6", "3", "0").status());
	}
}
