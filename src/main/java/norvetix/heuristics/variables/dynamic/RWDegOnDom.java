package norvetix.heuristics.variables.dynamic;

import norvetix.heuristics.values.RWDeg;
import norvetix.problem.Variable;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.elements.Elements;

/**
 * The values for the heuristic RWDeg are stored in the violations array, which can be requested through the class ForwardPropagationTechnique
 */
public class RWDegOnDom extends DynamicVariableOrderingHeuristic {
	
	private int[][] violations;
	
	private int globalBestIndex;
	
	public double getGlobalBestIndex() {
		return this.globalBestIndex;
	}

	/**
	 * Initializes the heuristic : we explicitly associated it with one and only one solver
	 * @param solver The solver to attach this variable ordering heuristic with
	 */
	public void attachTo(SystematicSolver solver) {
		super.attachTo(solver);
		this.violations = ((ForwardPropagationTechnique) solver.getSearchPropagationTechnique()).getViolations();
	}
	
	private double globalBestEvaluation = -1;
	
	protected double evaluate(Variable variable) {
		// The global best is reset when the first future variable is evaluated, so this relies on
		// each scan starting from that variable.
		if (variable == solver.getFirstFutureVariable())
			this.globalBestEvaluation = -1;
		int[] variableViolations = this.violations[variable.getId()];
		// Starting at -1 means any present value, whose ratio is at least 0, becomes the first
		// candidate.
		double bestEvaluation = -1;
		int bestIndex = -1;
		Elements elements = variable.getDomain().getElements();
		for(int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index))
			// This part can be improved by the use of a sorted domain
			if ((double) variableViolations[index] / variable.getDomain().getCurrentSize() > bestEvaluation){
				bestEvaluation = (double) variableViolations[index] / variable.getDomain().getCurrentSize();
				bestIndex = index;
			}
		if(bestEvaluation > this.globalBestEvaluation) {
			this.globalBestIndex = bestIndex;
			// The best value index over the whole scan is shared with the value heuristic RWDeg.
			RWDeg.setBestIndex(this.globalBestIndex);
			this.globalBestEvaluation = bestEvaluation;
		}
		return bestEvaluation;
	}
}
