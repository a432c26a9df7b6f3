package norvetix.heuristics.variables.dynamic;

import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.DecisionManager;

/**
 * The inverse of the product of the stored average unsatisfiable tree size of a variable and of its domain size
 */
public class TreeOnDom extends DynamicVariableOrderingHeuristic {
	
	private DecisionManager decisionManager;

	public void initializeBeforeRun() {
		this.decisionManager = solver.getDecisionManager();
		// This heuristic cannot work without a decision manager.
		if (this.decisionManager == null)
			throw new IncompatiblePropertiesException();
	}

	/**
	 * Evaluates the specified variable
	 * @param variable The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected double evaluate(Variable variable) {
		// A larger average unsatisfiable tree size or a larger domain lowers the score.
		return 1.0 / (this.decisionManager.getTreeSizeStatistiker().getAverageUnsatisfiableTreesSize(variable) * variable.getDomain().getCurrentSize()); 
	}
}
