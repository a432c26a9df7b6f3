/*
 * Builds a four-node colouring problem by hand and runs it through a Resolution subclass that
 * skips instance loading, after writing an edited copy of the shipped configuration that selects
 * local search and a neighbor heuristic. Tests place an assignment by domain indexes and call
 * initialize so the ConflictManager recounts, then call makeStep for a single move. Other tests
 * solve queens through ResolutionRun and check status, assignment counts and solution validity.
 * The last one runs local search as preprocessing before an MRDAC2 search and checks the bound it
 * hands on.
 */
package norvetix.solvers.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import norvetix.Resolution;
import norvetix.ResolutionRun;
import norvetix.constraints.binary.DifferentFrom;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.propagation.forward.maxCSP.MaxCSPPropagationTechnique;
import norvetix.solvers.local.neighborHeuristics.TabuManager;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.xml.OutputManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Local search: conflict counting, the best move of each neighbor heuristic, tabu moves, the runs (solution or cutoff)
 * and the bound handed by local search used as preprocessing.
 */
public class LocalSearchSolverTest {

	/**
	 * Prefix of the neighbor heuristic class names as written in the configuration.
	 */
	private static final String HEURISTICS = "solvers.local.neighborHeuristics.";

	/**
	 * Each configure call writes local.xml here, replacing the file from the previous call.
	 */
	@TempDir
	Path directory;

	/** A colouring problem: 4 nodes, d colours, the given edges. */
	static class Colouring extends Problem {
		/**
		 * Number of colours; each variable's domain is 0..d-1.
		 */
		final int d;

		final int[][] edges;

		Colouring(int d, int[][] edges) {
			this.d = d;
			this.edges = edges;
		}

		class Parameters implements IParameters {
			/**
			 * Read from the enclosing problem when a Parameters object is built, so it equals d.
			 */
			int nbColours = d;
		}

		@Override
		protected void setParametersOfInstance(int instanceNumber) {
			parameters = new Parameters();
		}

		@Override
		protected void addVariables() {
			// Always four variables, so the edge endpoints must lie in 0..3.
			for (int i = 0; i < 4; i++)
				addVariable(new Variable(this, 0, d - 1));
		}

		@Override
		protected void addConstraints() {
			// One DifferentFrom per edge; a repeated edge would add a second identical constraint.
			for (int[] edge : edges)
				addConstraint(new DifferentFrom(this, new Variable[] { variables[edge[0]], variables[edge[1]] }));
		}
	}

	/** The star centred on x0 (edges x0-x1, x0-x2, x0-x3). */
	private static final int[][] STAR = { { 0, 1 }, { 0, 2 }, { 0, 3 } };

	/** A resolution whose problem is given by the test. */
	static class LocalResolution extends Resolution {
		/**
		 * Handed back by buildProblemInstance whatever the level or instance number.
		 */
		final Problem problem;

		LocalResolution(Problem problem) {
			this.problem = problem;
			outputManager = new OutputManager(false);
		}

		@Override
		protected Problem buildProblemInstance(int level, int instanceNumber) {
			problem.attachTo(this, level, instanceNumber);
			return problem;
		}

		/** Builds the problem and the local search solver, without solving. */
		LocalSearchSolver prepare() {
			// Order matters: the problem is built, the solver comes from the loaded configuration,
			// is attached to the problem, then domains are fixed; the cast fails unless the
			// configuration names LocalSearchSolver.
			problems[0] = buildProblemInstance(0, 0);
			solvers[0] = buildSolverInstance(0);
			problems[0].setSolver(solvers[0]);
			problems[0].fixDomains();
			return (LocalSearchSolver) solvers[0];
		}

		void solve() {
			// The instance stopwatch is started before solving.
			getInstanceStopwatch().start();
			solveInstance(0);
		}
	}

	/** Loads a copy of the shipped configuration (local search, the given heuristic) with the given extra replacements. */
	private void configure(String heuristic, String... replacements) throws IOException {
		// The path is relative to the working directory; replaceFirst takes a regular expression
		// and changes only the first match, so a dot in a class name matches any character.
		String text = Files.readString(Path.of("configurations/default.xml"));
		text = text.replaceFirst("<competition value=\"[^\"]*\"", "<competition value=\"yes\"");
		text = text.replaceFirst("solvers.systematic.SystematicSolver", "solvers.local.LocalSearchSolver");
		text = text.replaceFirst("solvers.local.neighborHeuristics.BestLocal", HEURISTICS + heuristic);
		// Replacements come in pattern and replacement pairs; an odd count reads past the array
		// and throws.
		for (int i = 0; i < replacements.length; i += 2)
			text = text.replaceFirst(replacements[i], replacements[i + 1]);
		Path file = directory.resolve("local.xml");
		Files.writeString(file, text);
		// The arguments name the written file, one instance and the label localTest before the
		// file is loaded.
		ArgumentsManager.setArguments(new String[] { file.toString(), "1", "localTest" });
		ConfigurationManager.loadConfigurationFile(file.toString());
	}

	/**
	 * Index i goes to variable i; initialize then recounts the conflicts from the new assignment.
	 */
	private static void set(LocalSearchSolver solver, int... indexes) {
		for (int i = 0; i < indexes.length; i++)
			solver.getVariable(i).getDomain().setUniqueIndex(indexes[i]);
		solver.initialize();
	}

	private static int[] indexes(LocalSearchSolver solver) {
		int[] t = new int[solver.getNbVariables()];
		for (int i = 0; i < t.length; i++)
			t[i] = solver.getVariable(i).getDomain().getUniqueIndex();
		return t;
	}

	@Test
	public void conflictsAreCountedFromTheCurrentAssignment() throws IOException {
		configure("BestLocal");
		LocalSearchSolver solver = new LocalResolution(new Colouring(3, STAR)).prepare();
		ConflictManager conflicts = solver.getConflictManager();
		Variable x0 = solver.getVariable(0), x1 = solver.getVariable(1);
		set(solver, 0, 0, 0, 0);
		// Worked example on the star with every node at 0: all three edges are violated, x0 is in
		// three conflicts and x1 in one, and moving x0 to 1 removes all three, an evolution of -3.
		assertEquals(3, conflicts.size());
		assertEquals(3, conflicts.getCurrentEvaluation());
		assertEquals(3, conflicts.getCurrentEvaluationOf(x0));
		assertEquals(1, conflicts.getCurrentEvaluationOf(x1));
		assertEquals(-3, conflicts.computeEvolutionOf(x0, 1));
		assertEquals(0, x0.getDomain().getUniqueIndex()); // the evaluated move is undone
		x0.getDomain().setUniqueIndex(1);
		// After a manual change the manager must be told, here leaving no conflict.
		conflicts.updateFromNewAssignmentOf(x0);
		assertEquals(0, conflicts.size());
		set(solver, 0, 0, 0, 0);
		set(solver, 0, 1, 1, 0); // a new assignment (as at a new run): only x0-x3 is violated
		// With 0, 1, 1, 0 only x0 and x3 share a colour, so one conflict and none involving x1.
		assertEquals(1, conflicts.size());
		assertEquals(0, conflicts.getCurrentEvaluationOf(x1));
	}

	@Test
	public void eachHeuristicMakesTheBestMove() throws IOException {
		for (String heuristic : new String[] { "BestLocal", "BestGlobal" }) {
			configure(heuristic);
			LocalSearchSolver solver = new LocalResolution(new Colouring(3, STAR)).prepare();
			set(solver, 0, 0, 0, 1); // 2 conflicts; the only move removing both: x0 to 2
			// From 0, 0, 0, 1 moving x0 to 2 clears both conflicts, whereas x0 to 1 clashes with
			// x3, so the best move is unique.
			assertEquals(solver.getVariable(0), solver.makeStep(), heuristic);
			assertEquals(2, solver.getVariable(0).getDomain().getUniqueIndex(), heuristic);
			assertEquals(0, solver.getConflictManager().size(), heuristic);
		}
	}

	@Test
	public void aTabuMoveIsNotSelected() throws IOException {
		for (int tabuListSize : new int[] { 0, 2 }) {
			// The second pair sets the tabu list size, 0 or 2, in place of the shipped 0.
			configure("BestGlobal", "tabuListSize=\"0\"", "tabuListSize=\"" + tabuListSize + "\"");
			LocalSearchSolver solver = new LocalResolution(new Colouring(3, STAR)).prepare();
			set(solver, 0, 0, 0, 1);
			solver.makeStep(); // x0 from 0 to 2: (x0, 0) becomes tabu
			set(solver, 2, 0, 0, 2);
			assertEquals(solver.getVariable(3), solver.makeStep()); // x3 from 2 (x0 was the last changed)
			set(solver, 2, 2, 2, 1); // the best move (x0 to 0 removes both conflicts) is tabu
			solver.makeStep();
			if (tabuListSize == 0)
				assertEquals(0, solver.getVariable(0).getDomain().getUniqueIndex());
			else
				assertNotEquals(0, solver.getVariable(0).getDomain().getUniqueIndex());
		}
		// the list keeps the last moves only
		LocalSearchSolver solver = new LocalResolution(new Colouring(3, STAR)).prepare();
		// A list of capacity 2: the third push evicts the oldest move, x0 to 0.
		TabuManager tabu = new TabuManager(solver.getNeighborOrderingHeuristic(), 2);
		Variable[] x = solver.getVariables();
		tabu.push(x[0], 0);
		tabu.push(x[1], 1);
		assertTrue(tabu.isTabu(x[0], 0) && tabu.isTabu(x[1], 1));
		tabu.push(x[2], 2);
		assertFalse(tabu.isTabu(x[0], 0));
		assertTrue(tabu.isTabu(x[1], 1) && tabu.isTabu(x[2], 2));
	}

	@Test
	public void eachHeuristicSolvesQueensAndStopsAtTheCutoffWithoutAnswer() throws Exception {
		for (String heuristic : new String[] { "BestLocal", "BestGlobal" }) {
			String[] settings = { "solver@class=solvers.local.LocalSearchSolver", "search/assignmentHeuristic@class=" + HEURISTICS + heuristic,
					"search/restarts@nbRuns=2", "search/restarts@cutoff=2000" };
			// Twelve queens, two runs of at most 2000 assignments each.
			ResolutionRun run = new ResolutionRun(settings, "1", "queensPigeons", "12", "1");
			assertEquals("s SATISFIABLE", run.status(), heuristic);
			// The o 0 line reports a final cost of zero violated constraints.
			assertTrue(run.output.contains("\no 0\n"), heuristic);
			int[] q = run.solution();
			// Each pair of queens differs in row and is not on a shared diagonal.
			for (int i = 0; i < q.length; i++)
				for (int j = i + 1; j < q.length; j++)
					assertTrue(q[i] != q[j] && Math.abs(q[i] - q[j]) != j - i, heuristic);
			run = new ResolutionRun(settings, "1", "queensPigeons", "3", "1"); // no solution
			assertEquals("s UNKNOWN", run.status(), heuristic);
			assertNull(run.solution(), heuristic);
			// Three queens have no solution, so both runs reach their cutoff: 2 × 2000 = 4000
			// assignments.
			assertEquals("4000", run.last("nbAssignments"), heuristic);
		}
	}

	@Test
	public void aNewRandomAssignmentFollowsEachSolution() throws Exception {
		// three solutions searched: the conflicts of the assignment drawn after a solution are counted anew
		String[] settings = { "//nbSearchedSolutions@value=3", "solver@class=solvers.local.LocalSearchSolver", "search/restarts@nbRuns=2",
				"search/restarts@cutoff=2000" };
		// The returned eight-queens solution is checked for validity in the same way.
		int[] q = new ResolutionRun(settings, "1", "queensPigeons", "8", "1").solution();
		for (int i = 0; i < q.length; i++)
			for (int j = i + 1; j < q.length; j++)
				assertTrue(q[i] != q[j] && Math.abs(q[i] - q[j]) != j - i);
		configure("BestLocal");
		LocalSearchSolver solver = new LocalResolution(new Colouring(3, STAR)).prepare();
		set(solver, 0, 1, 1, 1);
		boolean drawn = false;
		// The draw is random, so up to ten draws are allowed to obtain an assignment different
		// from the one placed.
		for (int i = 0; i < 10 && !drawn; i++) {
			solver.randomSolution();
			drawn = !Arrays.equals(indexes(solver), new int[] { 0, 1, 1, 1 });
		}
		assertTrue(drawn, "a new assignment is drawn");
	}

	@Test
	public void localSearchHandsItsBoundToTheMaxCSPSearch() throws IOException {
		// After configure selects local search, these pairs set a one-unit timeout, enable local
		// preprocessing, switch back to the systematic solver, and replace ArcConsistency twice
		// because each replaceFirst changes one occurrence, in preprocessing and in search.
		configure("BestGlobal", "<timeout value=\"[^\"]*\"", "<timeout value=\"1\"", "localPrepro=\"no\"", "localPrepro=\"yes\"",
				"solvers.local.LocalSearchSolver", "solvers.systematic.SystematicSolver", "propagation.forward.ArcConsistency",
				"propagation.forward.maxCSP.MRDAC2", "propagation.forward.ArcConsistency", "propagation.forward.maxCSP.MRDAC2");
		// K4 with 3 colours: one edge at least is violated, local search finds this optimum
		LocalResolution resolution = new LocalResolution(new Colouring(3, new int[][] { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 2 }, { 1, 3 }, { 2, 3 } }));
		// K4 with 3 colours: four nodes and three colours force two nodes to share one, so at
		// least one edge is violated and one is reachable.
		resolution.solve();
		MaxCSPPropagationTechnique technique = (MaxCSPPropagationTechnique) resolution.getSolver(0).getPreproPropagationTechnique();
		// The bound found by local search is held by the search technique and written back into
		// the configuration.
		assertEquals(1, technique.getUpperBound());
		assertEquals("1", ConfigurationManager.getString(0, "search/propagationTechnique", "upperBound"));
	}
}
