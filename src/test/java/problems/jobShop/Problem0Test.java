package problems.jobShop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Job shop files (10 jobs of 5 operations) solved through Resolution's own path: js1 has two jobs with some slack among eight
 * tight ones (32 schedules), js2 has two tight jobs that need the same resource at time 0.
 */
public class Problem0Test {

	@Test
	public void schedulesAreCounted() throws Exception {
		String prefix = "src/test/resources/jobShop/js";
		// The prefix followed by the instance parameter names the file, here js1 and js2.
		assertEquals("32", new ResolutionRun(ResolutionRun.all(), "1", "jobShop", prefix, "1").last("nbFoundSolutions"));
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "jobShop", prefix, "2").status());
	}
}
