package problems.graceful;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Graceful labellings solved through Resolution: K2 x P3 (the 2x3 ladder) has 128 of them (counted by brute force).
 */
public class Problem0Test {

	@Test
	public void graphsAreLabelledGracefully() throws Exception {
		// K2 x P3 has 6 nodes and 7 edges (two rails of 2 edges and 3 rungs), so the labels lie in
		// 0..7.
		assertEquals("128", new ResolutionRun(ResolutionRun.all(), "1", "graceful", "1", "2", "3", "yes").last("nbFoundSolutions"));
	}
}
