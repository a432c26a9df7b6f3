/*
 * Builds tiny problems by hand from x < y constraints over 0..3, writes and loads a configuration
 * naming the support manager, and attaches ArcConsistency as the preprocessing technique of a
 * minimal solver whose depth the test sets. Each test loads the configuration first, then creates
 * variables, constraints and solver in that order. The chain test traces preprocessing, an
 * assignment at depth 1, its undoing and a refutation at depth 0; the wipe-out test uses two
 * contradictory constraints.
 */
package norvetix.propagation.forward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Arc consistency (preprocessing) on tiny problems, with the residue support manager and with the AC2001 one.
 */
public class ArcConsistencyTest {

	/**
	 * JUnit gives a fresh directory for each test, where the configuration file is written.
	 */
	@TempDir
	Path directory;

	/** The constraint x < y on the real values. */
	static class Less extends Constraint {
		/**
		 * Registering in the constructor means creating a Less is enough to add it; the problem's
		 * array is built later by storeConstraintsToArray.
		 */
		Less(Problem problem, Variable x, Variable y) {
			super(problem, new Variable[] { x, y });
			problem.addConstraint(this);
		}

		@Override
		public boolean checkRealValues(int[] values) {
			// values[0] belongs to the first scope variable, so Less(problem, a, b) means a < b.
			return values[0] < values[1];
		}
	}

	/** A solver whose depth is set by the test, without trail (the test restores the domains itself). */
	static class RootSolver extends SystematicSolver {
		/**
		 * Returned by getCurrentDepth; the chain test sets it to 1 for the assignment and back to
		 * 0 for the refutation.
		 */
		int depth;

		/**
		 * The problem's variables and constraints are taken as already stored, so the arrays must
		 * be built before this constructor runs; each domain is attached to this solver.
		 */
		RootSolver(Problem problem) {
			this.problem = problem;
			this.variables = problem.getVariables();
			this.constraints = problem.getConstraints();
			for (Variable variable : variables)
				variable.getDomain().setSolver(this);
		}

		@Override
		public int getCurrentDepth() {
			return depth;
		}

		/**
		 * No trail is recorded, so removals made at depth 1 are undone by
		 * restoreElementsRemovedAtLevelGreaterThanOrEqualTo.
		 */
		@Override
		public void push(Variable variable) {
		}

		/**
		 * The technique is installed as the preprocessing one before attachTo, then returned so
		 * the test can call it directly.
		 */
		ArcConsistency attachArcConsistency() {
			ArcConsistency arcConsistency = new ArcConsistency();
			preproPropagationTechnique = arcConsistency;
			arcConsistency.attachTo(this);
			return arcConsistency;
		}
	}

	/**
	 * SUPPORT is replaced by a support manager class name; the same block serves for preprocessing
	 * and for search.
	 */
	private static final String PROPAGATION = "   <propagationTechnique class=\"propagation.forward.ArcConsistency\" variant=\"0\" spac=\"no\" upperBound=\"-1\">\n"
			+ "    <supportManager class=\"propagation.supportManagers.SUPPORT\"/>\n"
			+ "    <revisionManager class=\"propagation.revisionManagers.RevisionManager0\"/>\n"
			+ "    <propagationSet class=\"propagation.propagationSets.PropagationSetOfArcs\"/>\n   </propagationTechnique>\n";

	/**
	 * The heuristics, restarts and other elements only complete the file; the settings that matter
	 * are one searched solution, no timeout and the propagation block.
	 */
	private void loadConfiguration(String supportManager) throws IOException {
		String propagation = PROPAGATION.replace("SUPPORT", supportManager);
		String text = "<configuration>\n <test value=\"no\"/><nbAbstractionLevels value=\"0\"/><nbSearchedSolutions value=\"1\"/><timeout value=\"0\"/>\n"
				+ " <recordSolutions value=\"yes\"/><displayMode value=\"0\"/><conciseResults value=\"yes\"/><competition value=\"no\"/>\n"
				+ " <XCSP version=\"2.1\"/><retry value=\"no\"/><saveProblemDescription value=\"no\" intention=\"no\"/>\n <abstractionLevel>\n  <problem>\n"
				+ "   <optim value=\"no\" initBound=\"-1\" limitBound=\"-1\"/><extension type=\"0\" variant=\"0\"/><elements type=\"2\"/>\n"
				+ "   <symmetry mode=\"0\"/><alldiff mode=\"0\"/><completeBinaryGraph value=\"no\"/><shareSupportsOfBits value=\"no\"/>\n"
				+ "   <convertBinaryConstraintsInExtension value=\"no\"/>\n  </problem>\n"
				+ "  <solver class=\"solvers.systematic.SystematicSolver\" localPrepro=\"no\"/>\n  <preprocessing enabled=\"yes\">\n" + propagation
				+ "  </preprocessing>\n  <search>\n" + propagation
				+ "   <restarts nbRuns=\"1\" cutoff=\"-1\"/>\n   <variableHeuristic class=\"heuristics.variables.dynamic.WDegOnDom\" last=\"0\" resetPeriod=\"-1\"/>\n"
				+ "   <valueHeuristic class=\"heuristics.values.statc.RawLexico\" optim=\"min\"/>\n"
				+ "   <assignmentHeuristic class=\"solvers.local.neighborHeuristics.BestLocal\" resetWeights=\"0\" initialBias=\"0.0\" weighting=\"no\"/>\n"
				+ "   <stateRecording mode=\"0\" technic=\"0\"/>\n  </search>\n </abstractionLevel>\n</configuration>\n";
		Path file = directory.resolve(supportManager + ".xml");
		Files.writeString(file, text);
		ConfigurationManager.loadConfigurationFile(file.toString());
	}

	private static Problem newProblem() {
		// The hooks are empty because the test adds variables and constraints directly.
		return new Problem() {
			protected void setParametersOfInstance(int instanceNumber) {
			}

			protected void addVariables() {
			}

			protected void addConstraints() {
			}
		};
	}

	private static Variable[] newVariables(Problem problem, int nb) {
		Variable[] variables = new Variable[nb];
		for (int i = 0; i < nb; i++) {
			// Each variable ranges over 0..3, four values.
			variables[i] = new Variable(problem, 0, 3);
			problem.addVariable(variables[i]);
		}
		// Called after all variables are added, so the problem's array holds them all.
		problem.storeVariablesToArray();
		return variables;
	}

	private void checkChain(String supportManager) throws IOException {
		loadConfiguration(supportManager);
		Problem problem = newProblem();
		Variable[] v = newVariables(problem, 3);
		new Less(problem, v[0], v[1]);
		new Less(problem, v[1], v[2]);
		problem.storeConstraintsToArray();
		RootSolver solver = new RootSolver(problem);
		ArcConsistency arcConsistency = solver.attachArcConsistency();

		// Worked example: x has no larger y when x = 3, and x = 2 only sees y = 3, which has no
		// larger z; the same reasoning from the other end leaves x 0..1, y 1..2, z 2..3.
		assertTrue(arcConsistency.checkConsistency());
		// x < y < z on 0..3: exactly the values without support are removed
		assertEquals("0..1", v[0].getDomain().getStringListOfValues());
		assertEquals("1..2", v[1].getDomain().getStringListOfValues());
		assertEquals("2..3", v[2].getDomain().getStringListOfValues());
		// Nothing is left to propagate once the fixpoint is reached.
		assertEquals(0, arcConsistency.getPropagationSet().size());

		// y = 2 at depth 1 (supports are then found after y = 1), undone, then y = 2 refuted at depth 0
		solver.depth = 1;
		// Index 2 holds value 2, so y = 2: z must exceed 2, leaving 3, while x 0..1 stays below 2.
		v[1].getDomain().reduceToElementAt(2);
		v[1].setAssigned(true);
		assertTrue(arcConsistency.checkConsistencyAfterAssignmentOf(v[1]));
		assertEquals("0..1", v[0].getDomain().getStringListOfValues());
		assertEquals("3", v[2].getDomain().getStringListOfValues());
		// Undoing reverses the assignment: unassign, restore what depth 1 removed, return to depth
		// 0 and restore supports to level 0.
		v[1].setAssigned(false);
		for (Variable variable : v)
			variable.getDomain().restoreElementsRemovedAtLevelGreaterThanOrEqualTo(1);
		solver.depth = 0;
		arcConsistency.getSupportManager().restoreSupportsOfFutureVariables(0);
		// Refuting y = 2 leaves y = 1, so x must be 0 while z 2..3 stays supported.
		v[1].getDomain().removeElementAt(2);
		assertTrue(arcConsistency.checkConsistencyAfterRefutationOf(v[1], 0));
		assertEquals("0", v[0].getDomain().getStringListOfValues());
		assertEquals("2..3", v[2].getDomain().getStringListOfValues());
	}

	@Test
	public void removesExactlyTheUnsupportedValuesWithResidues() throws IOException {
		checkChain("SupportManager3");
	}

	@Test
	public void removesExactlyTheUnsupportedValuesWithOptimalSupports() throws IOException {
		checkChain("SupportManagerOptimal");
	}

	@Test
	public void detectsAWipeOut() throws IOException {
		loadConfiguration("SupportManager3");
		Problem problem = newProblem();
		Variable[] v = newVariables(problem, 2);
		new Less(problem, v[0], v[1]);
		// Both x < y and y < x cannot hold, so arc consistency empties one of the domains.
		new Less(problem, v[1], v[0]);
		problem.storeConstraintsToArray();
		ArcConsistency arcConsistency = new RootSolver(problem).attachArcConsistency();

		assertFalse(arcConsistency.checkConsistency());
		// The culprit is the variable left with no value; which of the two depends on propagation
		// order, hence the conditional check.
		Variable culprit = (Variable) arcConsistency.getCulprit();
		assertEquals(0, culprit.getCurrentDomainSize());
		assertSame(culprit, v[0].getCurrentDomainSize() == 0 ? v[0] : v[1]);
		// The propagation set is emptied after a failure as well.
		assertEquals(0, arcConsistency.getPropagationSet().size());
	}
}
