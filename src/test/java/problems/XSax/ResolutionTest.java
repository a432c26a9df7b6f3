package problems.XSax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XCSP 2.1 files (constraints in extension, in intension and allDifferent) read by SAX and solved through Resolution's
 * own path; with saveProblemDescription set, the saved file reads back to the same solutions.
 */
public class ResolutionTest {

	/** 15 solutions. */
	public static final String MIX = "src/test/resources/problems/XSax/mix.xml";

	/** Unsatisfiable (four variables, three values, allDifferent). */
	public static final String UNSAT = "src/test/resources/problems/XSax/unsat.xml";

	/**
	 * True if the values of X, Y, Z, W, each minus the given shift, satisfy mix.xml.
	 */
	public static boolean satisfiesMix(int[] values, int shift) {
		// Values are in the order X, Y, Z, W; the shift undoes the +1 of rewritten files.
		int x = values[0] - shift, y = values[1] - shift, z = values[2] - shift, w = values[3] - shift;
		// r0 lists the allowed (X, W) pairs; r1 lists the forbidden (Y, Z) pairs, hence !r1 below.
		boolean r0 = x == 0 && w == 1 || x == 1 && w == 3 || x == 2 && w == 5 || x == 3 && (w == 5 || w == 1);
		boolean r1 = y == 0 && z == 1 || y == 1 && z == 0 || y == 2 && z == 3;
		return values.length == 4 && r0 && !r1 && z + x > 2 && x != y && x != z && y != z && 0 <= y && y <= 3;
	}

	@Test
	public void filesAreSolvedAndTheSavedFileReadsBack(@TempDir Path directory) throws Exception {
		Problem0.clearInstanceFileNames();
		ResolutionRun run = new ResolutionRun(new String[0], "1", "XSax", MIX);
		assertEquals("s SATISFIABLE", run.status());
		assertTrue(satisfiesMix(run.solution(), 0));
		Problem0.clearInstanceFileNames();
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "XSax", UNSAT).status());

		// saved (predicate form) in the working directory, under the name of the instance followed by .xml
		Path copy = directory.resolve("xsaxSaved.xml");
		Files.copy(Paths.get(MIX), copy);
		// Saved in the working directory, not the temporary one, so it is deleted in finally.
		File saved = new File("xsaxSaved.xml.xml");
		try {
			Problem0.clearInstanceFileNames();
			String[] settings = ResolutionRun.all("//saveProblemDescription@value=yes", "//saveProblemDescription@intention=yes");
			assertEquals("15", new ResolutionRun(settings, "1", "XSax", copy.toString()).last("nbFoundSolutions"));
			Problem0.clearInstanceFileNames();
			// Reading back the saved file must give the same 15 solutions.
			assertEquals("15", new ResolutionRun(ResolutionRun.all(), "1", "XSax", saved.getPath()).last("nbFoundSolutions"));
		} finally {
			saved.delete();
			Problem0.clearInstanceFileNames();
		}
	}
}
