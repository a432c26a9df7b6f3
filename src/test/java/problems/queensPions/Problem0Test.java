package problems.queensPions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Queens and pions solved through Resolution.
 */
public class Problem0Test {

	/**
	 * Only the pions depend on the instance: the queens count stays at 2 in the second instance,
	 * and each of its solutions gives 12 pion placements.
	 */
	@Test
	public void pionsAvoidTheQueensAndOnlyPionsMoveWithTheInstance() throws Exception {
		// the 2 solutions of 4 queens, each with a pion on one of the 12 squares without queen
		assertEquals("24", new ResolutionRun(ResolutionRun.all(), "1", "queensPions", "4", "4", "1").last("nbFoundSolutions"));
		// the queens problem has no pion, in the second instance too
		assertEquals("2", new ResolutionRun(ResolutionRun.all(), "2", "queensPions", "4", "1").last("nbFoundSolutions"));
	}
}
