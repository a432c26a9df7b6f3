package problems.crossword;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Grid's main displays the grid whose file is given on the command line: cell ids (-1 for a spot), then the locations.
 */
public class GridTest {

	@Test
	public void mainDisplaysTheGivenGrid() {
		PrintStream standardOutput = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// An autoflushing PrintStream, so everything main prints is already in bytes when the
		// assertion reads it.
		System.setOut(new PrintStream(bytes, true));
		try {
			Grid.main(new String[] { "src/test/resources/crossword/frame" });
		} finally {
			// Standard output is restored before the assertion, so a failure message is still
			// printed where it should be.
			System.setOut(standardOutput);
		}
		// Each printed line ends with the platform separator, so the expected text is built with
		// it rather than with a bare newline.
		String n = System.lineSeparator();
		assertEquals("0 1 2 3 " + n + "4 -1 5 -1 " + n + "6 7 8 9 " + n + "hor=true row=0 column=0 length=4" + n + "hor=true row=2 column=0 length=4" + n
				+ "hor=false row=0 column=0 length=3" + n + "hor=false row=0 column=2 length=3" + n, bytes.toString());
	}

	@Test
	public void intersectionOffsetsFollowTheOrderOfTheLocations() {
		// in a 3x3 grid, row 2 (location 2) and column 1 (location 4) cross at letter 1 of the row and letter 2 of the column
		Grid grid = new Grid("vg-3-3");
		// The offsets come back in argument order: first the letter index in the first location,
		// then in the second; swapping the locations swaps them.
		assertArrayEquals(new int[] { 1, 2 }, grid.getIntersectionOffsets(grid.getLocation(2), grid.getLocation(4)));
		assertArrayEquals(new int[] { 2, 1 }, grid.getIntersectionOffsets(grid.getLocation(4), grid.getLocation(2)));
	}
}
