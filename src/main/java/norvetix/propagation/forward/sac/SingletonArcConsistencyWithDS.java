package norvetix.propagation.forward.sac;

import norvetix.constants.NorvetixConstants;
import norvetix.problem.Variable;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.propagation.forward.sac.inferenceManagers.InferenceManager;
import norvetix.propagation.forward.sac.inferenceManagers.InferenceManagerBound1;
import norvetix.propagation.forward.sac.inferenceManagers.InferenceManagerBoundFull;
import norvetix.solvers.Solver;
import norvetix.tools.elements.Elements;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * Bound singleton arc consistency with storage of the inferences: after arc consistency, the smallest and the greatest
 * values of each future variable are tested (a singleton test assigns the value and enforces arc consistency), and a
 * bound whose test fails is removed, until a fixpoint is reached. What a successful test infers on the other domains
 * is stored by an inference manager, and reapplied (instead of being propagated again) when the same bound is tested
 * again. With the setting spac, the manager (InferenceManagerBound1) stores the bounds of the other domains and also
 * exploits them between bounds (strong path arc consistency); otherwise, the manager (InferenceManagerBoundFull) stores
 * all the values removed from the other domains. During search, the inferences are forgotten and the technique is
 * enforced again after each decision.
 */
public class SingletonArcConsistencyWithDS extends ForwardPropagationTechnique {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The manager storing the inferences of the singleton tests. */
	protected InferenceManager inferenceManager;

	/** The bound (MIN or MAX) being tested, NO outside of singleton tests. */
	protected NorvetixConstants.MinMaxNo currentMinMaxNo = NorvetixConstants.MinMaxNo.NO;

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	public NorvetixConstants.MinMaxNo getCurrentMinMaxNo() {
		return currentMinMaxNo;
	}

	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		inferenceManager = buildInferenceManager();
	}

	/**
	 * @return the inference manager selected by the setting spac
	 */
	protected InferenceManager buildInferenceManager() {
		if (ConfigurationManager.getBoolean(getLevel(), getPhase() + "/" + "propagationTechnique", "spac"))
			return new InferenceManagerBound1(this);
		return new InferenceManagerBoundFull(this);
	}

	@Override
	public boolean guaranteeConsistencyOfValueSingletons() {
		return !limited;
	}

	/**
	 * Records, after the successful singleton test of the given value, what it inferred.
	 */
	protected void updateInferences(Variable x, int a) {
		inferenceManager.updateInferences(x, a);
	}

	/**
	 * Performs the singleton test of the given value, which is the given bound of the domain of x: the stored
	 * inferences of this bound are reapplied and arc consistency is enforced; the inferences are stored again if the
	 * test succeeds. Everything is undone afterwards.
	 *
	 * @return <code>false</code> if the test fails (the value is singleton arc inconsistent)
	 */
	protected boolean singletonTest(Variable x, int a, NorvetixConstants.MinMaxNo bound) {
		nbSingletonTests++;
		currentMinMaxNo = bound;
		solver.doAssignment(x, a);
		boolean consistent = inferenceManager.exploitInferences(x, a) && checkConsistencyOfPropagationSet();
		if (consistent)
			updateInferences(x, a);
		solver.undoAssignmentOf(x);
		solver.undoPropagationOf(x);
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
		currentMinMaxNo = NorvetixConstants.MinMaxNo.NO;
		return consistent;
	}

	/**
	 * Removes the given value whose singleton test has failed, and enforces arc consistency.
	 *
	 * @return <code>false</code> if a domain wipe-out occurs
	 */
	protected boolean removeSingletonArcInconsistentValue(Variable x, int a) {
		nbEffectiveSingletonTests++;
		x.getDomain().removeElementAt(a);
		return super.checkConsistencyAfterRefutationOf(x, solver.getCurrentDepth());
	}

	/**
	 * Tests the given bound of the domain of x until it succeeds.
	 *
	 * @return <code>false</code> if a domain wipe-out occurs
	 */
	protected boolean checkBound(Variable x, NorvetixConstants.MinMaxNo bound) {
		Elements elements = x.getDomain().getElements();
		while (true) {
			int a = bound.isMin() ? elements.getFirstPresent() : elements.getLastPresent();
			if (singletonTest(x, a, bound))
				return true;
			if (!removeSingletonArcInconsistentValue(x, a))
				return false;
		}
	}

	/**
	 * Tests the bounds of all future variables until no more value is removed.
	 *
	 * @return <code>false</code> if a domain wipe-out occurs
	 */
	protected boolean makeBoundSAC() {
		long nbEffectiveSingletonTestsBefore = -1;
		while (nbEffectiveSingletonTests != nbEffectiveSingletonTestsBefore) {
			nbEffectiveSingletonTestsBefore = nbEffectiveSingletonTests;
			for (Variable x : solver.getVariables()) {
				if (x.isAssigned())
					continue;
				if (!checkBound(x, NorvetixConstants.MinMaxNo.MIN))
					return false;
				if (x.getCurrentDomainSize() > 1 && !checkBound(x, NorvetixConstants.MinMaxNo.MAX))
					return false;
			}
		}
		return true;
	}

	@Override
	public boolean checkConsistency() {
		propagationSet.fill();
		if (!checkConsistencyOfPropagationSet())
			return false;
		return makeBoundSAC();
	}

	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {
		if (!super.checkConsistencyAfterAssignmentOf(variable))
			return false;
		inferenceManager.removeInferences();
		return makeBoundSAC();
	}

	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		if (!super.checkConsistencyAfterRefutationOf(variable, variableDepth))
			return false;
		inferenceManager.removeInferences();
		return makeBoundSAC();
	}
}
