package problems.dubois;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Dubois solved through Resolution: every variable occurs in two parity constraints whose required parities sum to an
 * odd number, so no instance is satisfiable.
 */
public class Problem0Test {

	@Test
	public void parityConstraintsCannotAllHold() throws Exception {
		// Only the status is checked, as an unsatisfiable run has no solution to read.
		assertEquals("s UNSATISFIABLE", new ResolutionRun(new String[0], "1", "dubois", "3").status());
	}
}
