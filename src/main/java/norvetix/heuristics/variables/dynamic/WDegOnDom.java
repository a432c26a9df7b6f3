package norvetix.heuristics.variables.dynamic;

import norvetix.problem.Variable;
import norvetix.tools.KMeansClustering;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * A heuristic for choosing the next variable to instantiate during the search.
 * The next variable to instantiate maximizes wdeg(Xi)/|Di|; the weighted degrees may be reset between runs.
 */
public class WDegOnDom extends DynamicVariableOrderingHeuristic {
	
	class WeigthClustering extends KMeansClustering {
		public int getNbValues() {
			return WDegOnDom.this.solver.getNbVariables();
		}
		public long getValue(int index) {
			return WDegOnDom.this.solver.getVariable(index).getWeightedDegree();
		}
	}
	
	/**
	 * Static, so the run count is shared by every instance in the JVM.
	 */
	private static int nbRuns = 0;
	
	private static int resetPeriod = Integer.MAX_VALUE;
	
	private WeigthClustering wc;
	
	public void initializeBeforeRun() {
		nbRuns++;
		final String s = "search/variableHeuristic";

		resetPeriod = ConfigurationManager.getInt(solver.getLevelInResolution(), s, "resetPeriod");
		resetPeriod = ConfigurationManager.getInt(solver.getLevelInResolution(), s, "resetPeriod");
		// A value of -1 means weights are never reset periodically.
		if (resetPeriod == -1)
			resetPeriod = Integer.MAX_VALUE;
		if (resetPeriod == 0) {	// threshold computed by clustering the weighted degrees
			if (this.wc == null)
				this.wc = new WeigthClustering();
			// The clustering threshold splits the variables: those at or below it drop to 0, and
			// those above it are capped at the threshold.
			long weight = this.wc.recluster();
			for (Variable variable : this.solver.getVariables()) {
				if (variable.getWeightedDegree() <= weight)
					variable.setWeightedDegree(0);
				else
					variable.setWeightedDegree(weight);
			}
		} else if ((nbRuns %resetPeriod) == 0) {
			this.solver.getProblem().resetWeightedDegrees();
		}
	}
	
	protected double evaluate(Variable variable) {
		// The cast forces floating-point division.
		return ((double) variable.getWeightedDegree()) / variable.getDomain().getCurrentSize();
	}
}
