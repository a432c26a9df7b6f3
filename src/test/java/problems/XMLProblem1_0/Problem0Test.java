package problems.XMLProblem1_0;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XCSP 1.0 files (constraints naming a relation or a predicate) solved through Resolution's own path.
 */
public class Problem0Test {

	@Test
	public void constraintsOfRelationsAndPredicatesAreBuilt() throws Exception {
		// (X, W) among 5 supports, Y < X: 9 solutions
		assertEquals("9", new ResolutionRun(ResolutionRun.all(), "1", "XMLProblem1_0", "yes", "src/test/resources/problems/XMLProblem1_0/mix1_0.xml", "no")
				.last("nbFoundSolutions"));
		// The instance must be proved unsatisfiable, not left unknown as in the test below.
		assertEquals("s UNSATISFIABLE",
				new ResolutionRun(new String[0], "1", "XMLProblem1_0", "yes", "src/test/resources/problems/XMLProblem1_0/unsat1_0.xml", "no").status());
	}

	@Test
	public void aFileThatCannotBeReadWholeIsNotSolved(@TempDir Path directory) throws Exception {
		// a missing file, and a scope naming an unknown variable, end the instance with an exception
		assertEquals("s UNKNOWN", new ResolutionRun(new String[0], "1", "XMLProblem1_0", "yes", directory.resolve("missing.xml").toString(), "no").status());
		// Built from the valid file, so the undeclared variable V is the only difference.
		Path file = directory.resolve("unknown.xml");
		Files.writeString(file, Files.readString(Paths.get("src/test/resources/problems/XMLProblem1_0/mix1_0.xml")).replace("scope=\"Y X\"", "scope=\"Y V\""));
		assertEquals("s UNKNOWN", new ResolutionRun(new String[0], "1", "XMLProblem1_0", "yes", file.toString(), "no").status());
	}
}
