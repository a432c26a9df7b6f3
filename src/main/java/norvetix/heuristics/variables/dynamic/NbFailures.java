package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * The sum of the weighted degree and the dynamic degree of a variable
 */
public class NbFailures extends DynamicVariableOrderingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */    
	protected double evaluate(Variable variable) {
		// The failure weight and the current dynamic degree are summed unscaled.
		return (variable.getWeightedDegree()+variable.getDynamicDegree());
	}
}
