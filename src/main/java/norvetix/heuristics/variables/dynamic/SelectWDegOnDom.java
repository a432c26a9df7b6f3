package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * A selecting heuristic where the next variable is drawn at random according to its wdeg/dom evaluation
 */
public class SelectWDegOnDom extends DynamicVariableSelectingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The cached weighted degree must match a fresh computation.
		assert variable.getWeightedDegree() == variable.computeWeightedDegree();
		return (double) variable.getWeightedDegree() / variable.getDomain().getCurrentSize();
	}
}
