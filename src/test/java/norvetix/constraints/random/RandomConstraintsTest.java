/*
 * Counts the allowed tuples of random relations by walking getFirstSupport and getNextSupport, and
 * checks that a forced tuple stays allowed and that the same parameters give the same relation.
 */
package norvetix.constraints.random;

import static norvetix.constraints.ModelTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import org.junit.jupiter.api.Test;

/**
 * Random relations: the number of nogoods and the forced tuple, kept allowed for always satisfiable instances.
 */
public class RandomConstraintsTest {

	private static int countAllowed(Constraint c) {
		int cpt = 0;
		int[] tuple = new int[c.getArity()];
		for (boolean found = c.getFirstSupport(tuple); found; found = c.getNextSupport(tuple))
			cpt++;
		return cpt;
	}

	@Test
	public void randomExtensionConstraintsKeepTheForcedTuple() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 2), y = newVariable(problem, 0, 2);
		Variable[] scope = { x, y };
		int[] forced = { 2, 1 };
		// With 1.0 over a 3 by 3 domain only one tuple, the forced one, remains.
		assertEquals(1, countAllowed(new RandomExtensionConstraint(problem, scope, 1.0, 7L, forced)));
		RandomExtensionConstraint c = new RandomExtensionConstraint(problem, scope, 8L, 7L, 0, forced);
		forced[0] = 0; // the buffer is reused by the caller
		assertEquals(8L, c.getNbNogoods());
		// (2, 1) is still allowed after the caller changed its array, so the constraint does not
		// read that array later.
		assertTrue(c.checkIndexes(new int[] { 2, 1 }));
		assertEquals(1, countAllowed(c));
		// Without a forced tuple, 4 nogoods leave 9 - 4 allowed and none leave all 9.
		assertEquals(9 - 4, countAllowed(new RandomExtensionConstraint(problem, scope, 4L, 7L, 0, null)));
		assertEquals(9, countAllowed(new RandomExtensionConstraint(problem, scope, 0L, 7L, 0, null)));
		// the same seed gives the same relation
		assertEquals(countAllowed(new RandomExtensionConstraint(problem, scope, 0.5, 3L, null)),
				countAllowed(new RandomExtensionConstraint(problem, scope, 0.5, 3L, null)));
	}

	@Test
	public void randomIntensionConstraintsFollowTheThreshold() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 3), y = newVariable(problem, 0, 3);
		Variable[] scope = { x, y };
		int[] forced = { 3, 0 };
		// x and y span 0..3, giving 16 pairs; the lowest byte threshold allows them all.
		assertEquals(16, countAllowed(new RandomIntensionConstraint(problem, scope, (byte) -128, 0, "MD5", null)));
		RandomIntensionConstraint c = new RandomIntensionConstraint(problem, scope, (byte) 127, 0, "SHA", forced);
		forced[0] = 0;
		// (3, 0) still holds after the caller changed its array.
		assertTrue(c.checkRealValues(new int[] { 3, 0 }));
		assertTrue(countAllowed(c) <= 2); // a hash byte 127 or the forced tuple
		RandomIntensionConstraint half = new RandomIntensionConstraint(problem, scope, (byte) 0, 0, "MD5", null);
		int allowed = countAllowed(half);
		// Threshold 0 allows some pairs but not all, and a second identical construction gives the
		// same count.
		assertTrue(allowed > 0 && allowed < 16);
		assertEquals(allowed, countAllowed(new RandomIntensionConstraint(problem, scope, (byte) 0, 0, "MD5", null)));
	}
}
