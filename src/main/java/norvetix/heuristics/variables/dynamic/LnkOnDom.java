package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * The number of adjacent future variables divided by the domain size
 */
public class LnkOnDom extends DynamicVariableOrderingHeuristic {
	
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// Only adjacent variables that are still future are counted. The cast avoids integer
		// division.
		return (double) variable.getNbAdjacentFutureVariables() / variable.getDomain().getCurrentSize();	
	}
}
