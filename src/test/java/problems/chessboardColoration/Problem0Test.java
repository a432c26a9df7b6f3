package problems.chessboardColoration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Chessboard coloration solved through Resolution: 156 of the 512 two-colourings of a 3x3 board have no rectangle with
 * four corners of one colour (counted by brute force).
 */
public class Problem0Test {

	@Test
	public void rectanglesWithFourCornersOfOneColourAreForbidden() throws Exception {
		// With ResolutionRun.all() the run goes on past the first solution, so the last
		// nbFoundSolutions reported is compared to the brute-force total.
		assertEquals("156", new ResolutionRun(ResolutionRun.all(), "1", "chessboardColoration", "3", "3", "2").last("nbFoundSolutions"));
	}
}
