/*
 * Checks the support a four-variable 0/1 pseudo-Boolean constraint finds for a fixed value, before
 * and after a domain removal.
 */
package problems.pseudo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.constraints.ModelTestSupport;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import org.junit.jupiter.api.Test;

/**
 * The support of a pseudo-Boolean constraint is built directly: the first one in lexicographic order over the current domains.
 */
public class PseudoConstraintTest {

	@Test
	public void supportIsTheFirstTupleReachingTheLimit() {
		Problem problem = ModelTestSupport.newProblem();
		Variable[] x = new Variable[4];
		for (int i = 0; i < x.length; i++) {
			x[i] = new PseudoVariable(problem, new int[] { 0, 1 });
			problem.addVariable(x[i]);
		}
		// -2 x1 + x2 + x3 + 3 x4 >= 2
		PseudoConstraint constraint = new PseudoConstraint(problem, x, new int[] { -2, 1, 1, 3 }, 2, false);
		int[] tuple = new int[4];
		// Fixing x1 to 1 leaves x2 + x3 + 3 x4 needing at least 4, so (1, 0, 0, 1), which sums to
		// 1, fails and (1, 0, 1, 1), which sums to 2, comes first.
		assertTrue(constraint.seekSupport(0, 1, tuple));
		assertArrayEquals(new int[] { 1, 0, 1, 1 }, tuple);
		ModelTestSupport.remove(x[3], 1, 0);
		// With x4 held at 0 and x1 at 1, the sum tops out at 0, below 2.
		assertFalse(constraint.seekSupport(0, 1, tuple));
		assertTrue(constraint.seekSupport(0, 0, tuple));
		// With x1 at 0, the first tuple reaching 2 is (0, 1, 1, 0).
		assertArrayEquals(new int[] { 0, 1, 1, 0 }, tuple);
	}
}
