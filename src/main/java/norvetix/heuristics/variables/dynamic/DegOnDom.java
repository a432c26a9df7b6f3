package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * Let <code>deg(Xi)</code> (resp. <code>|Di|</code>) be the degree of the current variable <code>Xi</code> (resp. the current domain size
 * of the variable <code>Xi</code>).
 * The next variable to instantiate maximizes <code>deg(Xi)/|Di|</code>.
 */
public class DegOnDom extends DynamicVariableOrderingHeuristic {
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The static degree is divided by the current domain size, so the ratio grows as the
		// domain shrinks.
		return ((double) variable.getDegree()) / variable.getDomain().getCurrentSize();	
	}
}
