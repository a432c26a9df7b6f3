package problems.XDomElement0ToElement1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import problems.XSax.ResolutionTest;

/**
 * A series of files rewritten through Resolution's own path: every value is one greater (domains, relation tuples,
 * integer parameters; predicates subtract it), so the rewritten file has the same solutions, shifted by one.
 */
public class Problem0Test {

	@Test
	public void rewrittenFilesHaveTheSameSolutionsShiftedByOne(@TempDir Path directory) throws Exception {
		Files.copy(Paths.get(ResolutionTest.MIX), directory.resolve("conv0.xml"));
		Files.copy(Paths.get(ResolutionTest.UNSAT), directory.resolve("conv1.xml"));
		Problem0.clearInstanceFileNames();
		// Prefix conv, first index 0 and suffix .xml name conv0.xml and conv1.xml; each is saved
		// back under its own name.
		String output = new ResolutionRun(new String[0], "2", "XDomElement0ToElement1", "no", directory.resolve("conv").toString(), "0", ".xml").output;
		Problem0.clearInstanceFileNames();
		assertTrue(output.contains("saved " + directory.resolve("conv1.xml")), output);

		problems.XDom.Problem0.clearInstanceFileNames();
		ResolutionRun run = new ResolutionRun(new String[0], "1", "XDom", directory.resolve("conv0.xml").toString());
		assertEquals("s SATISFIABLE", run.status());
		// Shift 1: every value of the solution is one greater than in mix.xml.
		assertTrue(ResolutionTest.satisfiesMix(run.solution(), 1));
		problems.XDom.Problem0.clearInstanceFileNames();
		// The rewritten file keeps the 15 solutions of mix.xml.
		assertEquals("15", new ResolutionRun(ResolutionRun.all(), "1", "XDom", directory.resolve("conv0.xml").toString()).last("nbFoundSolutions"));
		problems.XDom.Problem0.clearInstanceFileNames();
	}
}
