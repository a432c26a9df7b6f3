package norvetix.heuristics.variables.dynamic;

import norvetix.heuristics.variables.VariableOrderingHeuristic;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * This class must be the super class of every dynamic variable ordering heuristic
 * This class offers lower-level services, especially in order to randomly break ties
 */
public abstract class DynamicVariableOrderingHeuristic extends VariableOrderingHeuristic {

	/**
	 * The number of tied variables according to the microscopic heuristic
	 */
	protected int nbTiedVariables;

	/**
	 * An array of size the number of variables of the problem, to store tied variables for randomization
	 */
	protected Variable[] tiedVariables;

	/**
	 * The best evaluation
	 */
	protected double bestEvaluation;
	
	/**
	 * Whether a future variable with a singleton domain is selected as soon as it is encountered
	 */
	private boolean testAssignSingletons;
	
	/**
	 * Activates the "last-conflict" mode
	 */
	protected int lastMode;
	
	/**
	 * Attaches this heuristic to the specified solver and initializes the tie structures
	 */
	public void attachTo(SystematicSolver solver) {
		super.attachTo(solver);
		// Sized to the number of variables, so even a tie containing every variable fits without
		// overflow.
		this.tiedVariables = new Variable[solver.getNbVariables()];
		this.lastMode = ConfigurationManager.getInt(solver.getLevelInResolution(), "search/variableHeuristic", "last");
	}

	/**
	 * Defining a new tie
	 * @param variable The starting variable of this new tie
	 * @param evaluation The evaluation of this new tie
	 */
	private void startNewTieWith(Variable variable, double evaluation) {
		// Any previous tie is discarded. The old entries beyond index 0 are simply ignored through
		// nbTiedVariables.
		this.bestEvaluation = evaluation;
		this.tiedVariables[0] = variable;
		this.nbTiedVariables = 1;
	}

	/**
	 * Updating the current tie with the specified variable 
	 * @param variable The variable to add in the current tie
	 */
	protected void updateTieWith(Variable variable) {
		double evaluation = computeGlobalEvaluationOf(variable);
		if (randomization) {
			double difference = evaluation - this.bestEvaluation;
			// With randomization, an evaluation more than the limit above the best starts a new
			// tie. One within the limit joins the tie. Example with limit 0.1 and best 2.0: 2.15
			// restarts the tie, 1.95 joins it, and 1.8 is ignored.
			if (difference > randomizationEquivalenceLimit)
				startNewTieWith(variable, evaluation);
			else if (difference >= -randomizationEquivalenceLimit)
				this.tiedVariables[this.nbTiedVariables++] = variable;
		} else {
			// The comparison is strict, so on equal evaluations the first variable encountered is
			// kept.
			if (evaluation > this.bestEvaluation)
				startNewTieWith(variable, evaluation);
		}
	}

	
	/**
	 * Chooses (randomly if necessary) a variable in the tie, according to the selection heuristic
	 * The variable is returned
	 * @return A variable in the current tie
	 */
	protected Variable chooseVariableInTie() {
		assert this.nbTiedVariables > 0;
		// Without randomization only index 0 is meaningful, because ties are never extended.
		return (randomization) ? this.tiedVariables[random.nextInt(this.nbTiedVariables)] : this.tiedVariables[0];
	}

	/**
	 * Does nothing by default; subclasses may override it
	 */ 
	public void initializeBeforeRun() {
	}

	/**
	 * Whether the neighbour forcing mode is activated
	 */
	private boolean neighbourForcing = true;

	private boolean testTest = false;

	/**
	 * The main method to get the next variable
	 * @return The variable having the best evaluation
	 */    
	protected Variable getNextUnpriorityVariable() {
		assert	solver.getVariableManager().getNbFutureVariables() > 0;
		Variable variable;
		
		if (this.lastMode > 0) {
			// The last-conflict variable bypasses evaluation entirely when it exists.
			variable = solver.getLastConflictReasoner().getLastConflictPriorityVariable();
			if (variable != null)
				return variable;
		}
		
		this.nbTiedVariables = 0;
		// Starting from negative infinity guarantees that the first future variable opens a tie,
		// so chooseVariableInTie always finds at least one entry.
		this.bestEvaluation = Double.NEGATIVE_INFINITY;
		if (testTest && testAssignSingletons) {
			variable = solver.getFirstFutureVariable();
			while (variable != null) {
				// A singleton domain is returned immediately, without evaluating the remaining
				// variables.
				if (variable.getCurrentDomainSize() == 1)
					return variable;
				updateTieWith(variable);
				variable = solver.getNextFutureVariableAfter(variable);
			}
		} else {
			variable = solver.getFirstFutureVariable();
			while (variable != null) {
				updateTieWith(variable);
				variable = solver.getNextFutureVariableAfter(variable);
			}
		}
		
		// Choosing the variable among tied ones (we apply randomization if the option is dynamically activated)
		return chooseVariableInTie();
	}

	/**
	 * Displays the tie among the previous generated variables, and the current depth of the search tree  
	 */
	public void displayCurrentTie() {
		System.out.println();
		System.out.print("Current tie at depth "+solver.getCurrentDepth());
		System.out.print(" with "+this.nbTiedVariables+" variables : ");
		for (int i = 0; i < this.nbTiedVariables; i++)
			System.out.print(" "+this.tiedVariables[i].getId());
		System.out.println();
	}
}
