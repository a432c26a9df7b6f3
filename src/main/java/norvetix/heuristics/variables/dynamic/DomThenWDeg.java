package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;
import norvetix.tools.math.CompositionMaker;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * A combination of Dom and WDeg based on a lexicographic combination that minimises the domain size then maximises the weighted degree
 */
public class DomThenWDeg extends DynamicVariableOrderingHeuristic {
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// The weighted degree is truncated to int before being combined with the domain size; the composition is
		// negated, as for DomThenDDeg, to minimise the domain size then maximise the weighted degree.
		return -CompositionMaker.maxMin(variable.getDomain().getCurrentSize(), (int) variable.getWeightedDegree());
	}
}
