package norvetix.propagation.forward.sac;

import norvetix.problem.Variable;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.Solver;
import norvetix.tools.elements.Elements;

/**
 * Singleton arc consistency (SAC): a value (x,a) is removed when the problem obtained by assigning a to x is found
 * arc inconsistent (a singleton test). The technique first enforces arc consistency, then the concrete algorithm
 * (makeSAC) performs the singleton tests until a fixpoint is reached. The tests are made at the depth following the
 * current one (through assignments of the solver), so that their reductions are undone with the assignments. During
 * search, singleton arc consistency is maintained after each decision.
 */
public abstract class SingletonArcConsistency extends ForwardPropagationTechnique {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The number of singleton tests made on a value that was the only one of its domain. */
	protected int nbFoundSingletons;

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	public int getNbFoundSingletons() {
		return nbFoundSingletons;
	}

	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		// Built after super.attachTo, once the forward structures of this technique exist.
		buildInferenceManager();
	}

	/**
	 * Builds the structures in which the concrete algorithm records what the singleton tests infer (nothing by
	 * default); called once the technique is attached.
	 */
	protected void buildInferenceManager() {
	}

	/**
	 * Enforces arc consistency after the assignment of the given variable (the propagation made by singleton tests).
	 */
	public boolean checkArcConsistencyAfterAssignmentOf(Variable variable) {
		// This calls the parent version directly, so that it does not run makeSAC as the
		// overridden method does. Singleton tests rely on this to propagate without recursing.
		return super.checkConsistencyAfterAssignmentOf(variable);
	}

	/**
	 * Enforces arc consistency after the reduction of the domain of the given variable.
	 */
	public boolean checkArcConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		return super.checkConsistencyAfterRefutationOf(variable, variableDepth);
	}

	/**
	 * Performs singleton tests, from the current (arc consistent) state, until singleton arc consistency is reached.
	 *
	 * @return <code>false</code> if a domain wipe-out occurs
	 */
	protected abstract boolean makeSAC();

	@Override
	public boolean guaranteeConsistencyOfValueSingletons() {
		// A limited propagation gives no guarantee on singleton values.
		return !limited;
	}

	@Override
	public boolean checkConsistency() {
		// Every revision is queued. makeSAC starts only from an arc consistent state.
		propagationSet.fill();
		if (!checkConsistencyOfPropagationSet())
			return false;
		return makeSAC();
	}

	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {
		// makeSAC runs only if arc consistency has not already failed.
		return checkArcConsistencyAfterAssignmentOf(variable) && makeSAC();
	}

	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		return checkArcConsistencyAfterRefutationOf(variable, variableDepth) && makeSAC();
	}

	/**
	 * Control method (used in assertions): checks that no singleton test fails on any value (any bound with bound
	 * consistency) of any future variable.
	 */
	public boolean controlSingletonArcConsistency() {
		for (Variable variable : solver.getVariables()) {
			if (variable.isAssigned())
				continue;
			Elements elements = variable.getDomain().getElements();
			for (int index = elements.getFirstPresent(); index != -1; index = boundConsistency && index != elements.getLastPresent() ? elements.getLastPresent() : elements.getNextPresent(index)) {
				// The test runs at the next depth. Undoing the assignment and its propagation
				// restores the domains.
				solver.doAssignment(variable, index);
				boolean consistent = checkArcConsistencyAfterAssignmentOf(variable);
				solver.undoAssignmentOf(variable);
				solver.undoPropagationOf(variable);
				// Arc consistency during the test moved the recorded supports, so they are
				// restored to the current depth.
				supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
				if (!consistent) {
					System.out.println(" " + variable + " <- " + index + " is not singleton arc consistent");
					return false;
				}
			}
		}
		return true;
	}
}
