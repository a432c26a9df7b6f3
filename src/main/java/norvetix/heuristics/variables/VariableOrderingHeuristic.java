package norvetix.heuristics.variables;

import norvetix.problem.Variable;
import norvetix.solvers.Solver;
import norvetix.solvers.systematic.SystematicSolver;

import java.util.Random;

/**
 * This is the root class of all variable ordering heuristics. The next variable to be assigned is
 * the first future priority variable, if any, and otherwise the variable chosen by the heuristic
 * itself (the one with the highest evaluation).
 */
public abstract class VariableOrderingHeuristic {

	/** The solver to which the heuristic is attached. */
	protected SystematicSolver solver;

	/** The random generator of the resolution, used to break ties. */
	protected Random random;

	/** Indicates if ties are randomly broken. */
	protected boolean randomization;

	/** The difference below which two evaluations are considered as equivalent when ties are randomly broken. */
	protected double randomizationEquivalenceLimit;

	/** The variables that must be assigned first (in this order). */
	protected Variable[] priorityVariables;

	/**
	 * Attaches this heuristic to the specified solver. The priority variables are initially those
	 * given by the problem.
	 */
	public void attachTo(SystematicSolver solver) {
		// Must be set first: resetPriorityVariables, called at the end, reads the problem through
		// this field.
		this.solver = solver;
		this.random = solver.getResolution().getRandom();
		// Settings are read for the level of this solver in the resolution, so nested solvers can
		// be configured apart.
		int level = solver.getLevelInResolution();
		this.randomization = Solver.getBoolean(level, "search/variableHeuristic", "randomization", false);
		this.randomizationEquivalenceLimit = Solver.getDouble(level, "search/variableHeuristic", "equiv", 0.0);
		// With no prior call to setPriorityVariables, the problem's priority variables are used.
		resetPriorityVariables();
	}

	/** Does nothing by default; called before each run. */
	public void initializeBeforeRun() {
	}

	/**
	 * Evaluates the specified variable (the higher, the better).
	 * 
	 * @param variable
	 *            The variable to evaluate
	 * @return The evaluation of this variable
	 */
	protected abstract double evaluate(Variable variable);

	/** Returns the evaluation of the specified variable, used to compare it with the other ones. */
	public double computeGlobalEvaluationOf(Variable variable) {
		return evaluate(variable);
	}

	/** Returns the variable selected by the heuristic itself, priority variables being ignored. */
	protected abstract Variable getNextUnpriorityVariable();

	/** Returns the next variable to be assigned. */
	public Variable getNextVariable() {
		// Priority variables are taken in array order; those already assigned are skipped.
		for (Variable variable : priorityVariables)
			if (variable.isFuture())
				return variable;
		// Reached when every priority variable is assigned, or when there is none.
		return getNextUnpriorityVariable();
	}

	/** Restores the priority variables given by the problem. */
	public void resetPriorityVariables() {
		priorityVariables = solver.getProblem().getPriorityVariables();
	}

	/** The two specified variables become the priority variables. */
	public void setPriorityVariables(Variable x, Variable y) {
		// Replaces the problem's priority variables until resetPriorityVariables is called.
		priorityVariables = new Variable[] { x, y };
	}

	/**
	 * The specified variables become the priority variables, the two specified variables (which must
	 * belong to the array) being moved (by swapping) to the first two positions of the array.
	 */
	public void setPriorityVariables(Variable[] variables, Variable x, Variable y) {
		// The array is reordered in place and kept as it is, not copied, so later changes by the
		// caller are seen here. x is placed before y, so y is found wherever the first swap left
		// it.
		moveTo(variables, x, 0);
		moveTo(variables, y, 1);
		priorityVariables = variables;
	}

	/**
	 * Swaps the variable (found by identity) with the one at the given position; leaves the array
	 * unchanged if the variable is absent.
	 */
	private static void moveTo(Variable[] variables, Variable variable, int position) {
		for (int i = 0; i < variables.length; i++)
			if (variables[i] == variable) {
				variables[i] = variables[position];
				variables[position] = variable;
				return;
			}
	}
}
