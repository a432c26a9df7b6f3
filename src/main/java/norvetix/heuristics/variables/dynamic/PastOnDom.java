package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;
import norvetix.tools.math.CompositionMaker;

/**
 * A lexicographic combination that maximises the number of adjacent past variables (in binary constraints) then minimises the domain size
 */
public class PastOnDom extends DynamicVariableOrderingHeuristic {
	
	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// Only binary constraints contribute to the past-neighbour count.
		return CompositionMaker.maxMin(variable.getNbAdjacentPastVariablesInBinaryConstraints(), variable.getDomain().getCurrentSize());
	}
}
