package problems.wcsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wcsp file tiny.wcsp (3 variables, a binary, a unary and a zero-ary cost function of cost 3, upper bound 10) solved
 * with MRDAC2: the soft costs are summed with the zero-ary cost, so the optimum is 1 + 3 = 4, reached for instance by
 * (0, 1, 0); (0, 0, 0), which costs 4 + 1 + 3, is not optimal. The same optimum is found when local search runs first
 * (solver@localPrepro) and hands its best cost over as the bound.
 */
public class Problem0Test {

	@Test
	public void softCostsAndZeroAryCostAreMinimized() throws Exception {
		String technique = "propagation.forward.maxCSP.MRDAC2";
		// nbSearchedSolutions -1 keeps the search going after each improvement; MRDAC2 is set for
		// both the preprocessing and the search.
		ResolutionRun run = new ResolutionRun(new String[] { "//nbSearchedSolutions@value=-1",
				"preprocessing/propagationTechnique@class=" + technique, "search/propagationTechnique@class=" + technique },
				"1", "wcsp", "src/test/resources/wcsp/tiny.wcsp");
		// The newlines on both sides make the status match a whole line, not a prefix or suffix of
		// another line.
		assertTrue(run.output.contains("\ns OPTIMUM FOUND\n"), run.output);
		// Two improvements are printed, cost 8 and then the optimum 4, and nothing after it.
		assertEquals("o 8,o 4", String.join(",", run.output.lines().filter(line -> line.startsWith("o ")).toList()));
		assertArrayEquals(new int[] { 0, 1, 0 }, run.solution());
	}

	@Test
	public void localSearchHandsTheCostOfItsBestAssignment() throws Exception {
		// local search (stopped by the timeout) finds a cost of 4 with 1 violated constraint; the bound handed to MRDAC2
		// must be the cost 4 (not 1), which MRDAC2 then proves optimal
		String technique = "propagation.forward.maxCSP.MRDAC2";
		// The one-second timeout ends the local search; its best cost, 4, becomes the starting
		// bound, so the complete search prints no further "o" line.
		ResolutionRun run = new ResolutionRun(new String[] { "//nbSearchedSolutions@value=-1", "//timeout@value=1", "solver@localPrepro=yes",
				"preprocessing/propagationTechnique@class=" + technique, "search/propagationTechnique@class=" + technique },
				"1", "wcsp", "src/test/resources/wcsp/tiny.wcsp");
		assertTrue(run.output.contains("\ns OPTIMUM FOUND\n"), run.output);
		assertEquals("o 4", String.join(",", run.output.lines().filter(line -> line.startsWith("o ")).toList()));
		assertArrayEquals(new int[] { 0, 1, 0 }, run.solution());
	}

	@Test
	public void anUpperBoundBeyondTheIntRangeLetsLocalSearchRecordItsAssignments(@TempDir Path directory) throws Exception {
		Path file = directory.resolve("big.wcsp");
		// 3000000000 exceeds Integer.MAX_VALUE (2147483647), so this upper bound does not fit in
		// an int.
		Files.writeString(file, Files.readString(Paths.get("src/test/resources/wcsp/tiny.wcsp")).replace("tiny 3 3 4 10", "big 3 3 4 3000000000"));
		String technique = "propagation.forward.maxCSP.MRDAC2";
		// the list of instance files is kept by the class across the runs of this JVM: it is built again from this file
		Field instanceFilenames = Problem0.class.getDeclaredField("instanceFilenames");
		instanceFilenames.setAccessible(true);
		// Cleared so that this run builds the list again from the temporary file.
		instanceFilenames.set(null, null);
		try {
			ResolutionRun run = new ResolutionRun(new String[] { "//nbSearchedSolutions@value=-1", "//timeout@value=1", "solver@localPrepro=yes",
					"preprocessing/propagationTechnique@class=" + technique, "search/propagationTechnique@class=" + technique },
					"1", "wcsp", file.toString());
			assertTrue(run.output.contains("\ns OPTIMUM FOUND\n"), run.output);
			assertArrayEquals(new int[] { 0, 1, 0 }, run.solution());
		} finally {
			// Cleared again so that later runs in this JVM do not reuse the temporary file, which
			// is deleted with its directory.
			instanceFilenames.set(null, null);
		}
	}
}
