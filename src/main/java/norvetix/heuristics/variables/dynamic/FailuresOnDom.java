package norvetix.heuristics.variables.dynamic;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;

/**
 * A failure count divided by the domain size; the failure count of a variable is the sum of the weighted degrees of the
 * constraints involving it (the weighted degree of a constraint counts its failures)
 */
public class FailuresOnDom extends DynamicVariableOrderingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// Unlike WDegTightOnDom, every involving constraint counts, whatever its number of future variables.
		double cpt = 0;
		for(Constraint c : variable.getInvolvingConstraints()){
			cpt += c.getWeightedDegree();
		}
		return cpt / (double) variable.getDomain().getCurrentSize();
	}
}
