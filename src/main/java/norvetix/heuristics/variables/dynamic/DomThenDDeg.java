package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;
import norvetix.tools.math.CompositionMaker;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * A combination of Dom and DDeg based on a lexicographic combination that minimises the domain size then maximises the dynamic degree.
 */
public class DomThenDDeg extends DynamicVariableOrderingHeuristic {
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The composition orders by domain size first; negated, it minimises the domain size then maximises the
		// dynamic degree. The maximum variable degree bounds the secondary key so it cannot outweigh the primary one.
		return -CompositionMaker.maxMinD(variable.getDomain().getCurrentSize(), variable.getDynamicDegree(), solver.getProblem().getMaxVariableDegree());
	}
}
