package problems.reduc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * The chain x0 != x1 = x2 = ... = x100 solved through Resolution: 3 * 21 - 3 solutions.
 */
public class Problem0Test {

	@Test
	public void sixtySolutions() throws Exception {
		// No parameter is given: the chain is fixed, so only its total count is checked.
		assertEquals("60", new ResolutionRun(ResolutionRun.all(), "1", "reduc").last("nbFoundSolutions"));
	}
}
