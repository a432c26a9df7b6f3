package norvetix.solvers.local.neighborHeuristics;

import norvetix.constants.NorvetixConstants;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.solvers.Solver;
import norvetix.solvers.local.LocalSearchSolver;

import java.util.Random;

/**
 * This is the root class of the heuristics selecting, at each step of a local search, the neighbor
 * (a variable and a new value for it) of the current complete assignment. The selection
 * (selectNeighbor) sets bestVariable and bestIndex; Variable.TAG as bestVariable stands for a random
 * move. The move is then performed by setNeighbor. Moves recorded in the tabu list (the previous
 * values of the recently changed variables; search/assignmentHeuristic@tabuListSize, 0 when absent)
 * are never selected. With a probability given by search/assignmentHeuristic@randVar (0 when
 * absent), a random move is made instead of a selected one.
 */
public abstract class NeighborHeuristic {

	protected LocalSearchSolver solver;

	protected Random random;

	protected TabuManager tabuManager;

	/** The size of the tabu list (0 for none). */
	private int tabuListSize;

	/** The probability of a random move. */
	protected double randomWalkProbability;

	/** The variable and the index selected for the next move. */
	protected Variable bestVariable;

	protected int bestIndex;

	/** The evolution (of the evaluation) of the selected move, and the one of the best move found for the last examined variable. */
	protected int bestEvolution, localBestEvolution;

	/** The lowest evaluation (weighted number of conflicts) met so far. */
	protected int bestEvaluationEverSeen = Integer.MAX_VALUE;

	/** The variable changed by the last move. */
	protected Variable lastAssignedVariable;

	/** For each variable, the number of times it has been changed. */
	protected int[] counters;

	public LocalSearchSolver getSolver() {
		return solver;
	}

	public void attachTo(LocalSearchSolver solver) {
		this.solver = solver;
		this.random = solver.getResolution().getRandom();
		this.counters = new int[solver.getNbVariables()];
		int level = solver.getLevelInResolution();
		this.tabuListSize = Solver.getInt(level, "search/assignmentHeuristic", "tabuListSize", 0);
		this.tabuManager = new TabuManager(this, tabuListSize);
		this.randomWalkProbability = Solver.getDouble(level, "search/assignmentHeuristic", "randVar", 0.0);
	}

	/** Selects the next move, by setting bestVariable and bestIndex. */
	public abstract void selectNeighbor();

	/** Decides (randomly) whether the next move is a random one; if so, bestVariable is set to Variable.TAG. */
	protected boolean dealWithRandom() {
		// When the probability is 0 or less, no random number is drawn. Since nextDouble is in [0,
		// 1), a probability of 0.1 makes about one move in ten random, and 1 or more makes every
		// move random.
		if (randomWalkProbability <= 0 || random.nextDouble() >= randomWalkProbability)
			return false;
		bestVariable = Variable.TAG;
		return true;
	}

	/**
	 * Returns the index, different from the current one and not tabu, of the value of the specified
	 * variable whose move gives the lowest evolution, provided that this evolution is at most the
	 * specified limit (ties are randomly broken); -1 is returned if there is no such index. The
	 * evolution of the returned move is stored in localBestEvolution.
	 */
	protected int selectIndexOfBestNeighborOf(Variable variable, int limit) {
		if (variable == null)
			return -1;
		Domain domain = variable.getDomain();
		int currentIndex = domain.getUniqueIndex();
		int selectedIndex = -1, nbTies = 0;
		// Starting at the largest int lets the first candidate within the limit be kept.
		localBestEvolution = Integer.MAX_VALUE;
		for (int index = domain.getFirstValidIndex(); index != -1; index = domain.getNextValidIndexAfter(index)) {
			if (index == currentIndex || tabuManager.isTabu(variable, index))
				continue;
			// The bound is the smaller of the limit and the best so far, so the computation may
			// stop early. Any result above that bound is discarded just below.
			int evolution = solver.getConflictManager().computeEvolutionOfUpto(variable, index, Math.min(limit, localBestEvolution));
			if (evolution > limit || evolution > localBestEvolution)
				continue;
			if (evolution < localBestEvolution) {
				localBestEvolution = evolution;
				selectedIndex = index;
				nbTies = 1;
			} else if (random.nextInt(++nbTies) == 0)
				selectedIndex = index;
		}
		// The result is -1 when every index is current, tabu or above the limit;
		// localBestEvolution then stays at the largest int.
		return selectedIndex;
	}

	/**
	 * Performs the selected move (a random one if bestVariable is Variable.TAG), and returns the changed
	 * variable, or null if no move has been selected.
	 */
	public Variable setNeighbor() {
		Variable variable = bestVariable;
		int index = bestIndex;
		if (variable == Variable.TAG) {
			Variable[] variables = solver.getVariables();
			variable = variables[random.nextInt(variables.length)];
			Domain domain = variable.getDomain();
			// With fewer than 2 values, there is no other value to move to, and nothing is
			// changed.
			if (domain.getCurrentSize() < 2)
				return null;
			int currentIndex = domain.getUniqueIndex();
			domain.setUniqueIndex(NorvetixConstants.UNDEFINED);
			index = domain.getRandomIndex();
			// The loop ends because the domain holds at least 2 values.
			while (index == currentIndex)
				index = domain.getRandomIndex();
			// The current index is restored before the move, so the tabu push below records the
			// previous value.
			domain.setUniqueIndex(currentIndex);
		}
		// The selection may leave no variable or an index of -1, as returned by
		// selectIndexOfBestNeighborOf.
		if (variable == null || index < 0)
			return null;
		Domain domain = variable.getDomain();
		if (tabuListSize > 0)
			tabuManager.push(variable, domain.getUniqueIndex());
		domain.setUniqueIndex(index);
		// The conflict manager is updated after the domain change and before the evaluation is
		// read below.
		solver.getConflictManager().updateFromNewAssignmentOf(variable);
		counters[variable.getId()]++;
		lastAssignedVariable = variable;
		bestEvaluationEverSeen = Math.min(bestEvaluationEverSeen, solver.getConflictManager().getCurrentEvaluation());
		return variable;
	}
}
