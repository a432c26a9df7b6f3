/*
 * Exercises the relation and the support seeking of several global constraints on tiny domains
 * built with ModelTestSupport. Each test checks checkRealValues on chosen value tuples, then
 * removes indexes at level 1 to narrow the domains and checks what seekSupport returns, including
 * the exact tuple when only one support is possible.
 */
package norvetix.constraints.global;

import static norvetix.constraints.ModelTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

import org.junit.jupiter.api.Test;

/**
 * The relations of the global constraints and their support seeking.
 */
public class GlobalConstraintsTest {

	@Test
	public void allDifferentSupportIsAMatching() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 1), y = newVariable(problem, 0, 1), z = newVariable(problem, 0, 2);
		AllDifferent c = new AllDifferent(problem, new Variable[] { x, y, z });
		int[] tuple = new int[3];
		assertFalse(c.seekSupport(2, 0, tuple)); // x and y cannot both avoid 0 in {0,1}
		assertTrue(c.seekSupport(2, 2, tuple));
		// z = 2 leaves x and y free to take 0 and 1 in either order, which is why only their
		// difference is asserted.
		assertTrue(c.checkIndexes(tuple) && tuple[2] == 2 && tuple[0] != tuple[1]);
		assertFalse(c.checkRealValues(new int[] { 1, 0, 1 }));
		Variable w = newVariable(problem, 0, 2);
		remove(w, 2, 1);
		assertFalse(new AllDifferent(problem, new Variable[] { x, y, w }).seekSupport(0, 0, tuple)); // pigeon-hole
	}

	@Test
	public void allDifferentEternityComparesPieces() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 7), y = newVariable(problem, 0, 7);
		AllDifferentEternity c = new AllDifferentEternity(problem, new Variable[] { x, y });
		assertFalse(c.checkRealValues(new int[] { 1, 3 })); // same piece 0, two rotations
		assertTrue(c.checkRealValues(new int[] { 3, 4 }));
	}

	@Test
	public void allMaxOccurrencesBoundsOccurrences() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 2), y = newVariable(problem, 0, 2), z = newVariable(problem, 0, 2);
		AllMaxOccurrences c = new AllMaxOccurrences(problem, new Variable[] { x, y, z }, 2, 3);
		assertTrue(c.checkRealValues(new int[] { 1, 1, 0 }));
		assertFalse(c.checkRealValues(new int[] { 1, 1, 1 }));
		for (int i = 1; i <= 2; i++) {
			remove(y, i, 1);
			remove(z, i, 1);
		}
		int[] tuple = new int[3];
		assertFalse(c.seekSupport(0, 0, tuple)); // y = z = 0
		assertTrue(c.seekSupport(0, 1, tuple));
		// x = 1 with y = z = 0 puts 0 twice, which the relation allows, so (1, 0, 0) is the only
		// support.
		assertArrayEquals(new int[] { 1, 0, 0 }, tuple);
		// From Variable.TAG the first variable of the scope comes back; after the last one, null.
		assertEquals(x, c.getNextFutureVariableAfter(Variable.TAG));
		assertEquals(z, c.getNextFutureVariableAfter(y));
		assertNull(c.getNextFutureVariableAfter(z));
	}

	@Test
	public void lexLt2KeepsTheLexicographicallySmallestSymmetric() {
		Problem problem = newProblem();
		Variable a = newVariable(problem, 0, 2), b = newVariable(problem, 0, 2), c = newVariable(problem, 0, 2);
		// the symmetry a -> b -> c -> a: (a, b, c) <=lex (b, c, a)
		LexLt2 lex = new LexLt2(problem, new Variable[] { a, b, c }, new Variable[][] { { a, b }, { b, c }, { c, a } });
		assertTrue(lex.checkRealValues(new int[] { 1, 1, 1 }));
		assertTrue(lex.checkRealValues(new int[] { 0, 2, 1 }));
		// (1, 0, 2) against its image (0, 2, 1) is greater at the first value, so it is rejected;
		// (0, 2, 1) passes against (2, 1, 0).
		assertFalse(lex.checkRealValues(new int[] { 1, 0, 2 }));
		int[] tuple = new int[3];
		remove(b, 2, 1);
		remove(c, 2, 1);
		assertFalse(lex.seekSupport(0, 2, tuple)); // a = 2 would need b = 2
		remove(c, 0, 1); // c = 1
		assertTrue(lex.seekSupport(1, 1, tuple));
		// With b = 1 and c = 1, (a, 1, 1) must not exceed (1, 1, a), which holds for a = 0 and a =
		// 1, so only b and c are asserted.
		assertTrue(lex.checkIndexes(tuple) && tuple[1] == 1 && tuple[2] == 1);
		assertTrue(lex.seekSupport(0, 1, tuple));
		// Fixing a = 1 forces 1 <= b, so b = 1 and the support is exactly (1, 1, 1).
		assertArrayEquals(new int[] { 1, 1, 1 }, tuple);
	}
}
