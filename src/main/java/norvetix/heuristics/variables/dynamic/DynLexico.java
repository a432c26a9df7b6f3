package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * This is a dynamic lexicographic heuristic.
 * Each variable is evaluated by the position at which it has been defined in the problem
 */
public class DynLexico extends DynamicVariableOrderingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The id is negated since the highest evaluation wins: the first defined variable is preferred.
		return -variable.getId();
	}
}
