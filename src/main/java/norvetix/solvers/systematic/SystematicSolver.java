package norvetix.solvers.systematic;

import norvetix.Resolution;
import norvetix.constants.NorvetixConstants;
import norvetix.constraints.Constraint;
import norvetix.constraints.extension.ExtensionConstraintSTR;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.heuristics.values.ValueOrderingHeuristic;
import norvetix.heuristics.variables.VariableOrderingHeuristic;
import norvetix.instance.ReflectionManager;
import norvetix.learning.NogoodManager;
import norvetix.learning.NogoodManager1;
import norvetix.learning.StateEquivalenceManager;
import norvetix.learning.StateRecordingManager;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.Solver;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.elements.Elements;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A systematic solver performs a depth-first search with binary branching: at each node, a variable
 * x is selected by the variable ordering heuristic and a value a by the value ordering heuristic; the
 * left branch is the assignment x = a and the right branch the refutation x != a. After each decision,
 * the search propagation technique enforces its consistency; a failure leads to backtracking.
 * Domains are restored, when backtracking, from the trail of reduced variables (see push).
 */
public class SystematicSolver extends Solver {

	/** The maximum number of nogoods recorded by the nogood manager. */
	private static final int NB_MAX_NOGOODS = 100000;

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The backtracking mode (NorvetixConstants.SBT, IBT or DBT). */
	protected int backtrackingMode;

	protected VariableManager variableManager;

	protected DecisionManager decisionManager;

	protected LastConflictReasoner lastConflictReasoner;

	/** The manager of the variables involved in the last conflict (active when backtracking is not chronological). */
	protected CulpritManager culpritManager;

	/** True when the last failure has been detected by the search propagation technique (its culprit explains it). */
	private boolean explainedFailure;

	protected ValueOrderingHeuristic valueOrderingHeuristic;

	protected SystematicStatistics systematicStatistics;

	/** The nogood manager, or null if nogoods are not recorded. */
	protected NogoodManager nogoodManager;

	/** The state recording manager, or null if states are not recorded. */
	protected StateRecordingManager stateRecordingManager;

	/** The propagation technique currently in use (preprocessing or search). */
	protected PropagationTechnique currentPropagationTechnique;

	/** The number of assignments currently made. */
	protected int currentDepth;

	/** The number of nodes (decisions) visited since the solver has been built. */
	protected long nbVisitedNodes;

	/** The minimum depth reached by backtracking and the maximum depth reached, during the current run. */
	protected int minDepth, maxDepth;

	/**
	 * The solutions already found, kept when several solutions are searched and several runs may be made: a run
	 * starts again from the root, so it may find again a solution found by a previous run, which is not counted
	 * twice (the number of found solutions is the number of distinct solutions). Null when not needed.
	 */
	private Set<String> foundSolutions;

	/** The number of complete assignments (solutions) reached, solutions found again by later runs included. */
	protected long nbReachedSolutions;

	// ************************************************************************
	// ***** Getters
	// ************************************************************************

	/** Returns the backtracking mode: NorvetixConstants.SBT (10) is chronological backtracking without explanations. */
	public int getBacktrackingMode() {
		return backtrackingMode;
	}

	@Override
	public VariableManager getVariableManager() {
		return variableManager;
	}

	public DecisionManager getDecisionManager() {
		return decisionManager;
	}

	public LastConflictReasoner getLastConflictReasoner() {
		return lastConflictReasoner;
	}

	public NogoodManager getNogoodManager() {
		return nogoodManager;
	}

	public StateRecordingManager getStateRecordingManager() {
		return stateRecordingManager;
	}

	/** Returns the technique currently in use: the preprocessing one during preprocessing, the search one otherwise. */
	public PropagationTechnique getCurrentPropagationTechnique() {
		return currentPropagationTechnique;
	}

	@Override
	public int getCurrentDepth() {
		return currentDepth;
	}

	public int getNbPastVariables() {
		return variableManager.getNbPastVariables();
	}

	public Variable getFirstFutureVariable() {
		return variableManager.getFirstFutureVariable();
	}

	public Variable getNextFutureVariableAfter(Variable variable) {
		return variableManager.getNextFutureVariableAfter(variable);
	}

	/** Returns the number of solutions reached, those found again by later runs included (see foundSolutions). */
	public long getNbReachedSolutions() {
		return nbReachedSolutions;
	}

	public long getNbVisitedNodes() {
		return nbVisitedNodes;
	}

	public int getMinDepth() {
		// Without any backtrack in the run, minDepth stays at Integer.MAX_VALUE and the maximum
		// depth is reported instead.
		return minDepth == Integer.MAX_VALUE ? maxDepth : minDepth;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	@Override
	public long getRestartCounter(int mode) {
		// Mode 0 counts failed assignments, and any other mode counts backtracks. Both counters
		// are reset at the start of each run.
		return mode == 0 ? systematicStatistics.getNbFailedAssignments() : systematicStatistics.getNbBacktracks();
	}

	// ************************************************************************
	// ***** Construction
	// ************************************************************************

	/** True if the problem holds STR constraints, whose tables are restored on backtrack (the STR register is static). */
	private boolean withTablesToRestore;

	/**
	 * Attaches this solver to the specified level of the resolution and builds its components from
	 * the configuration: propagation techniques (the field is set before the technique is attached, as
	 * the technique determines its phase by identity), heuristics, and optional learning managers.
	 */
	@Override
	public void attachTo(Resolution resolution, int levelInResolution) {
		super.attachTo(resolution, levelInResolution);
		// When no mode is configured, "sbt" is used.
		backtrackingMode = NorvetixConstants.getBacktrackingModeFor(getString(levelInResolution, "search/backtrackingMode", "value", "sbt"));
		// dbt gives values back out of the order of their removals, which the bits stack (elements type 0) cannot do
		if (backtrackingMode == NorvetixConstants.DBT && ConfigurationManager.getInt(levelInResolution, "problem/elements", "type") == 0)
			throw new IncompatiblePropertiesException();
		// The trail starts with at least 16 slots and grows in push. stackDepths always has the
		// same length as stack.
		stack = new Variable[Math.max(16, variables.length)];
		stackDepths = new int[stack.length];
		variableManager = new VariableManager(variables);
		for (Constraint constraint : constraints)
			withTablesToRestore |= constraint instanceof ExtensionConstraintSTR;
		decisionManager = new DecisionManager(this);
		lastConflictReasoner = new LastConflictReasoner();
		// Culprit variables are only tracked when the backtracking mode is not sbt.
		culpritManager = new CulpritManager(this, backtrackingMode != NorvetixConstants.SBT);

		String className = ConfigurationManager.getString(levelInResolution, "preprocessing/propagationTechnique", "class");
		preproPropagationTechnique = (PropagationTechnique) ReflectionManager.getInstanceOf(className, PropagationTechnique.class);
		preproPropagationTechnique.attachTo(this);
		className = ConfigurationManager.getString(levelInResolution, "search/propagationTechnique", "class");
		searchPropagationTechnique = (PropagationTechnique) ReflectionManager.getInstanceOf(className, PropagationTechnique.class);
		searchPropagationTechnique.attachTo(this);
		// Preprocessing starts with its own technique. doPreprocessing and doRun switch to the
		// search one.
		currentPropagationTechnique = preproPropagationTechnique;

		// Both fields hold the same object, so the base class sees these statistics through
		// statistics.
		statistics = systematicStatistics = new SystematicStatistics(this);

		className = ConfigurationManager.getString(levelInResolution, "search/variableHeuristic", "class");
		variableOrderingHeuristic = (VariableOrderingHeuristic) ReflectionManager.getInstanceOf(className, VariableOrderingHeuristic.class);
		variableOrderingHeuristic.attachTo(this);
		className = ConfigurationManager.getString(levelInResolution, "search/valueHeuristic", "class");
		valueOrderingHeuristic = (ValueOrderingHeuristic) ReflectionManager.getInstanceOf(className, ValueOrderingHeuristic.class);
		valueOrderingHeuristic.attachTo(this);

		// Nogood recording is off unless its mode is positive. storeNoGoods defaults to
		// Integer.MAX_VALUE.
		if (getInt(levelInResolution, "search/nogoodRecording", "mode", 0) > 0)
			nogoodManager = new NogoodManager1(this, decisionManager, NB_MAX_NOGOODS, getInt(levelInResolution, "search/nogoodRecording", "storeNoGoods", Integer.MAX_VALUE));
		if (ConfigurationManager.getInt(levelInResolution, "search/stateRecording", "mode") > 0)
			stateRecordingManager = new StateEquivalenceManager(this);
		// Duplicates can only be met when more than one solution is searched and several runs with
		// a nonnegative cutoff are possible.
		if (resolution.getNbSearchedSolutions() != 1 && ConfigurationManager.getInt(levelInResolution, "search/restarts", "nbRuns") != 1
				&& ConfigurationManager.getInt(levelInResolution, "search/restarts", "cutoff") >= 0)
			foundSolutions = new HashSet<String>();
	}

	// ************************************************************************
	// ***** Assignments and restorations
	// ************************************************************************

	/**
	 * Records that the domain of the specified variable is about to be reduced (for the first time) at
	 * the current depth.
	 */
	public void push(Variable variable) {
		// Both arrays are doubled together so that indexes stay aligned, e.g. 16 slots become 32.
		if (topStack == stack.length) {
			Variable[] newStack = new Variable[stack.length * 2];
			System.arraycopy(stack, 0, newStack, 0, topStack);
			int[] newDepths = new int[newStack.length];
			System.arraycopy(stackDepths, 0, newDepths, 0, topStack);
			stack = newStack;
			stackDepths = newDepths;
		}
		stack[topStack] = variable;
		// Storing the depth with the variable lets undoPropagationOf pop every entry whose depth
		// is at least the undone one.
		stackDepths[topStack++] = currentDepth;
	}

	@Override
	public void doAssignment(Variable variable, int index) {
		systematicStatistics.incrementNbAssignments();
		// The depth is increased before the reduction, so the removals of this assignment are
		// recorded at the new depth and undone with it.
		currentDepth++;
		variable.getDomain().reduceToElementAt(index);
		variable.setAssigned(true);
		variableManager.assign(variable);
		if (currentDepth > maxDepth)
			maxDepth = currentDepth;
	}

	@Override
	public void undoAssignmentOf(Variable variable) {
		variable.setAssigned(false);
		variableManager.unassign(variable);
		// Domains are not restored here; undoPropagationOf must follow, as in backtrackFrom.
		currentDepth--;
	}

	/**
	 * Restores every reduction made at a depth strictly greater than the current one (thus, after the
	 * assignment of the specified variable, which has just been undone). With dynamic backtracking (dbt), the
	 * depths do not order the removals: the reductions whose explanation involves the variable are restored.
	 */
	@Override
	public void undoPropagationOf(Variable variable) {
		// This is the depth of the assignment just undone. For example, going back from depth 3 to
		// depth 2 gives level 3, so every removal made at depth 3 or more is restored.
		int level = currentDepth + 1;
		if (backtrackingMode == NorvetixConstants.SBT) {
			// The trail is ordered by depth, so popping stops at the first entry below level.
			// Older entries keep their removals.
			while (topStack > 0 && stackDepths[topStack - 1] >= level)
				stack[--topStack].getDomain().restoreElementsRemovedAtLevelGreaterThanOrEqualTo(level);
		} else if (backtrackingMode == NorvetixConstants.DBT) {
			// the variable may not be the last past one: only the removals whose explanation involves it come back
			for (Variable y : variables)
				y.getDomain().getExplanations().removeExplanationsSetFrom(variable);
		} else
			for (Variable y : variables) {
				// the explanations of the removals that are undone are forgotten
				Elements elements = y.getDomain().getElements();
				// Absent elements are walked from the most recent one. The walk stops at -1 (none
				// left) or at the first removal made below level.
				for (int a = elements.getLastAbsent(); a != -1 && elements.getAbsentLevelOf(a) >= level; a = elements.getPrevAbsent(a))
					y.getDomain().getExplanations().clearExplanationOf(a);
				y.getDomain().restoreElementsRemovedAtLevelGreaterThanOrEqualTo(level);
			}
		// STR tables share a static register, which is restored once per backtrack for this level.
		if (withTablesToRestore)
			ExtensionConstraintSTR.updateWhenBacktracking(level);
	}

	/** Undoes the assignment of the specified (last past) variable and all its consequences. */
	protected void backtrackFrom(Variable variable) {
		// The assignment is undone first, so that currentDepth has dropped when undoPropagationOf
		// computes level as currentDepth + 1.
		undoAssignmentOf(variable);
		undoPropagationOf(variable);
		// Supports are restored for the new, lower depth.
		if (searchPropagationTechnique instanceof ForwardPropagationTechnique)
			((ForwardPropagationTechnique) searchPropagationTechnique).getSupportManager().restoreSupportsOfFutureVariables(currentDepth);
	}

	// ************************************************************************
	// ***** Solving
	// ************************************************************************

	@Override
	protected boolean doPreprocessing() {
		currentPropagationTechnique = preproPropagationTechnique;
		boolean consistent = super.doPreprocessing();
		// The search technique becomes current whether or not preprocessing found the problem
		// consistent.
		currentPropagationTechnique = searchPropagationTechnique;
		return consistent;
	}

	@Override
	protected void initializeBeforeRun() {
		super.initializeBeforeRun();
		searchPropagationTechnique.resetCounters();
		searchPropagationTechnique.initializeBeforeRun();
		variableOrderingHeuristic.initializeBeforeRun();
		lastConflictReasoner.reset();
	}

	/** Returns true if the current node, after a decision and its propagation, may be extended. */
	private boolean isNodeToBeExtended() {
		if (!problem.mustContinue())
			return false;
		if (stateRecordingManager != null && !stateRecordingManager.checkCurrentState())
			return false;
		return true;
	}

	/**
	 * Makes the positive decision (variable = index) and enforces consistency. Returns false if the
	 * decision is proved inconsistent.
	 */
	protected boolean tryAssignment(Variable variable, int index) {
		nbVisitedNodes++;
		decisionManager.addPositiveDecision(variable, index);
		doAssignment(variable, index);
		// Nogoods are checked before propagation. On a violation, the inferences queued in the
		// propagation set are dropped and propagation is skipped.
		boolean consistent = nogoodManager == null || nogoodManager.checkWatchesOf(variable, index, false);
		if (!consistent)
			searchPropagationTechnique.getPropagationSet().clear();
		// Only a propagation failure after passing the nogoods is explained. Failures from nogoods
		// or isNodeToBeExtended are not.
		explainedFailure = consistent && !searchPropagationTechnique.checkConsistencyAfterAssignmentOf(variable);
		consistent = consistent && !explainedFailure && isNodeToBeExtended();
		if (consistent) {
			lastConflictReasoner.dealWithSuccessfulAssignmentOf(variable);
			if (stateRecordingManager != null)
				stateRecordingManager.enterNode(currentDepth);
		} else {
			// The failing variable gets the priority of the last conflict, and the failure may be
			// recorded as a nogood.
			systematicStatistics.incrementNbFailedAssignments();
			lastConflictReasoner.dealWithFailedAssignmentOf(variable);
			decisionManager.setLastDecisionFailed();
			if (nogoodManager != null)
				nogoodManager.addCurrentNogood();
		}
		return consistent;
	}

	/**
	 * Establishes the variables involved in the current failure (the conflict): the variables explaining the
	 * wipe-out found by the search propagation technique, or all past variables when the failure is not explained
	 * (failure by nogoods, state recording or bound, or a solution to be left).
	 */
	private void establishConflict() {
		Object culprit = searchPropagationTechnique.getCulprit();
		// The culprit is used only when it is a variable whose domain is empty after an explained
		// failure. Otherwise, all past variables form the conflict.
		if (explainedFailure && culprit instanceof Variable && ((Variable) culprit).getDomain().getCurrentSize() == 0)
			culpritManager.fixCulpritVariablesFromEmptyDomainOf((Variable) culprit);
		else
			culpritManager.setCulpritVariablesToPastVariables();
	}

	/**
	 * Backtracks from the current node (which has failed or is a solution): the last positive decision (of the
	 * decisions above the specified base) is undone and refuted, until a refutation is consistent. With explanations
	 * (backtracking mode ibt), the search jumps back to the youngest variable of the conflict: the assignments made
	 * after it are undone without being refuted, and the refutation is explained by the other variables of the
	 * conflict (for dbt, see backtrackDynamically). Returns false if no positive decision remains, i.e. if the search
	 * space (below the base) has been entirely explored.
	 */
	protected boolean backtrack(int baseNbDecisions) {
		if (backtrackingMode == NorvetixConstants.DBT)
			return backtrackDynamically(baseNbDecisions);
		int[] decisions = decisionManager.getDecisions();
		establishConflict();
		while (true) {
			// With sbt there is no target, so the last positive decision is refuted. Otherwise the
			// search jumps back to the youngest culprit.
			Variable target = backtrackingMode == NorvetixConstants.SBT ? null : culpritManager.getYoungestCulpritVariable();
			while (true) {
				// the negative decisions at the end of the branch have been made at the depth of the last positive decision
				while (decisionManager.getNbDecisions() > baseNbDecisions && decisions[decisionManager.getNbDecisions() - 1] < 0)
					decisionManager.removeLastDecision();
				// When explanations are used, a null target means that no past variable is
				// involved, so the space below the base is exhausted.
				if (decisionManager.getNbDecisions() == baseNbDecisions || (target == null && backtrackingMode != NorvetixConstants.SBT))
					return false; // (an empty conflict holds whatever the decisions)
				Variable variable = decisionManager.getVariableIn(decisions[decisionManager.getNbDecisions() - 1]);
				if (target == null || variable == target)
					break;
				// the assignment of a variable not involved in the conflict is undone without being refuted
				systematicStatistics.incrementNbBacktracks();
				if (stateRecordingManager != null)
					stateRecordingManager.leaveNode(currentDepth);
				backtrackFrom(variable);
				decisionManager.removeLastDecision();
			}
			// At this point the last decision is positive, and its variable is the target (or any
			// variable with sbt).
			int decision = decisions[decisionManager.getNbDecisions() - 1];
			Variable variable = decisionManager.getVariableIn(decision);
			int index = decisionManager.getIndexIn(decision);
			systematicStatistics.incrementNbBacktracks();
			if (stateRecordingManager != null)
				stateRecordingManager.leaveNode(currentDepth);
			// Backtracking happens before the refutation, so the refutation is made at the parent
			// depth and lasts until that depth is undone.
			backtrackFrom(variable);
			if (currentDepth < minDepth)
				minDepth = currentDepth;
			decisionManager.refuteLastDecision();
			nbVisitedNodes++;
			if (backtrackingMode == NorvetixConstants.SBT)
				variable.getDomain().removeElementAt(index);
			else
				variable.getDomain().removeElementAt(index, culpritManager.getCulpritVariables(), culpritManager.getNbCulpritVariables());
			// The refutation emptied the domain: this variable explains the failure, and the loop
			// backtracks further from the new conflict.
			if (variable.getDomain().getCurrentSize() == 0) {
				searchPropagationTechnique.setCulprit(variable);
				explainedFailure = true;
			} else {
				boolean consistent = nogoodManager == null || nogoodManager.checkWatchesOf(variable, index, true);
				if (!consistent)
					searchPropagationTechnique.getPropagationSet().clear();
				explainedFailure = consistent && !searchPropagationTechnique.checkConsistencyAfterRefutationOf(variable, currentDepth);
				if (consistent && !explainedFailure && isNodeToBeExtended())
					return true;
			}
			// A failed refutation gives a new conflict, which the next iteration backtracks from.
			establishConflict();
			if (nogoodManager != null)
				nogoodManager.addCurrentNogood();
		}
	}

	/**
	 * Backtracks dynamically (backtracking mode dbt) from the current node (which has failed or is a solution): only
	 * the assignment of the youngest variable of the conflict is undone, and its decision is taken out of the branch;
	 * the later assignments are kept. The removals explained by this assignment come back (see undoPropagationOf), and
	 * its value is removed, explained by the other variables of the conflict: the value comes back when one of them is
	 * unassigned. The branch thus only holds positive decisions (the refutations are explained removals). All the
	 * domains are then revised; a failure gives a new conflict. Returns false if the conflict involves no assignment
	 * made above the specified base, i.e. if the search space (below the base) has been entirely explored.
	 */
	protected boolean backtrackDynamically(int baseNbDecisions) {
		int[] decisions = decisionManager.getDecisions();
		establishConflict();
		while (true) {
			Variable variable = culpritManager.getYoungestCulpritVariable();
			// If the youngest culprit was assigned at or above the base, the conflict holds at the
			// base and nothing is left below it.
			if (variable == null || variableManager.getAssignmentDepthOf(variable) <= baseNbDecisions)
				return false; // (the conflict holds whatever the decisions of the branch)
			// The index is read before backtrackFrom, which gives explained removals back and may
			// leave the domain no longer a singleton.
			int index = variable.getDomain().getUniqueIndex();
			// In dbt the branch holds only positive decisions, so an assignment at depth d sits at
			// position d - 1. For example, depth 3 is position 2, the later decisions shift left
			// by one, and the last slot is dropped.
			int position = variableManager.getAssignmentDepthOf(variable) - 1;
			System.arraycopy(decisions, position + 1, decisions, position, decisionManager.getNbDecisions() - position - 1);
			decisionManager.removeLastDecision();
			systematicStatistics.incrementNbBacktracks();
			backtrackFrom(variable);
			if (currentDepth < minDepth)
				minDepth = currentDepth;
			nbVisitedNodes++;
			// the variable, now future, is not in the explanation (alone, it would be taken for an assignment)
			culpritManager.removeCulpritVariable(variable);
			variable.getDomain().removeElementAt(index, culpritManager.getCulpritVariables(), culpritManager.getNbCulpritVariables());
			if (variable.getDomain().getCurrentSize() == 0) {
				searchPropagationTechnique.setCulprit(variable);
				explainedFailure = true;
			} else {
				// every domain is revised: the restored values may have no support, and the removals of an interrupted
				// propagation (a failed refutation) which are still explained have not been propagated
				searchPropagationTechnique.getPropagationSet().fill();
				explainedFailure = !searchPropagationTechnique.checkConsistencyAfterRefutationOf(variable, currentDepth);
				if (!explainedFailure && isNodeToBeExtended())
					return true;
			}
			establishConflict();
		}
	}

	/**
	 * Undoes all the assignments made above the specified number of decisions; the decisions are kept.
	 */
	protected void restoreStateAt(int baseNbDecisions) {
		int[] decisions = decisionManager.getDecisions();
		// Decisions are walked youngest first. Negative decisions are skipped, since their
		// removals belong to the depth of the enclosing assignment and are undone with it.
		for (int i = decisionManager.getNbDecisions() - 1; i >= baseNbDecisions; i--)
			if (decisions[i] > 0)
				backtrackFrom(decisionManager.getVariableIn(decisions[i]));
	}

	/**
	 * Performs one run: depth-first search from the current state, until the search space is entirely
	 * explored (then, fullExploration is set), the resolution is finished or the cutoff of the run is
	 * reached. At the end, the state of the beginning of the run is restored (except for the refutations
	 * made at the starting depth, which remain valid).
	 */
	@Override
	public void doRun() {
		// The decisions already present form the starting state. The run never backtracks below
		// them.
		int baseNbDecisions = decisionManager.getNbDecisions();
		currentPropagationTechnique = searchPropagationTechnique;
		systematicStatistics.resetNbFailedAssignments();
		systematicStatistics.resetNbBacktracks();
		// Integer.MAX_VALUE marks that no backtrack has happened yet in this run (see
		// getMinDepth).
		minDepth = Integer.MAX_VALUE;
		maxDepth = currentDepth;
		if (stateRecordingManager != null)
			stateRecordingManager.clearNodes();
		while (true) {
			// No future variable means that every variable is assigned, so the current branch is a
			// solution.
			if (variableManager.getNbFutureVariables() == 0) {
				explainedFailure = false; // all decisions are involved in leaving a solution
				dealWithNewSolution();
				if (resolution.isFinished())
					break;
				// A solution is left like a failure, by backtracking, in order to look for the
				// next one.
				if (!backtrack(baseNbDecisions)) {
					fullExploration = true;
					break;
				}
				continue;
			}
			// The stop of the run is only checked before a new decision, never between a solution
			// and its backtrack.
			if (resolution.isFinished() || restarter.isCurrentRunToBeStopped())
				break;
			Variable variable = variableOrderingHeuristic.getNextVariable();
			int index = valueOrderingHeuristic.getBestIndexFor(variable);
			if (!tryAssignment(variable, index) && !backtrack(baseNbDecisions)) {
				fullExploration = true;
				break;
			}
		}
		restoreStateAt(baseNbDecisions);
		// Nogoods of an interrupted branch are added only when runs start from the root. Otherwise
		// they would hold only for a part of the space.
		if (nogoodManager != null && !fullExploration && isStartingStateTheRoot())
			nogoodManager.addNogoodsOfCurrentBranch();
		if (nogoodManager != null) // the inferences made from nogoods are left in the set by the techniques that do not use it
			searchPropagationTechnique.getPropagationSet().clear();
		// The decisions made during the run are dropped, back to the base count.
		decisionManager.setNbDecisions(baseNbDecisions);
	}

	/** A solution already found by a previous run is not counted again. */
	@Override
	public void dealWithNewSolution() {
		nbReachedSolutions++;
		if (foundSolutions != null) {
			recordLastSolution();
			// A solution is keyed by its string form. A repeat has already raised
			// nbReachedSolutions but is not passed to the base class.
			if (!foundSolutions.add(lastSolution.toString()))
				return;
		}
		super.dealWithNewSolution();
	}

	/**
	 * Returns true if the state from which runs start only holds inferences (and no reduction proper to a part of
	 * the search space), so that the nogoods extracted from a branch hold for the whole problem.
	 */
	protected boolean isStartingStateTheRoot() {
		return true;
	}

	// ************************************************************************
	// ***** Learning
	// ************************************************************************

	/**
	 * Records that the specified constraint takes part in the proof of the current inconsistency.
	 */
	public void updateProof(Constraint constraint) {
		if (stateRecordingManager != null)
			stateRecordingManager.updateProof(constraint);
	}

	/**
	 * Applies the specified decisions (encoded by the decision manager of this solver) from the current
	 * state, the decision at position skipped excepted: first the positive ones (as assignments, in
	 * order) and then the negative ones (as refutations). Returns the position of the decision whose
	 * propagation fails, -1 if all decisions are consistent, or -2 if the consistency cannot be
	 * determined (negative decisions without any positive one). The state is then restored.
	 */
	private int applyDecisions(int[] decisions, int from, int to, int skipped) {
		int baseNbDecisions = decisionManager.getNbDecisions();
		int result = -1;
		// Application stops at the first failure, since result no longer equals -1.
		for (int i = from; result == -1 && i < to; i++) {
			if (i == skipped || decisions[i] < 0)
				continue;
			Variable variable = decisionManager.getVariableIn(decisions[i]);
			int index = decisionManager.getIndexIn(decisions[i]);
			// An assigned variable is consistent with the decision only when it holds the same
			// index.
			if (variable.isAssigned()) {
				if (variable.getDomain().getUniqueIndex() != index)
					result = i;
				continue;
			}
			if (!variable.getDomain().hasIndex(index)) {
				result = i;
				continue;
			}
			decisionManager.addPositiveDecision(variable, index);
			doAssignment(variable, index);
			// doAssignment counted this assignment, so the count is taken back.
			systematicStatistics.updateNbAssignments(-1); // a replayed decision is not a search assignment
			boolean consistent = nogoodManager == null || nogoodManager.checkWatchesOf(variable, index, false);
			if (!consistent)
				searchPropagationTechnique.getPropagationSet().clear();
			if (!consistent || !searchPropagationTechnique.checkConsistencyAfterAssignmentOf(variable))
				result = i;
		}
		// Refutations are applied after all assignments, at the resulting depth, so restoreStateAt
		// undoes them too.
		for (int i = from; result == -1 && i < to; i++) {
			if (i == skipped || decisions[i] > 0)
				continue;
			// Without any applied assignment, a refutation would be made at the starting depth and
			// could not be undone.
			if (decisionManager.getNbDecisions() == baseNbDecisions) {
				result = -2; // no refutation can be undone at the starting depth
				break;
			}
			Variable variable = decisionManager.getVariableIn(decisions[i]);
			int index = decisionManager.getIndexIn(decisions[i]);
			// The value is already absent, so the refutation holds with nothing to do.
			if (!variable.getDomain().hasIndex(index))
				continue;
			// Refuting the value of an assigned variable or the last value of a domain would empty
			// it. This counts as a failure without touching the domain.
			if (variable.isAssigned() || variable.getDomain().getCurrentSize() == 1) {
				result = i;
				continue;
			}
			variable.getDomain().removeElementAt(index);
			if (!searchPropagationTechnique.checkConsistencyAfterRefutationOf(variable, currentDepth))
				result = i;
		}
		// The state is restored whether or not a decision failed.
		restoreStateAt(baseNbDecisions);
		decisionManager.setNbDecisions(baseNbDecisions);
		return result;
	}

	/**
	 * Applies greedily (with propagation) the assignments given by the specified variable ids and
	 * indexes, at positions 0 to nb (included). Returns the position of the first assignment which is
	 * proved inconsistent, or -1 if all of them are consistent. The state is then restored.
	 */
	public int doGreedy(int[] variableIds, int[] indexes, int nb) {
		// nb is inclusive, so nb + 1 decisions are built: nb = 2 gives positions 0, 1 and 2.
		int[] decisions = new int[nb + 1];
		for (int i = 0; i <= nb; i++)
			decisions[i] = decisionManager.getPositiveDecisionFor(variables[variableIds[i]], indexes[i]);
		int result = applyDecisions(decisions, 0, decisions.length, -1);
		// -2 is reported as consistent.
		return result == -2 ? -1 : result;
	}

	/**
	 * Returns a minimal (by deletion) subset of the specified decisions whose application is
	 * inconsistent, all decisions but the last being candidates for deletion.
	 */
	private boolean[] minimize(int[] decisions, int nb, boolean lastKept) {
		boolean[] removed = new boolean[nb];
		// A zero marks a deleted decision, because the sign of a decision code carries its
		// polarity. The clone leaves the input untouched.
		int[] current = decisions.clone();
		// In a single pass, a decision is deleted when the remaining ones stay inconsistent, and
		// kept otherwise. With lastKept, the last decision is never tested.
		for (int i = 0; i < (lastKept ? nb - 1 : nb); i++) {
			int decision = current[i];
			current[i] = 0;
			// A position of 0 or more means that a failure was found. -1 and -2 mean that no
			// inconsistency was proved.
			if (applyDecisions(compact(current, nb), 0, countNonZero(current, nb), -1) >= 0)
				removed[i] = true;
			else
				current[i] = decision;
		}
		return removed;
	}

	private static int countNonZero(int[] t, int nb) {
		int cnt = 0;
		for (int i = 0; i < nb; i++)
			if (t[i] != 0)
				cnt++;
		return cnt;
	}

	private static int[] compact(int[] t, int nb) {
		int[] result = new int[countNonZero(t, nb)];
		for (int i = 0, j = 0; i < nb; i++)
			if (t[i] != 0)
				result[j++] = t[i];
		return result;
	}

	/**
	 * The specified prefix is made of positive decisions, the last one being the decision whose
	 * refutation has been inferred. Returns the negations of a minimal subset of these decisions whose
	 * application is inconsistent (the last decision always belongs to it), an empty array if the
	 * prefix without its last decision is already inconsistent, and null if the prefix is consistent.
	 */
	public int[] extractMinimalFrom(int[] prefix) {
		// A consistent prefix gives no nogood.
		if (applyDecisions(prefix, 0, prefix.length, -1) < 0)
			return null;
		// The prefix without its last decision already fails, so an empty array is returned.
		if (applyDecisions(prefix, 0, prefix.length - 1, -1) >= 0)
			return new int[0];
		boolean[] removed = minimize(prefix, prefix.length, true);
		int[] nogood = new int[prefix.length - countTrue(removed)];
		for (int i = 0, j = 0; i < prefix.length; i++)
			if (!removed[i])
				nogood[j++] = -prefix[i];
		return nogood;
	}

	private static int countTrue(boolean[] t) {
		int cnt = 0;
		for (boolean b : t)
			if (b)
				cnt++;
		return cnt;
	}

	/** Translates the specified decisions of the specified solver (on the same problem) into decisions of this solver. */
	private int[] translate(SystematicSolver solver, int[] decisions, int nb) {
		DecisionManager dm = solver.getDecisionManager();
		int[] result = new int[nb];
		for (int i = 0; i < nb; i++) {
			int decision = decisionManager.getPositiveDecisionFor(variables[dm.getVariableIn(decisions[i]).getId()], dm.getIndexIn(decisions[i]));
			result[i] = decisions[i] > 0 ? decision : -decision;
		}
		return result;
	}

	/**
	 * Returns, from the specified decisions of the specified solver (solving the same problem), a
	 * nogood made of the negations of a minimal inconsistent subset of these decisions (encoded by the
	 * specified solver), preceded by two free positions; null is returned if the decisions are
	 * consistent.
	 */
	public int[] extractMinimalFrom(SystematicSolver solver, int[] decisions, int nb) {
		int[] localDecisions = translate(solver, decisions, nb);
		if (applyDecisions(localDecisions, 0, nb, -1) < 0)
			return null;
		boolean[] removed = minimize(localDecisions, nb, false);
		// The first two positions are left at zero for the caller.
		int[] nogood = new int[nb - countTrue(removed) + 2];
		for (int i = 0, j = 2; i < nb; i++)
			if (!removed[i])
				nogood[j++] = -decisions[i];
		return nogood;
	}

	/**
	 * Controls that the specified nogood (with two free positions first), made of negated decisions of
	 * the specified solver, is minimal: the decisions are inconsistent, and they are no more so as soon
	 * as one of them is discarded. True is returned for a null nogood (nothing extracted).
	 */
	public boolean controlMinimalNogood(SystematicSolver solver, int[] nogood) {
		if (nogood == null)
			return true; // no nogood has been extracted
		int nb = nogood.length - 2;
		int[] decisions = new int[nb];
		for (int i = 0; i < nb; i++)
			decisions[i] = -nogood[i + 2];
		// The nogood holds negations, so they are negated back above before translation.
		int[] localDecisions = translate(solver, decisions, nb);
		if (applyDecisions(localDecisions, 0, nb, -1) < 0) {
			System.out.println("the nogood is not inconsistent");
			return false;
		}
		for (int i = 0; i < nb; i++)
			if (applyDecisions(localDecisions, 0, nb, i) >= 0) {
				System.out.println("the nogood is not minimal");
				return false;
			}
		return true;
	}

	// ************************************************************************
	// ***** Results
	// ************************************************************************

	@Override
	public Map<String, String> getMapOfAttributes() {
		Map<String, String> map = super.getMapOfAttributes();
		map.put("variableHeuristic", variableOrderingHeuristic.getClass().getSimpleName());
		map.put("valueHeuristic", valueOrderingHeuristic.getClass().getSimpleName());
		return map;
	}
}
