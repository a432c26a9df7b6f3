package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;
import norvetix.tools.math.CompositionMaker;

/**
 * This heuristic was defined for the Eternity Puzzle : a dom/mindist heuristic
 */
public class Eternity extends DynamicVariableOrderingHeuristic {
	
	/**
	 * Returns the minimal distance between the specified variable and the pivot variables
	 * @param variable The variable for which the distance is computed
	 * @return The minimal distance between the specified variable and the pivot variables
	 */
	private int getMinDistanceWithPivots(Variable variable) {
		// With no priority variables this stays at Integer.MAX_VALUE.
		int minDistance = Integer.MAX_VALUE;
		for (Variable pivot : this.priorityVariables) {
			// Manhattan distance on a grid 16 cells wide
			int distance = Math.abs((variable.getId() % 16) - (pivot.getId() % 16)) + Math.abs((variable.getId() / 16) - (pivot.getId() / 16));
			if (distance < minDistance)
				minDistance = distance;
		}
		return minDistance;
	}

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The distance to the nearest pivot is the primary key and the domain size the secondary
		// key.
		return CompositionMaker.minMin(getMinDistanceWithPivots(variable), variable.getDomain().getCurrentSize());
	}
}
