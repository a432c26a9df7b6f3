package norvetix.heuristics.variables.dynamic;

import norvetix.exceptions.UnreachableCodeException;
import norvetix.heuristics.variables.VariableOrderingHeuristic;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * This class must be the super class of every dynamic variable selecting heuristic
 */
public abstract class DynamicVariableSelectingHeuristic extends VariableOrderingHeuristic {

	/**
	 * The best evaluation
	 */
	protected double bestEvaluation;
	
	/**
	 * Whether the best evaluation corresponds to the last (and not the first) encountered variable
	 */
	protected boolean last;
	
	/**
	 * The selection weight of each variable, indexed by variable id
	 */
	protected double[] probabilityDistribution;
	
	/**
	 * Attaches this heuristic to the specified solver and allocates the probability distribution
	 */
	public void attachTo(SystematicSolver solver) {
		super.attachTo(solver);
		// Indexed by variable id, and reused on every call.
		this.probabilityDistribution = new double[solver.getNbVariables()];
	}
	
	/**
	 * Does nothing by default; subclasses may override it
	 */ 
	public void initializeBeforeRun() {
	}

	/**
	 * The main method to get the next variable
	 * @return A future variable drawn according to the probability distribution
	 */    
	protected Variable getNextUnpriorityVariable() {
		assert	solver.getVariableManager().getNbFutureVariables() > 0;
		// Only future variables set these bounds, so past entries do not affect the scaling.
		double sum, maxProbability = -Double.MAX_VALUE, minProbability = Double.MAX_VALUE;
		
		// Computing all variable probabilities within the distribution and : the maximal one and the minimal one
		for(int i=0; i<solver.getNbVariables(); i++) {
			if (solver.getVariable(i).isFuture()) {
				this.probabilityDistribution[i] = computeGlobalEvaluationOf(solver.getVariable(i));
				maxProbability = Math.max(maxProbability, this.probabilityDistribution[i]);
				minProbability = Math.min(minProbability, this.probabilityDistribution[i]);
			}
		}
		
		// If maximum and minimum are the same, the first future variable is selected
		if (maxProbability == minProbability) {
			// Equal bounds would make the exponential scaling divide by zero, so the first future
			// variable is returned instead.
			return solver.getFirstFutureVariable();
		}
		
		// Computing the sum and transform each probability if necessary
		sum = 0;
		if (this.randomizationEquivalenceLimit >= 1) {
			// max % selection
			for(int i=0; i<this.probabilityDistribution.length; i++) {
				// A limit of 1 or more gives weight 1 only to the variables at the maximum, and 0
				// to all others.
				if ((solver.getVariable(i).isFuture()) && !(this.probabilityDistribution[i] < maxProbability)) {
					sum += (this.probabilityDistribution[i] = 1.0);
				} else
					this.probabilityDistribution[i] = 0.0;
			}
		} else if (this.randomizationEquivalenceLimit <= 0) {
			// uniform random selection
			for (int i=0; i<this.probabilityDistribution.length; i++)
				if (!solver.getVariable(i).isFuture())
					this.probabilityDistribution[i] = 0.0;
				else
					sum += (this.probabilityDistribution[i] = 1.0);
		} else {
			// exponential distribution
			double minScale = this.randomizationEquivalenceLimit / (1 - this.randomizationEquivalenceLimit);
			for(int i=0; i<this.probabilityDistribution.length; i++) {
				if (!solver.getVariable(i).isFuture()) {
					this.probabilityDistribution[i] = 0.0;
				} else {
					// The weight is minScale raised to the normalised evaluation, from minScale^0
					// = 1 at the minimum to minScale at the maximum. Example with limit 0.8:
					// minScale is 4, so the best variable is four times as likely as the worst.
					// Below 0.5, the worst variables are favoured.
					sum += (this.probabilityDistribution[i] = Math.pow(minScale, (this.probabilityDistribution[i] - minProbability) / (maxProbability - minProbability)));
				}
			}
		}
		
		// Generating a random number between 0 and "sum"
		double chosen = random.nextDouble() * sum;
		sum = 0;
		for (int currentVariable = 0; currentVariable < solver.getNbVariables(); currentVariable++) {
			sum += this.probabilityDistribution[currentVariable];
			// This walks the cumulative weights. Past variables have weight 0, so they can never
			// be picked.
			if (chosen < sum)
				return solver.getVariable(currentVariable);
		}
		
		throw new UnreachableCodeException("chosen : "+chosen+", totalProbability : "+sum);
	}
}
