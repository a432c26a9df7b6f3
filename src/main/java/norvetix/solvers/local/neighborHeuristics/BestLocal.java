/*
 * Picks a move by first letting dealWithRandom choose, and otherwise takes the variable with the
 * highest evaluation other than the last assigned one, together with its best neighbor index.
 */
package norvetix.solvers.local.neighborHeuristics;

import norvetix.problem.Variable;

public class BestLocal extends NeighborHeuristic {

	/**
	 * Keeps the highest evaluation (the lowest negated one), skipping the last assigned variable,
	 * and returns null if every variable is skipped.
	 */
	protected Variable getVariableWithMostConflicts() {
		int tieSize = 0;
		Variable mostConflictedVariable = null;
		int evaluationOfMostConflictedVariable = Integer.MAX_VALUE;
		for (Variable variable : solver.getVariables()) {
			if (variable != lastAssignedVariable) {
				int evaluation = -solver.getConflictManager().getCurrentEvaluationOf(variable);
				if (evaluation < evaluationOfMostConflictedVariable) {
					tieSize = 1;
					mostConflictedVariable = variable;
					evaluationOfMostConflictedVariable = evaluation;
				} else if (evaluation == evaluationOfMostConflictedVariable) {
					tieSize++;
					// Each tie replaces the choice with probability 1/tieSize, so among three tied
					// variables each ends up selected with chance 1/3.
					if (random.nextDouble() < 1.0 / tieSize)
						mostConflictedVariable = variable;
				}
			}
		}
		return mostConflictedVariable;
	}

	@Override
	public void selectNeighbor() {
					boolean selected = dealWithRandom();
					if (!selected) {
						bestVariable = getVariableWithMostConflicts();
						bestIndex = selectIndexOfBestNeighborOf(bestVariable, Integer.MAX_VALUE);
						// A negative index means no neighbor was found for that variable, so
						// Variable.TAG is stored as the selection instead.
						if (bestIndex < 0) {
							bestVariable = Variable.TAG;
							// indicator for random move
						}
					}

	}
}
