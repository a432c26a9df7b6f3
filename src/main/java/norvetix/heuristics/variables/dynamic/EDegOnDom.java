package norvetix.heuristics.variables.dynamic;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * Each variable carries a weight, increased by beta when the variable is bound by a failing constraint and multiplied by alpha otherwise.
 * The heuristic value for choosing a suitable future variable is [weight(Xi) / |Di|], where |Di| represents the current size of the domain of Xi.
 */
public class EDegOnDom extends DynamicVariableOrderingHeuristic {
	/**
	 * The factor applied to the weight of a variable which is not bound by the failing constraint
	 */
	private double alpha = 0.999;
	
	/**
	 * The increment added to the weight of a variable bound by the failing constraint
	 */
	private double beta = 10.0;

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		Constraint c = null;
		if (c != null) {
			// The weight is raised by beta when the variable is bound by c and decays by alpha
			// otherwise. c is null here, so only the ratio below is computed.
			if(c.isBinding(variable))
				variable.setWeight(variable.getWeight() + beta);
			else
				variable.setWeight(variable.getWeight() * alpha);
		} 
		// The stored weight is divided by the current domain size, and a higher value is
		// preferred.
		return variable.getWeight() / variable.getDomain().getCurrentSize();		
	}

}
