package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * The number of constraints involving the current variable and at least two future variables is computed.
 * The variable with the greatest dynamic degree is selected. Ties can be broken by choosing any variable.
 */
public class DDeg extends DynamicVariableOrderingHeuristic {
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// A larger dynamic degree is preferred, since the tie logic keeps the highest evaluation.
		return variable.getDynamicDegree();
	}
}
