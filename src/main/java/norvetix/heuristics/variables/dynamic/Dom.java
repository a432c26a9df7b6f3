package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * The variables are evaluated by their current domain size |D|.
 */
public class Dom extends DynamicVariableOrderingHeuristic {
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The size is negated since the highest evaluation wins: the smallest domain is preferred.
		return -variable.getDomain().getCurrentSize();	
	}
}
