package norvetix.solvers;

import norvetix.Resolution;
import norvetix.constraints.Constraint;
import norvetix.heuristics.variables.VariableOrderingHeuristic;
import norvetix.exceptions.NotFoundXMLAttributeException;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is the root class of all solvers. A solver is attached to one level of a resolution: it
 * solves the problem of this level, by means of successive runs managed by a restarter, after a
 * possible preprocessing stage.
 */
public abstract class Solver {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The resolution to which the solver is attached. */
	protected Resolution resolution;

	/** The level of the solver in the resolution. */
	protected int levelInResolution;

	/** The problem solved by this solver. */
	protected Problem problem;

	/** The variables of the problem (shortcut). */
	protected Variable[] variables;

	/** The constraints of the problem (shortcut). */
	protected Constraint[] constraints;

	/** The object in charge of the statistics of the solver. */
	protected Statistics statistics;

	/** The object in charge of managing the runs (restarts) of the solver. */
	protected Restarter restarter;

	/** The technique used at preprocessing time, or null if the solver has none. */
	protected PropagationTechnique preproPropagationTechnique;

	/** The technique used during search, or null if the solver has none. */
	protected PropagationTechnique searchPropagationTechnique;

	/** The last solution found, as the values of all variables (in order) separated by spaces. */
	protected StringBuffer lastSolution;

	/** Is true when the search space has been entirely explored (or when the solver has nothing left to search). */
	protected boolean fullExploration;

	/** Is true while the last solution is being recorded. */
	protected boolean inProgress;

	/** The (wall clock) time required to build the solver. */
	protected long durationToBeBuilt;

	/** The heuristic used to select variables, or null if the solver has none. */
	protected VariableOrderingHeuristic variableOrderingHeuristic;

	/**
	 * The trail of variables whose domains have been reduced: a variable is pushed (with the
	 * current depth) before its first removal at each depth, so that backtracking restores it.
	 */
	protected Variable[] stack;

	/** The depths at which the variables of the trail have been pushed. */
	protected int[] stackDepths;

	/** The number of entries of the trail. */
	protected int topStack;

	// ************************************************************************
	// ***** Getters and setters
	// ************************************************************************

	public Resolution getResolution() {
		return resolution;
	}

	public int getLevelInResolution() {
		return levelInResolution;
	}

	public Problem getProblem() {
		return problem;
	}

	public Variable[] getVariables() {
		return variables;
	}

	public Variable getVariable(int i) {
		return variables[i];
	}

	public int getNbVariables() {
		return variables.length;
	}

	public Constraint[] getConstraints() {
		return constraints;
	}

	public int getNbConstraints() {
		return constraints.length;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	public Restarter getRestarter() {
		return restarter;
	}

	public PropagationTechnique getPreproPropagationTechnique() {
		return preproPropagationTechnique;
	}

	public PropagationTechnique getSearchPropagationTechnique() {
		return searchPropagationTechnique;
	}

	public StringBuffer getLastSolution() {
		return lastSolution;
	}

	public void setLastSolution(StringBuffer lastSolution) {
		this.lastSolution = lastSolution;
	}

	public boolean isFullExploration() {
		return fullExploration;
	}

	public void setFullExploration(boolean fullExploration) {
		this.fullExploration = fullExploration;
	}

	/**
	 * Returns true while the last solution is being recorded (the buffer of the last solution may
	 * then be incomplete).
	 */
	public boolean isInProgress() {
		return inProgress;
	}

	public void setDurationToBeBuilt(long durationToBeBuilt) {
		this.durationToBeBuilt = durationToBeBuilt;
	}

	public VariableOrderingHeuristic getVariableOrderingHeuristic() {
		return variableOrderingHeuristic;
	}

	/** Returns the number of entries of the trail. */
	public int getTopStack() {
		return topStack;
	}

	/** Sets the number of entries of the trail, entries above being discarded. */
	public void setTopStack(int topStack) {
		this.topStack = topStack;
	}

	// ************************************************************************
	// ***** Configuration
	// ************************************************************************

	/**
	 * Returns the integer of the specified entry at the specified level, or the specified default
	 * value when the configuration does not offer this entry.
	 */
	public static int getInt(int level, String path, String attribute, int defaultValue) {
		try {
			return ConfigurationManager.getInt(level, path, attribute);
		} catch (NotFoundXMLAttributeException e) {
			// Only a missing entry falls back to the default. Any other exception from the
			// configuration propagates.
			return defaultValue;
		}
	}

	/**
	 * Returns the double of the specified entry at the specified level, or the specified default
	 * value when the configuration does not offer this entry.
	 */
	public static double getDouble(int level, String path, String attribute, double defaultValue) {
		try {
			return ConfigurationManager.getDouble(level, path, attribute);
		} catch (NotFoundXMLAttributeException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the boolean of the specified entry at the specified level, or the specified default
	 * value when the configuration does not offer this entry.
	 */
	public static boolean getBoolean(int level, String path, String attribute, boolean defaultValue) {
		try {
			return ConfigurationManager.getBoolean(level, path, attribute);
		} catch (NotFoundXMLAttributeException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the string of the specified entry at the specified level, or the specified default
	 * value when the configuration does not offer this entry.
	 */
	public static String getString(int level, String path, String attribute, String defaultValue) {
		try {
			return ConfigurationManager.getString(level, path, attribute);
		} catch (NotFoundXMLAttributeException e) {
			return defaultValue;
		}
	}

	// ************************************************************************
	// ***** Construction
	// ************************************************************************

	/**
	 * Attaches this solver to the specified level of the specified resolution: the problem of this
	 * level is the one to be solved.
	 */
	public void attachTo(Resolution resolution, int levelInResolution) {
		this.resolution = resolution;
		this.levelInResolution = levelInResolution;
		this.problem = resolution.getProblem(levelInResolution);
		this.variables = problem.getVariables();
		this.constraints = problem.getConstraints();
		// This must come after the level is set, because the Restarter constructor reads the level
		// to look up its configuration.
		this.restarter = new Restarter(this);
	}

	// ************************************************************************
	// ***** Abstract services
	// ************************************************************************

	/** Returns the current depth of search, i.e. the number of assignments currently made. */
	public abstract int getCurrentDepth();

	/** Returns the object that manages past and future variables. */
	public abstract VariableManager getVariableManager();

	/** Assigns the specified index to the specified variable (a new depth is reached). */
	public abstract void doAssignment(Variable variable, int index);

	/** Unassigns the specified variable, which must be the last assigned one (the depth is decreased). */
	public abstract void undoAssignmentOf(Variable variable);

	/** Restores the domain reductions made after the assignment of the specified (just unassigned) variable. */
	public abstract void undoPropagationOf(Variable variable);

	/**
	 * Returns the counter compared with the cutoff of the current run by the restarter. Mode 0
	 * designates the number of failed assignments of the current run, and any other mode the number
	 * of backtracks of the current run.
	 */
	public abstract long getRestartCounter(int mode);

	/** Performs one run of search from the current state. */
	public abstract void doRun();

	// ************************************************************************
	// ***** Solving
	// ************************************************************************

	/**
	 * Enforces the preprocessing (if any) and returns false if the problem is then proved
	 * inconsistent (in particular, when a domain is empty).
	 */
	protected boolean doPreprocessing() {
		// This check comes first, so an empty domain proves inconsistency even with no
		// preprocessing technique or with preprocessing disabled.
		for (Variable variable : variables)
			if (variable.getDomain().getCurrentSize() == 0)
				return false;
		if (preproPropagationTechnique == null)
			return true;
		if (!ConfigurationManager.getBoolean(levelInResolution, "preprocessing", "enabled"))
			return true;
		// The technique is initialized before its consistency check.
		preproPropagationTechnique.initializeBeforePreprocessing();
		return preproPropagationTechnique.checkConsistency();
	}

	/** Called before each run. */
	protected void initializeBeforeRun() {
		// The problem counters restart from zero for each run.
		problem.resetCounters();
	}

	/**
	 * Solves the problem: preprocessing, then runs until the resolution is finished, the search
	 * space is fully explored or no more run is allowed by the restarter.
	 */
	public void solve() {
		fullExploration = false; // a concrete solver is solved again for each abstract solution
		boolean consistent = doPreprocessing();
		statistics.manageAfterPreprocessing(consistent);
		resolution.getOutputManager().outputMap("preprocessing", statistics.getMapOfPreproAttributes(), 2);
		// No run is then performed, but the preprocessing and global statistics are still output.
		if (!consistent)
			fullExploration = true;
		// Each call to solve starts again with the configured number of runs and the first cutoff.
		restarter.reset();
		while (!fullExploration && !resolution.isFinished() && restarter.hasNextRun()) {
			// The run number and cutoff are advanced before the run, because
			// isCurrentRunToBeStopped reads them during doRun.
			restarter.startNewRun();
			initializeBeforeRun();
			doRun();
			statistics.initializeAfterRun();
			resolution.getOutputManager().outputMap("search", statistics.getMapOfSearchAttributes(), 2);
		}
		resolution.getOutputManager().outputMap("global", statistics.getMapOfCumulatedAttributes(), 2);
	}

	// ************************************************************************
	// ***** Solutions
	// ************************************************************************

	/**
	 * Records the current complete assignment as the last solution: the values of all variables, in
	 * order, separated by a single space.
	 */
	public void recordLastSolution() {
		// The new buffer is assigned only once it is full, so lastSolution still refers to the
		// previous complete solution while this flag is true.
		inProgress = true;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < variables.length; i++) {
			// The values 1, 0 and 3 give "1 0 3", with no trailing space. With no variables, the
			// buffer stays empty.
			if (i > 0)
				sb.append(' ');
			// Each domain must hold a single value, i.e. the assignment must be complete.
			sb.append(variables[i].getDomain().getUniqueValue());
		}
		lastSolution = sb;
		inProgress = false;
	}

	/**
	 * Deals with the new solution given by the current complete assignment. The resolution is
	 * successful when the number of searched solutions (if positive) is reached for a satisfaction
	 * problem; an optimization problem goes on until the problem itself declares the success.
	 */
	public void dealWithNewSolution() {
		// At a level above 0, this counts abstract solutions, not solutions of the level-0
		// problem.
		statistics.nbFoundSolutions++;
		recordLastSolution();
		if (levelInResolution > 0) { // a solution of an abstract problem is concretized and searched at the level below
			// The success check below is skipped here, and the problem at this level is not told
			// of the solution.
			resolution.getManager(levelInResolution - 1).runConcreteSolver();
			return;
		}
		problem.dealWithNewSolution();
		int nbSearchedSolutions = resolution.getNbSearchedSolutions();
		// A value of nbSearchedSolutions that is 0 or less sets no limit here. With 1, the
		// resolution succeeds at the first solution, but only when isNotNo is false.
		if (!problem.getOptimization().isNotNo() && nbSearchedSolutions > 0 && statistics.nbFoundSolutions >= nbSearchedSolutions)
			resolution.setSuccessful(true);
	}

	// ************************************************************************
	// ***** Results
	// ************************************************************************

	/** Returns the attributes of the solver to be written in the results document. */
	public Map<String, String> getMapOfAttributes() {
		// The LinkedHashMap keeps insertion order, so attributes are written in the order they are
		// put.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("class", Toolkit.getRelativeClassNameOf(getClass()));
		map.put("level", "" + levelInResolution);
		// Each technique entry is omitted when the solver has no such technique.
		if (preproPropagationTechnique != null)
			map.put("preprocessing", Toolkit.getRelativeClassNameOf(preproPropagationTechnique.getClass()));
		if (searchPropagationTechnique != null)
			map.put("search", Toolkit.getRelativeClassNameOf(searchPropagationTechnique.getClass()));
		// The value is divided by 1000, so 1500 is written "1.5".
		map.put("wckTimeToBuildSolver", "" + (durationToBeBuilt / 1000.0));
		return map;
	}
}
