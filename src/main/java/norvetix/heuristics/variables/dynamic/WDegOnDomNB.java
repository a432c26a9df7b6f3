package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * The next variable to instantiate maximizes wdeg(Xi)/|Di|.
 */
public class WDegOnDomNB extends DynamicVariableOrderingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The cached weighted degree must equal a fresh computation.
		assert variable.getWeightedDegree() == variable.computeWeightedDegree();
		return ((double) variable.getWeightedDegree()) / variable.getDomain().getCurrentSize();
	}
}
