/*
 * Chooses the variable and value index of a move by scanning every variable from a random start,
 * wrapping around, keeping the lowest evolution and breaking ties by the lower counter. A first
 * pass looks only at variables whose evaluation exceeds limitImprovement. A second pass over the
 * others runs only when the first found no evolution below -limitImprovement.
 */
package norvetix.solvers.local.neighborHeuristics;

import norvetix.problem.Variable;

public class BestGlobal extends NeighborHeuristic {

	private int tieSize;

	private int limitImprovement = 0; 

	private void dealWith(Variable x, boolean sign) {
		if (x == lastAssignedVariable)
			return;
		int evaluation = solver.getConflictManager().getCurrentEvaluationOf(x);
		if (bestEvolution < -evaluation)
			return;
		// Relational binds before ==, so with a limit of 0 an evaluation of 3 is kept when sign is
		// true and skipped when false, and an evaluation of 0 is the reverse.
		if (evaluation <= limitImprovement == sign) // (distance impr <=> sign)
			return;
		int a =	selectIndexOfBestNeighborOf(x, bestEvolution);
		if (a < 0) 
			return;
		// neighbor with best move
		assert (localBestEvolution <= bestEvolution);
		if (localBestEvolution < bestEvolution) {
			tieSize = 1;
			bestIndex = a;
			bestVariable = x;
			bestEvolution = localBestEvolution;
		} else if (localBestEvolution == bestEvolution) {
			// tie breaking
			if (counters[x.getId()] < counters[bestVariable.getId()]) {
				bestIndex = a;
				bestVariable = x;
			}
		}
	}
	
	@Override
	public void selectNeighbor() {
		tieSize = 0;
		bestVariable = null;
		bestIndex = -1;
		bestEvolution = Integer.MAX_VALUE;
		Variable[] xs = solver.getVariables();
		int i = random.nextInt(xs.length);
		// starting with positive distance
		for (int j = i; j < xs.length; j++)
			dealWith(xs[j], true);
		for (int j = 0; j < i; j++)
			dealWith(xs[j], true);

		// if no improving distance, also attempting on the oposite side
		if (bestEvolution >= -limitImprovement) {
			for (int j = i; j < xs.length; j++)
				dealWith(xs[j], false);
			for (int j = 0; j < i; j++)
				dealWith(xs[j], false);
		}
		assert (bestVariable != null);
		assert ((!tabuManager.isTabu(bestVariable, bestIndex)) || (bestEvolution == bestEvaluationEverSeen));
	}

}
