package problems.crossword;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * A ring of four 4-letter words filled from a small dictionary through Resolution's own path, with two equal words forbidden.
 * The row and the column that cross at the first letter of the one and the last letter of the other are compared letter by
 * letter at the same index: both formulations count the same 66 fillings (172 when equal words are allowed).
 */
public class Problem0Test {

	@Test
	public void bothFormulationsForbidTheSameEqualWords() throws Exception {
		// Both runs get the same dictionary, grid and third parameter, so any difference in the
		// count comes from the formulation alone.
		String[] parameters = { "src/test/resources/crossword/dict/words", "src/test/resources/crossword/ring", "yes" };
		assertEquals("66", new ResolutionRun(ResolutionRun.all(), "1", "crossword", "1", parameters[0], parameters[1], parameters[2]).last("nbFoundSolutions"));
		assertEquals("66", new ResolutionRun(ResolutionRun.all(), "1", "crossword", "2", parameters[0], parameters[1], parameters[2]).last("nbFoundSolutions"));
	}
}
