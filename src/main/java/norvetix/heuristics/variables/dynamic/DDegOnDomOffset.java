package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;
import norvetix.propagation.forward.maxCSP.MaxCSPPropagationTechnique;

/**
 * This class works like class DDegOnDom, except the multiplication by an offset of the AIC-lazy MaxCSP heuristic
 * See class MaxCSPPropagationTechnique for details on the AIC-lazy MaxCSP heuristic
 */
public class DDegOnDomOffset extends DynamicVariableOrderingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		MaxCSPPropagationTechnique maxCSP = (MaxCSPPropagationTechnique) variable.getProblem().getSolver().getPreproPropagationTechnique();
		// This cast only holds when the preprocessing propagation technique is a
		// MaxCSPPropagationTechnique. The offset scales the ddeg/dom ratio.
		return maxCSP.getAicOffsetOf(variable) * (((double) variable.getDynamicDegree()) / variable.getDomain().getCurrentSize());
	}
}
