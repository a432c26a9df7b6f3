package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * Pick up a variable at random given a uniform distribution.
 */
public class DRand extends DynamicVariableOrderingHeuristic {
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// Each call draws a fresh value, so the maximum falls on a uniformly random future
		// variable.
		return random.nextDouble();
	}
}
