package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * Let wdeg(Xi) be the weighted degree of a specific variable.
 * The next variable to instantiate maximizes wdeg(Xi).
 */
public class WDeg extends DynamicVariableOrderingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// Only the weighted degree counts; the domain size is ignored.
		return variable.getWeightedDegree();
	}
}
