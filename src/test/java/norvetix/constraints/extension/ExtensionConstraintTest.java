/*
 * Checks extension constraints by comparing each variant with a brute-force reading of the same
 * table. assertSupportsAsExpected is the shared oracle: it enumerates every index tuple, keeps
 * those valid in the current domains and decides from the table and the semantics whether a
 * support should exist; buildVariants gives the classes compared under each semantics. Removals
 * are made at level 1 and undone by restoring from that level, so each semantics starts from full
 * domains. RootSolver wires a problem to arc consistency so STR filtering runs once at the root.
 */
package norvetix.constraints.extension;

import static norvetix.constraints.ModelTestSupport.newProblem;
import static norvetix.constraints.ModelTestSupport.newVariable;
import static norvetix.constraints.ModelTestSupport.remove;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.propagation.forward.ArcConsistency;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.solvers.variableManagers.VariableManager;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Extension constraints: both semantics, the variants chosen by ConstraintBuilder, scopes holding a variable twice, shared
 * structures and STRb eliminations.
 */
public class ExtensionConstraintTest {

	private static boolean listed(int[][] table, int[] values) {
		for (int[] t : table)
			if (Arrays.equals(t, values))
				return true;
		return false;
	}

	/**
	 * Compares, for every position and index, the support found by the constraint with the one found by enumerating the valid
	 * tuples and reading the table of real values.
	 */
	private static void assertSupportsAsExpected(ExtensionConstraint c, int[][] table, boolean supports) {
		Variable[] scope = c.getInvolvedVariables();
		int[] tuple = new int[scope.length], values = new int[scope.length];
		for (int pos = 0; pos < scope.length; pos++)
			for (int idx = scope[pos].getDomain().getFirstValidIndex(); idx != -1; idx = scope[pos].getDomain().getNextValidIndexAfter(idx)) {
				boolean expected = false;
				int[] t = new int[scope.length];
				boolean more = true;
				while (more) {
					// A candidate counts only if it carries idx at pos, every index is still
					// valid, and a repeated variable has the same index at all its positions.
					boolean valid = t[pos] == idx;
					for (int i = 0; valid && i < t.length; i++) {
						valid = scope[i].getDomain().hasIndex(t[i]);
						for (int j = 0; valid && j < i; j++)
							valid = scope[i] != scope[j] || t[i] == t[j];
						// When an index is invalid the loop stops early and values stays partly
						// stale, which does not matter since valid is then false.
						values[i] = scope[i].getDomain().toValue(t[i]);
					}
					if (valid && listed(table, values) == supports)
						expected = true;
					// Odometer step over the maximum sizes: trailing positions at their last index
					// reset to 0 and the next one is incremented; with sizes 3, (0, 0, 2) becomes
					// (0, 1, 0), and (2, 2, 2) ends the enumeration.
					int i = t.length - 1;
					while (i >= 0 && t[i] == scope[i].getDomain().getMaximumSize() - 1)
						t[i--] = 0;
					more = i >= 0;
					if (more)
						t[i]++;
				}
				String message = c.getClass().getSimpleName() + " position " + pos + " index " + idx;
				// The constraint must agree with the enumeration; on success its tuple must keep
				// idx at pos, use only valid indexes, match the semantics in the table and pass
				// checkIndexes.
				assertEquals(expected, c.seekSupport(pos, idx, tuple), message);
				if (expected) {
					assertEquals(idx, tuple[pos], message);
					for (int i = 0; i < tuple.length; i++) {
						assertTrue(scope[i].getDomain().hasIndex(tuple[i]), message);
						values[i] = scope[i].getDomain().toValue(tuple[i]);
					}
					assertEquals(supports, listed(table, values), message);
					assertTrue(c.checkIndexes(tuple), message);
				}
			}
	}

	private static ExtensionConstraint[] buildVariants(Problem problem, Variable[] scope, int[][] table, boolean supports) {
		// Supports are tried on five classes and conflicts on three, each given the same table by
		// setSupports.
		ExtensionConstraint[] constraints = supports ? new ExtensionConstraint[] { new ExtensionConstraint(problem, scope), new ExtensionConstraintV(problem, scope), new ExtensionConstraintA(problem, scope),
				new ExtensionConstraintAV(problem, scope), new ExtensionConstraintVA(problem, scope) } : new ExtensionConstraint[] { new ExtensionConstraint(problem, scope), new ExtensionConstraintV(problem, scope),
				new ExtensionConstraintVD(problem, scope) };
		for (ExtensionConstraint c : constraints)
			c.setSupports(table, supports);
		return constraints;
	}

	@Test
	public void variantsAgreeOnSupportsAndConflicts() {
		Problem problem = newProblem();
		// y starts at 1, so for y index i stands for value i + 1, while for x and z index and
		// value coincide.
		Variable x = newVariable(problem, 0, 2), y = newVariable(problem, 1, 3), z = newVariable(problem, 0, 2);
		Variable[] scope = { x, y, z };
		// real values; (0, 0, 1) and (5, 1, 1) lie outside the domains and are ignored
		int[][] table = { { 0, 1, 0 }, { 0, 3, 2 }, { 1, 2, 1 }, { 2, 1, 1 }, { 2, 3, 0 }, { 0, 0, 1 }, { 5, 1, 1 }, { 1, 3, 2 } };
		for (boolean supports : new boolean[] { true, false }) {
			ExtensionConstraint[] constraints = buildVariants(problem, scope, table, supports);
			for (ExtensionConstraint c : constraints) {
				assertEquals(supports, c.checkRealValues(new int[] { 1, 2, 1 }));
				assertEquals(!supports, c.checkRealValues(new int[] { 1, 1, 1 }));
				assertEquals(!supports, c.checkRealValues(new int[] { 9, 1, 1 }), "a value outside the domain is not in the table");
				assertSupportsAsExpected(c, table, supports);
			}
			remove(y, 0, 1); // y = 1 is no more valid
			remove(z, 1, 1); // z = 1 is no more valid
			for (ExtensionConstraint c : constraints)
				assertSupportsAsExpected(c, table, supports);
			// Restoring from level 1 brings both values back, so the next semantics and the binary
			// checks start from full domains.
			y.getDomain().getElements().restoreElementsAtLevelGreaterThanOrEqualTo(1);
			z.getDomain().getElements().restoreElementsAtLevelGreaterThanOrEqualTo(1);
		}

		// The binary class is checked on its own over (x, y) with both semantics, before and after
		// removing y = 1.
		Variable[] binaryScope = { x, y };
		int[][] binaryTable = { { 0, 1 }, { 0, 3 }, { 2, 2 } };
		for (boolean supports : new boolean[] { true, false }) {
			ExtensionConstraint c = new ExtensionConstraintABinary(problem, binaryScope);
			c.setSupports(binaryTable, supports);
			assertSupportsAsExpected(c, binaryTable, supports);
			remove(y, 0, 1);
			assertSupportsAsExpected(c, binaryTable, supports);
			y.getDomain().getElements().restoreElementsAtLevelGreaterThanOrEqualTo(1);
		}
	}

	@Test
	public void tableOverARepeatedVariable() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 2), y = newVariable(problem, 0, 2);
		// x occupies positions 0 and 2, so any support must give both the same index.
		Variable[] scope = { x, y, x };
		// (0, 1, 1) gives two values to x: it can never be matched
		int[][] table = { { 0, 1, 0 }, { 0, 1, 1 }, { 1, 2, 1 } };
		for (boolean supports : new boolean[] { true, false }) {
			for (ExtensionConstraint c : buildVariants(problem, scope, table, supports))
				assertSupportsAsExpected(c, table, supports);
			ExtensionConstraint c = new ExtensionConstraintABinary(problem, new Variable[] { x, x });
			c.setSupports(new int[][] { { 1, 1 }, { 0, 2 } }, supports);
			assertSupportsAsExpected(c, new int[][] { { 1, 1 }, { 0, 2 } }, supports);
		}
		ExtensionConstraint c = new ExtensionConstraintA(problem, scope);
		c.setSupports(table, true);
		int[] tuple = new int[3];
		// Position 1 index 1 is y = 1, and (0, 1, 0) is the first row with y = 1 that gives x a
		// single value.
		assertTrue(c.seekSupport(1, 1, tuple));
		assertArrayEquals(new int[] { 0, 1, 0 }, tuple);
		// x = 2 at position 2 also puts 2 at position 0, and no row starts and ends with 2.
		assertFalse(c.seekSupport(2, 2, tuple));
	}

	@Test
	public void removalsDoNotAffectConstraintsSharingTheStructure() {
		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 2), y = newVariable(problem, 0, 2), z = newVariable(problem, 0, 2);
		int[][] table = { { 0, 1 }, { 1, 0 }, { 2, 1 } };
		ExtensionConstraint c1 = new ExtensionConstraintV(problem, new Variable[] { x, y }), c2 = new ExtensionConstraintV(problem, new Variable[] { y, z });
		c1.setKey("R");
		c1.setSupports(table, true);
		c2.setKey("R");
		c2.setSupports(table, true);
		// Both constraints registered the same table under key R, so one structure is shared.
		assertEquals(1, problem.getNbSharedExtensionStructures());
		assertTrue(c1.removeTuple(new int[] { 1, 0 }));
		assertFalse(c1.removeTuple(new int[] { 1, 0 }));
		// c1 loses (1, 0) while c2 still allows it, and the shared count drops to 0: the removal
		// moved c1 onto a structure of its own.
		assertFalse(c1.checkIndexes(new int[] { 1, 0 }));
		assertTrue(c2.checkIndexes(new int[] { 1, 0 }));
		assertEquals(0, problem.getNbSharedExtensionStructures());
		c2.updateWithLessThanOrEqual(y, z); // (2, 1) goes
		assertFalse(c2.checkIndexes(new int[] { 2, 1 }));
		assertTrue(c2.checkIndexes(new int[] { 0, 1 }));
		ExtensionConstraint.clear();
	}

	/** A solver at depth 0 (nothing is undone), running arc consistency as preprocessing. */
	static class RootSolver extends SystematicSolver {
		RootSolver(Problem problem) {
			this.problem = problem;
			problem.setSolver(this);
			this.variables = problem.getVariables();
			this.constraints = problem.getConstraints();
			for (Variable variable : variables)
				variable.getDomain().setSolver(this);
			variableManager = new VariableManager(variables);
			ArcConsistency arcConsistency = new ArcConsistency();
			preproPropagationTechnique = currentPropagationTechnique = arcConsistency;
			arcConsistency.attachTo(this);
		}

		/**
		 * push does nothing, so removals made by the propagation are not recorded for undoing at
		 * this depth.
		 */
		@Override
		public void push(Variable variable) {
		}
	}

	@Test
	public void strFiltersAndStrbEliminatesTheTuplesOfARemovedValue() {
		int[][] table = { { 0, 1, 2 }, { 1, 1, 1 }, { 2, 0, 1 } };
		for (int variant = 0; variant < 4; variant++) {
			Problem problem = newProblem();
			Variable x = newVariable(problem, 0, 2), y = newVariable(problem, 0, 2), z = newVariable(problem, 0, 2);
			// Variables are stored to the array before the constraint is added and constraints
			// after it, so both arrays are filled before RootSolver reads them through
			// getVariables and getConstraints.
			problem.storeVariablesToArray();
			Variable[] scope = { x, y, z };
			ExtensionConstraintSTR c = variant == 0 ? new ExtensionConstraintSTR(problem, scope) : variant == 1 ? new ExtensionConstraintSTR2(problem, scope)
					: variant == 2 ? new ExtensionConstraintSTR3(problem, scope) : new ExtensionConstraintSTRb(problem, scope);
			c.setSupports(table, true);
			problem.addConstraint(c);
			problem.storeConstraintsToArray();
			assertTrue(new RootSolver(problem).getPreproPropagationTechnique().checkConsistency());
			// The rows cover every x value, only y in 0..1 and only z in 1..2, so the filtering
			// removes y = 2 and z = 0.
			assertEquals("0..2", x.getDomain().getStringListOfValues());
			assertEquals("0..1", y.getDomain().getStringListOfValues());
			assertEquals("1..2", z.getDomain().getStringListOfValues());
		}

		Problem problem = newProblem();
		Variable x = newVariable(problem, 0, 2), y = newVariable(problem, 0, 2), z = newVariable(problem, 0, 2);
		problem.storeVariablesToArray();
		ExtensionConstraintSTRb c = new ExtensionConstraintSTRb(problem, new Variable[] { x, y, z });
		c.setSupports(new int[][] { { 0, 1, 2 }, { 1, 1, 1 }, { 2, 0, 1 }, { 2, 1, 0 } }, true);
		// Removing y = 1 eliminates the three rows with y = 1, leaving only (2, 0, 1) in the list
		// threaded through first and nexts.
		ExtensionConstraintSTRb.updateWhenRemoval(y, 1, 0);
		int nb = 0;
		for (int current = c.first; current != -1; current = c.nexts[current], nb++)
			assertArrayEquals(new int[] { 2, 0, 1 }, c.extensionStructure.getTuple(current));
		assertEquals(1, nb);
		c.restore(0); // the eliminated tuples come back when backtracking from their level
		nb = 0;
		for (int current = c.first; current != -1; current = c.nexts[current])
			nb++;
		assertEquals(4, nb);
	}

	@Test
	public void identityMappingSortsFirst() {
		// B has the identity mapping and A does not, so after sorting B comes first and A second;
		// A's reverse mapping of 1 0 2 is itself.
		RelationDefinition[] rels = { new RelationDefinition("A", new int[0][], Semantics.SUPPORTS, new int[] { 1, 0, 2 }),
				new RelationDefinition("B", new int[0][], Semantics.CONFLICTS, new int[] { 0, 1, 2 }) };
		Arrays.sort(rels);
		assertEquals("B", rels[0].reference);
		assertArrayEquals(new int[] { 1, 0, 2 }, rels[1].reverseMapping);
		assertEquals(Semantics.CONFLICTS, Semantics.searchFrom("conflicts"));
	}
}
