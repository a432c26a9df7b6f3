package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;
import norvetix.tools.math.CompositionMaker;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * A combination of Dom and Deg based on a lexicographic combination that minimises the domain size then maximises the degree.
 */
public class DomThenDeg extends DynamicVariableOrderingHeuristic {
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// This works like DomThenDDeg but uses the static degree, bounded by the maximum variable
		// degree.
		return -CompositionMaker.maxMinD(variable.getDomain().getCurrentSize(), variable.getDegree(), solver.getProblem().getMaxVariableDegree());
	}
}
