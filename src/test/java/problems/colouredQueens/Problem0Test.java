package problems.colouredQueens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Coloured queens solved through Resolution: a 5x5 board has 240 colourings with distinct colours on every row, column
 * and diagonal (counted by brute force), a 4x4 board none.
 */
public class Problem0Test {

	@Test
	public void rowsColumnsAndDiagonalsHoldDistinctColours() throws Exception {
		assertEquals("240", new ResolutionRun(ResolutionRun.all(), "1", "colouredQueens", "5").last("nbFoundSolutions"));
		// Default settings are enough here: only the status line is read, since an unsatisfiable
		// run has no solution to count.
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "colouredQueens", "4").status());
	}
}
