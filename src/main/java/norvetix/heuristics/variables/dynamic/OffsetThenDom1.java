package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;
import norvetix.propagation.forward.maxCSP.MaxCSPPropagationTechnique;
import norvetix.tools.math.CompositionMaker;

/**
 * A lexicographic combination of the offset of the AIC-lazy MaxCSP heuristic and of the current domain size
 * See class MaxCSPPropagationTechnique for details on the AIC-lazy MaxCSP heuristic
 */
public class OffsetThenDom1 extends DynamicVariableOrderingHeuristic {

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		MaxCSPPropagationTechnique maxCSP = (MaxCSPPropagationTechnique) variable.getProblem().getSolver().getPreproPropagationTechnique();
		// The AIC offset comes first. The maximum domain size bounds the secondary key. The cast
		// holds only with a MaxCSP preprocessing technique.
		return CompositionMaker.maxMax(maxCSP.getAicOffsetOf(variable), variable.getCurrentDomainSize(), solver.getProblem().getMaxVariableDomainSize());
	}
}
