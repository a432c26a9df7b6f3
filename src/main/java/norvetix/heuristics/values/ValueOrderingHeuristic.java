package norvetix.heuristics.values;

import norvetix.problem.Variable;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * This is the root class of all value ordering heuristics: it gives the index of the value to be
 * assigned to a selected variable.
 */
public abstract class ValueOrderingHeuristic {

	/** The solver to which the heuristic is attached. */
	protected SystematicSolver solver;

	/**
	 * The solver stays null until this is called, so heuristics reading it must be attached first.
	 */
	public void attachTo(SystematicSolver solver) {
		this.solver = solver;
	}

	/** Returns the index (present in the current domain) of the value to be assigned to the specified variable. */
	public abstract int getBestIndexFor(Variable variable);
}
