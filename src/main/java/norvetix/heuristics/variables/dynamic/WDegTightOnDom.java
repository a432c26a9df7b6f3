package norvetix.heuristics.variables.dynamic;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;

/**
 * A variant of the heuristic wdeg/dom, where we only take into account the constraints involving at least two future variables. Therefore, the
 * weighted degree is computed on these constraints only.
 */
public class WDegTightOnDom extends DynamicVariableOrderingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		double cpt = 0;
		for (Constraint c : variable.getInvolvingConstraints()) {
			// Only constraints that still have at least two future variables add their weight.
			if (c.getNbFutureVariables() >= 2) {
				cpt += c.getWeightedDegree();
			}
		}
		// The summed weights are divided by the current domain size, and a higher value is
		// preferred.
		return cpt / variable.getDomain().getCurrentSize();		
	}
}
