package norvetix.learning;

import norvetix.problem.Variable;
import norvetix.propagation.propagationSets.PropagationSet;
import norvetix.solvers.Solver;
import norvetix.solvers.systematic.DecisionManager;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * This is the root class of the managers of nogoods recorded during search. A nogood is a clause of
 * decisions (encoded by the decision manager): at least one of them must hold. The configuration
 * (search/nogoodRecording) gives the mode (1 for PEIGNE_RECORDING, 2 for MINIMAL_PEIGNE_RECORDING, 3
 * for MINIMAL_NOGOOD_RECORDING) and whether the weighted degrees of the variables of a violated nogood
 * are incremented (incrementWeight).
 */
public abstract class NogoodManager {

	/**
	 * The order of these constants must match the modes 1, 2 and 3, because the constructor picks
	 * a constant by its position in values().
	 */
	public enum NogoodConfiguration {
		/** Nogoods extracted, at each restart, from the negative decisions of the current branch. */
		PEIGNE_RECORDING,
		/** Idem, but nogoods coming from failed assignments are minimized. */
		MINIMAL_PEIGNE_RECORDING,
		/** Minimal nogoods extracted from the current branch when it fails. */
		MINIMAL_NOGOOD_RECORDING
	}

	protected SystematicSolver solver;

	protected DecisionManager decisionManager;

	/** The propagation set of the search technique, updated after the inferences made from nogoods. */
	protected PropagationSet set;

	protected NogoodConfiguration nogoodConfiguration;

	/** Indicates if the weighted degrees of the variables of a violated nogood are incremented. */
	protected boolean incrementWeight;

	/** The maximum number of nogoods. */
	protected int nbMaxNogoods;

	/** The maximum size of a nogood. */
	protected int nogoodSizeLimit;

	public NogoodManager(SystematicSolver solver, DecisionManager decisionManager, int nbMaxNogoods, int nogoodSizeLimit) {
		this.solver = solver;
		this.decisionManager = decisionManager;
		this.nbMaxNogoods = nbMaxNogoods;
		this.nogoodSizeLimit = nogoodSizeLimit;
		// When the solver has no search propagation technique, set stays null, so subclasses must
		// check it before updating it.
		if (solver.getSearchPropagationTechnique() != null)
			this.set = solver.getSearchPropagationTechnique().getPropagationSet();
		int level = solver.getLevelInResolution();
		int mode = Solver.getInt(level, "search/nogoodRecording", "mode", 1);
		// The mode is clamped to 1..3 and then shifted to a 0-based index into the enum, so 0 or a
		// negative mode gives PEIGNE_RECORDING and 7 gives MINIMAL_NOGOOD_RECORDING.
		this.nogoodConfiguration = NogoodConfiguration.values()[Math.min(Math.max(mode, 1), 3) - 1];
		// When the setting is absent, weights are not incremented.
		this.incrementWeight = Solver.getBoolean(level, "search/nogoodRecording", "incrementWeight", false);
	}

	public NogoodConfiguration getNogoodConfiguration() {
		return nogoodConfiguration;
	}

	public abstract int getNbNogoods();

	/** Records the nogood corresponding to the current branch (which has failed). */
	public abstract void addCurrentNogood();

	/** Records the specified nogood (two free positions followed by the decisions of the clause). */
	public abstract void addNogoodFrom(int[] nogood);

	/** Records the nogoods that can be extracted from the current branch (typically, at a restart). */
	public abstract void addNogoodsOfCurrentBranch();

	/**
	 * Deals with the nogoods watching the specified decision, which has just been falsified (the
	 * positive decision when the value is removed, the negative one when the value is assigned).
	 * Returns false if a nogood is violated.
	 */
	public abstract boolean checkWatchesOf(Variable variable, int index, boolean positive);

	/** Controls the structures of watched decisions. */
	protected abstract boolean controlWatches();

	public abstract void display();
}
