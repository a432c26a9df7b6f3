package problems.cryptoPuzzle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;

/**
 * Cryptarithms solved through Resolution, leading zeros allowed (counts by brute force): abc + dec = fgc has 400
 * solutions, among them those where the middle column carries; send + more = money has 25.
 */
public class Problem0Test {

	@Test
	public void carriesArePropagatedThroughAllColumns() throws Exception {
		// In abc + dec = fgc the units column is c + c ending in c, which forces c = 0 with no
		// carry out of it, so only the tens column can carry.
		assertEquals("400", new ResolutionRun(ResolutionRun.all(), "1", "cryptoPuzzle", "abc", "dec", "fgc").last("nbFoundSolutions"));
		assertEquals("25", new ResolutionRun(ResolutionRun.all(), "1", "cryptoPuzzle", "send", "more", "money").last("nbFoundSolutions"));
	}

	@Test
	public void wordsOfOtherLengthsAreRefused() throws Exception {
		// abc + de = fgh has 876 solutions; its columns cannot be read at the same weights
		assertTrue(new ResolutionRun(ResolutionRun.all(), "1", "cryptoPuzzle", "abc", "de", "fgh").output.contains("Instance with exception"));
	}
}
