package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * Let <code>ddeg(Xi)</code> (resp. <code>|Di|</code>) be the number of constraints involving the current variable <code>Xi</code> and at least
 * two future variables (resp. the current domain size of the variable <code>Xi</code>).
 * The next variable to instantiate maximizes <code>ddeg(Xi)/|Di|</code>.
 */
public class DDegOnDom extends DynamicVariableOrderingHeuristic {
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The cast forces floating-point division. Example: dynamic degree 3 with 4 values left
		// gives 0.75, where integer division would give 0.
		return ((double) variable.getDynamicDegree()) / variable.getDomain().getCurrentSize();	
	}
}
