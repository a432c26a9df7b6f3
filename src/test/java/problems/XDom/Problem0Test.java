/*
 * Runs the XDom problem through ResolutionRun twice: first on mix.xml alone, checking a
 * satisfiable status and a solution that satisfies mix with no shift. Then it runs on a temporary
 * directory holding a plain copy of mix and a bzip2-compressed copy of the unsat file, and the
 * summary must count one satisfiable and one unsatisfiable instance.
 * Problem0.clearInstanceFileNames is called around each run, so recorded names do not carry over.
 */
package problems.XDom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import problems.XSax.ResolutionTest;

/**
 * XCSP 2.1 files read by DOM and solved through Resolution's own path: a file, and a directory whose two files (one
 * compressed with bzip2) are both solved.
 */
public class Problem0Test {

	@Test
	public void aFileAndADirectoryWithACompressedFileAreSolved(@TempDir Path directory) throws Exception {
		Problem0.clearInstanceFileNames();
		ResolutionRun run = new ResolutionRun(new String[0], "1", "XDom", ResolutionTest.MIX);
		assertEquals("s SATISFIABLE", run.status());
		assertTrue(ResolutionTest.satisfiesMix(run.solution(), 0));

		Files.copy(Paths.get(ResolutionTest.MIX), directory.resolve("mix.xml"));
		// Try-with-resources closes the bzip2 stream before the directory run, so the compressed
		// file is complete when it is read.
		try (OutputStream out = new BZip2CompressorOutputStream(Files.newOutputStream(directory.resolve("unsat.xml.bz2")))) {
			Files.copy(Paths.get(ResolutionTest.UNSAT), out);
		}
		Problem0.clearInstanceFileNames();
		String output = new ResolutionRun(new String[0], "3", "XDom", directory.toString()).output;
		Problem0.clearInstanceFileNames();
		assertTrue(output.contains("sat=1 unsat=1 unknown=0 expired=0 crashed=0 all=2"), output);
	}
}
