/*
 * These tests build tiny problems in memory and drive the systematic solver either step by step or
 * through a full solve. Each test first calls configure, which writes an edited copy of the
 * shipped configuration and points the static ArgumentsManager and ConfigurationManager at it. It
 * then builds a TestResolution whose factory supplies the problem. prepare leaves the solver built
 * but unsearched, so a test can assign and undo values itself. solve runs the whole search, and
 * the TinyProblem collects every solution it is told about.
 */
package norvetix.solvers.systematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import norvetix.Resolution;
import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.xml.OutputManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The systematic solver on tiny problems, built and solved through a resolution.
 */
public class SystematicSolverTest {

	/**
	 * JUnit supplies a fresh directory for each test; configure writes its edited configuration
	 * file there.
	 */
	@TempDir
	Path directory;

	/** A binary constraint given by a predicate on the real values. */
	static class Binary extends Constraint {
		/**
		 * Receives the two values in scope order, x first and y second.
		 */
		final java.util.function.BiPredicate<Integer, Integer> predicate;

		Binary(Problem problem, Variable x, Variable y, java.util.function.BiPredicate<Integer, Integer> predicate) {
			super(problem, new Variable[] { x, y });
			this.predicate = predicate;
		}

		@Override
		public boolean checkRealValues(int[] values) {
			// values[0] belongs to x and values[1] to y, matching the order given to the
			// superclass constructor.
			return predicate.test(values[0], values[1]);
		}
	}

	/** A problem of n variables with domains 0..d-1, whose constraints are built by the test. */
	static abstract class TinyProblem extends Problem {
		final int n, d;

		/**
		 * Being a set, it merges a solution reported twice. searchFindsExactlyTheSolutions
		 * therefore also compares the solver's own count, which shows whether any solution was
		 * reported more than once.
		 */
		final Set<List<Integer>> solutions = new HashSet<List<Integer>>();

		TinyProblem(int n, int d) {
			this.n = n;
			this.d = d;
		}

		/**
		 * Its field initializer reads n when an instance is created in setParametersOfInstance,
		 * after the TinyProblem constructor has set n.
		 */
		class Parameters implements IParameters {
			int size = n;
		}

		@Override
		protected void setParametersOfInstance(int instanceNumber) {
			parameters = new Parameters();
		}

		@Override
		protected void addVariables() {
			// Bounds are inclusive, so d = 4 gives the domain {0, 1, 2, 3}.
			for (int i = 0; i < n; i++)
				addVariable(new Variable(this, 0, d - 1));
		}

		@Override
		public void dealWithNewSolution() {
			// Called on a complete assignment, where each domain holds a single value, so
			// getUniqueValue gives that variable's value.
			Integer[] values = new Integer[n];
			for (int i = 0; i < n; i++)
				values[i] = variables[i].getDomain().getUniqueValue();
			solutions.add(List.of(values));
			// The solution is recorded first, then the base class handles the rest of the solution
			// processing.
			super.dealWithNewSolution();
		}
	}

	/** A resolution whose (single) problem is given by the test. */
	static class TestResolution extends Resolution {
		/**
		 * Called on each build, so every solve or prepare gets a fresh problem.
		 */
		final Supplier<Problem> factory;

		TestResolution(Supplier<Problem> factory) {
			this.factory = factory;
			outputManager = new OutputManager(false);
		}

		@Override
		protected Problem buildProblemInstance(int level, int instanceNumber) {
			Problem problem = factory.get();
			// The new problem is tied to this resolution at the requested level and instance
			// number.
			problem.attachTo(this, level, instanceNumber);
			return problem;
		}

		/** Builds the problem and the solver, without solving. */
		SystematicSolver prepare() {
			// prepare follows this order: problem, solver, linking the problem to the solver, then
			// fixing domains. It stops there, with no search started. The cast fails unless the
			// configured solver class is a SystematicSolver.
			problems[0] = buildProblemInstance(0, 0);
			solvers[0] = buildSolverInstance(0);
			problems[0].setSolver(solvers[0]);
			problems[0].fixDomains();
			return (SystematicSolver) solvers[0];
		}

		void solve() {
			// No prepare is needed first, since the tests reach problem[0] only through the
			// factory, which solveInstance triggers.
			solveInstance(0);
		}
	}

	/**
	 * Reads the shipped configuration relative to the working directory. It edits the first match
	 * of each attribute pattern, saves the result, and registers it as both the argument file and
	 * the loaded configuration. If a pattern does not match, for instance if cutoff does not
	 * directly follow nbRuns, replaceFirst leaves that text unchanged and the default stays in
	 * force. For example, configure(1, 3, 1) yields nbRuns="3" cutoff="1". Competition mode is
	 * always set to yes.
	 */
	private void configure(int nbSearchedSolutions, int nbRuns, int cutoff) throws IOException {
		String text = Files.readString(Path.of("configurations/default.xml"));
		text = text.replaceFirst("<nbSearchedSolutions value=\"[^\"]*\"", "<nbSearchedSolutions value=\"" + nbSearchedSolutions + "\"");
		text = text.replaceFirst("<competition value=\"[^\"]*\"", "<competition value=\"yes\"");
		text = text.replaceFirst("<restarts nbRuns=\"[^\"]*\" cutoff=\"[^\"]*\"", "<restarts nbRuns=\"" + nbRuns + "\" cutoff=\"" + cutoff + "\"");
		Path file = directory.resolve("search.xml");
		Files.writeString(file, text);
		ArgumentsManager.setArguments(new String[] { file.toString(), "1", "searchTest" });
		ConfigurationManager.loadConfigurationFile(file.toString());
	}

	private static TinyProblem queens(int n) {
		return new TinyProblem(n, n) {
			@Override
			protected void addConstraints() {
				for (int i = 0; i < n; i++)
					for (int j = i + 1; j < n; j++) {
						// Two queens clash if they share a value or if their values differ by the
						// column distance. For i = 0, j = 2, the values 0 and 2 differ by 2 and
						// are rejected.
						int distance = j - i;
						addConstraint(new Binary(this, variables[i], variables[j], (a, b) -> a.intValue() != b.intValue() && Math.abs(a - b) != distance));
					}
			}
		};
	}

	@Test
	public void domainsAreRestoredWhenAnAssignmentIsUndone() throws IOException {
		// Asks for one solution in a single run; a cutoff of -1 matches the shipped default.
		configure(1, 1, -1);
		TestResolution resolution = new TestResolution(() -> new TinyProblem(2, 4) {
			@Override
			protected void addConstraints() {
				addConstraint(new Binary(this, variables[0], variables[1], (a, b) -> a < b));
			}
		});
		SystematicSolver solver = resolution.prepare();
		Variable x = solver.getVariable(0), y = solver.getVariable(1);
		// Assigning 2 to x at depth 1 leaves x with one value, and propagation of x < y leaves y
		// only 3.
		solver.doAssignment(x, 2);
		assertTrue(solver.getSearchPropagationTechnique().checkConsistencyAfterAssignmentOf(x));
		assertEquals(1, solver.getCurrentDepth());
		assertEquals(1, x.getDomain().getCurrentSize());
		assertEquals(1, y.getDomain().getCurrentSize()); // only 3 is greater than 2
		// The assignment is undone before its propagation. After both steps the depth is back to 0
		// and both domains hold all 4 values again.
		solver.undoAssignmentOf(x);
		solver.undoPropagationOf(x);
		assertEquals(0, solver.getCurrentDepth());
		assertFalse(x.isAssigned());
		assertEquals(4, x.getDomain().getCurrentSize());
		assertEquals(4, y.getDomain().getCurrentSize());
		assertEquals(x, solver.getFirstFutureVariable());
	}

	@Test
	public void culpritsTakenFromAScopeAreRemovedWithoutChangingIt() throws IOException {
		configure(1, 1, -1);
		// Two queens give exactly one constraint, so index 0 is the only constraint.
		SystematicSolver solver = new TestResolution(() -> queens(2)).prepare(); // one constraint
		Variable x = solver.getVariable(0), y = solver.getVariable(1);
		Variable[] scope = solver.getConstraints()[0].getInvolvedVariables();
		CulpritManager culprits = new CulpritManager(solver, true);
		solver.doAssignment(x, 0);
		culprits.setCulpritVariablesToPastVariables(); // x only
		// The culprit set is loaded from the constraint's own scope array. Removing variables from
		// the set afterwards must not write into that array.
		culprits.setCulpritVariablesTo(scope);
		culprits.removeCulpritVariable(x);
		assertEquals(x, scope[0]); // the constraint keeps its scope
		assertEquals(1, culprits.getNbCulpritVariables());
		culprits.removeCulpritVariable(y);
		assertEquals(0, culprits.getNbCulpritVariables());
		new CulpritManager(solver, false).removeCulpritVariable(x); // inactive: nothing to remove
	}

	@Test
	public void searchFindsExactlyTheSolutions() throws IOException {
		// A limit of 1000 is far above the 2 solutions of four queens, so the search has to
		// explore the whole space.
		configure(1000, 1, -1);
		TinyProblem[] problem = new TinyProblem[1];
		TestResolution resolution = new TestResolution(() -> problem[0] = queens(4));
		resolution.solve();
		Set<List<Integer>> expected = Set.of(List.of(1, 3, 0, 2), List.of(2, 0, 3, 1));
		assertEquals(expected, problem[0].solutions);
		assertEquals(2, resolution.getSolver(0).getStatistics().getNbFoundSolutions());
		assertTrue(resolution.getSolver(0).isFullExploration());
		// The last solution prints as space-separated values, which are parsed back and must form
		// one of the two expected rows.
		assertTrue(expected.contains(List.of(resolution.getSolver(0).getLastSolution().toString().split(" ")).stream().map(Integer::valueOf).toList()));

		configure(1, 1, -1); // one solution searched: the search stops at the first one
		resolution = new TestResolution(() -> problem[0] = queens(4));
		resolution.solve();
		assertEquals(1, problem[0].solutions.size());
		assertTrue(resolution.isSuccessful());
		assertFalse(resolution.getSolver(0).isFullExploration());
	}

	@Test
	public void runsAreRestartedUntilTheLastOne() throws IOException {
		// Four pigeons cannot fit into 3 holes, so no solution exists and no solution can end an
		// early run.
		configure(1, 3, 1); // each run but the last one stops at its first failed assignment
		TestResolution resolution = new TestResolution(() -> new TinyProblem(4, 3) {
			@Override
			protected void addConstraints() { // 4 pigeons, 3 holes
				for (int i = 0; i < n; i++)
					for (int j = i + 1; j < n; j++)
						addConstraint(new Binary(this, variables[i], variables[j], (a, b) -> a.intValue() != b.intValue()));
			}
		});
		resolution.solve();
		// With 3 runs the last run id is 2, so ids count from 0 and every run was used.
		assertEquals(2, resolution.getSolver(0).getRestarter().getIdRun());
		assertTrue(resolution.getSolver(0).isFullExploration());
		assertEquals(0, resolution.getSolver(0).getStatistics().getNbFoundSolutions());
	}
}
