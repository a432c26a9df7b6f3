package norvetix.heuristics.variables.dynamic;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;

/**
 * A failure count divided by the domain size; the failure count is currently always zero
 */
public class FailuresOnDom extends DynamicVariableOrderingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The loop adds nothing, so this always returns 0 for a non-empty domain.
		double cpt = 0;
		for(Constraint c : variable.getInvolvingConstraints()){
		}
		return cpt / (double) variable.getDomain().getCurrentSize();
	}
}
