package problems.graphDimacs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * A DIMACS graph (a wheel with a rim of 5 nodes, an edge repeated in the other direction and a distance edge) coloured through
 * Resolution's own path.
 */
public class Problem0Test {

	private static final String WHEEL = "src/test/resources/graphDimacs/wheel.col";

	@Test
	public void wheelNeedsFourColours() throws Exception {
		// The odd rim of 5 nodes needs 3 colours and the hub, adjacent to all of them, a fourth;
		// the repeated edge must not change the count.
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "graphDimacs", WHEEL, "3").status());
		assertEquals("36", new ResolutionRun(ResolutionRun.all(), "1", "graphDimacs", WHEEL, "4").last("nbFoundSolutions"));
	}
}
