package norvetix.constraints;

import static norvetix.constraints.ModelTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.ResolutionRun;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import org.junit.jupiter.api.Test;

/**
 * Generic support seeking over current domains, on a scope holding a variable twice, and the conflicts structures built for
 * the constraints of a problem.
 */
public class ConstraintTest {

	/**
	 * The constraint 2x = y + z, posted on the scope (x, y, z, x) (it reads x at positions 0 and 3).
	 */
	static class Middle extends Constraint {
		Middle(Problem problem, Variable[] scope) {
			super(problem, scope);
		}

		@Override
		public boolean checkRealValues(int[] values) {
			// Positions 0 and 3 both hold x, so their sum is 2x.
			return values[0] + values[3] == values[1] + values[2];
		}
	}

	@Test
	public void supportsAndConflictsRespectRepeatedVariablesAndCurrentDomains() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 10, 13), y = newVariable(problem, 10, 13), z = newVariable(problem, 10, 13);
		Middle c = new Middle(problem, new Variable[] { x, y, z, x });
		assertEquals(1, x.getCollectedConstraints().size(), "a constraint is recorded once by a repeated variable");

		int[] tuple = c.getTupleManager().getLocalTuple();
		// With y = 10 the first support is x = 10, z = 10, all at index 0.
		assertTrue(c.seekSupport(1, 0, tuple)); // y = 10
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, tuple);
		// values holds the real values of the last tuple checked, not their indexes.
		assertArrayEquals(new int[] { 10, 10, 10, 10 }, c.values, "values holds the real values");
		// The next support keeps y fixed, and the tuple must give the same index to positions 0
		// and 3.
		assertTrue(c.seekAnotherSupport(1, 0, tuple));
		assertArrayEquals(new int[] { 1, 0, 2, 1 }, tuple); // x = 11, z = 12
		assertFalse(c.seekAnotherSupport(1, 0, tuple)); // x = 12 would need z = 14

		assertTrue(c.seekSupport(3, 3, tuple)); // x = 13 through its second position
		assertArrayEquals(new int[] { 3, 3, 3, 3 }, tuple);

		remove(z, 0, 1); // z = 10 is no more valid
		assertTrue(c.seekSupport(1, 0, tuple));
		assertArrayEquals(new int[] { 1, 0, 2, 1 }, tuple);
		// With z = 10 removed, x = 10 and y = 10 cannot be satisfied, so a conflict exists for y =
		// 10.
		assertTrue(c.seekConflict(1, 0));
		// The two-position form fixes x and y at once.
		assertFalse(c.seekSupport(0, 0, 1, 1, tuple)); // x = 10 and y = 11 need z = 9
		assertTrue(c.seekSupport(0, 1, 1, 1, tuple));
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, tuple);

		remove(y, 1, 1);
		remove(y, 2, 1);
		remove(y, 3, 1); // y = 10 only
		remove(z, 1, 1);
		remove(z, 3, 1); // z = 12 only
		assertFalse(c.seekConflict(0, 1)); // x = 11 is compatible with every valid tuple
		// Only y + z = 22 remains, which needs x = 11, so x = 10 has no support.
		assertFalse(c.seekSupport(0, 0));
	}

	@Test
	public void allSupportsAreEnumerated() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 3), y = newVariable(problem, 0, 3), z = newVariable(problem, 0, 3);
		Middle c = new Middle(problem, new Variable[] { x, y, z, x });
		int[] tuple = c.getTupleManager().getLocalTuple();
		int cpt = 0;
		for (boolean found = c.getFirstSupport(tuple); found; found = c.getNextSupport(tuple)) {
			assertEquals(tuple[0], tuple[3]);
			cpt++;
		}
		assertEquals(8, cpt); // 1 + 3 + 3 + 1 pairs (y, z) with y + z = 2x
		// Removing an allowed tuple returns true, and the tuple is then rejected.
		assertTrue(c.removeTuple(new int[] { 0, 0, 0, 0 }));
		assertFalse(c.checkIndexes(new int[] { 0, 0, 0, 0 }));
		// Each distinct variable counts once: 4 * 4 * 4 = 64.
		assertEquals(64L, c.getDomainManager().getCurrentDomainSize(), "3 distinct variables of 4 values");
		// Excluding position 3 drops x entirely, since it also stands at position 0, leaving 4 * 4
		// = 16.
		assertEquals(16L, c.getDomainManager().getDCurrentDomainSizeExcluding(3));
	}

	@Test
	public void weightedDegreesOfVariablesFollowConstraintsWithTwoFutureVariables() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 1), y = newVariable(problem, 0, 1), z = newVariable(problem, 0, 1);
		// Each constraint counts once per variable even though the variable appears twice, so y
		// starts with 1 + 1.
		Constraint c1 = new Middle(problem, new Variable[] { x, y, y, x }), c2 = new Middle(problem, new Variable[] { y, z, z, y });
		for (Variable variable : new Variable[] { x, y, z })
			variable.fixInvolvingConstraints();
		assertEquals(2, y.getWeightedDegree());
		c1.incrementWeightedDegree();
		c1.incrementWeightedDegree();
		// c1 now weighs 3, which x gets alone and y adds to c2's 1.
		assertEquals(3, x.getWeightedDegree());
		assertEquals(4, y.getWeightedDegree());
		x.setAssigned(true); // c1 has only one future variable left
		assertEquals(0, x.getWeightedDegree());
		// y keeps only c2's weight while c1 has a single future variable.
		assertEquals(1, y.getWeightedDegree());
		c1.incrementWeightedDegree();
		// The constraint weight still grows (to 4), but y's degree is unchanged while c1 has one
		// future variable.
		assertEquals(1, y.getWeightedDegree());
		x.setAssigned(false);
		for (Variable variable : new Variable[] { x, y, z })
			assertEquals(variable.computeWeightedDegree(), variable.getWeightedDegree());
		// After unassignment c1's weight of 4 counts again: 4 + 1.
		assertEquals(5, y.getWeightedDegree());
		assertEquals(1, c2.getWeightedDegree(), 0);
	}

	@Test
	public void conflictsStructuresAreBuiltSharedByTheSameRelationOrLeftUnbuilt() throws Exception {
		// enigme5 posts 52 tables of the same relation and an allDifferent on 64 variables (far more valid tuples than Problem.SIZE_LIMIT)
		ResolutionRun run = new ResolutionRun(new String[0], "1", "enigme5", "10", "24");
		// 1 built plus 51 shared covers the 52 tables; the allDifferent is the unbuilt one.
		assertEquals("1", run.last("nbConflictsStructures"));
		assertEquals("51", run.last("nbSharedConflictsStructures"));
		assertEquals("1", run.last("nbUnbuiltConflictsStructures"));
		assertEquals("s UNSATISFIABLE", run.status());
	}
}
