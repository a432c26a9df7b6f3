package norvetix.propagation.supportManagers.supportUnits;

import java.util.Arrays;

import norvetix.constraints.Constraint;
import norvetix.constraints.global.GlobalConstraint;
import norvetix.problem.Variable;
import norvetix.problem.cliques.PathManager;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.propagation.supportManagers.SupportManagerOptimal;
import norvetix.tools.elements.Elements;

/**
 * 
 * A support unit for the pair of (constraint,variable) of a binary constraint,
 * which implements the principle of AC2001: for each value, the last support
 * found is recorded as the index of the brother value, and a new support is
 * only sought after it. This hierarchy is separate from the one of SupportUnit
 * because its manager is necessarily a SupportManagerOptimal.
 * 
 */
public class SupportUnitOptimalb {

	/**
	 * 
	 * The manager that creates this unit.
	 * 
	 */
	protected SupportManagerOptimal supportManager;

	/**
	 * 
	 * The constraint under control.
	 * 
	 */
	protected Constraint constraint;

	/**
	 * 
	 * The variable under control.
	 * 
	 */
	protected Variable variable;

	/**
	 * 
	 * The position of the variable in the constraint.
	 * 
	 */
	protected int variablePosition;

	/**
	 * 
	 * The position in the constraint of the brother variable.
	 * 
	 */
	protected int brotherPosition;

	/**
	 * 
	 * The elements of the domain of the brother variable.
	 * 
	 */
	protected Elements brotherElements;

	/**
	 * 
	 * The tuple in which supports are sought.
	 * 
	 */
	protected int[] buffer;

	/**
	 * 
	 * For each value index, the index of the brother value of the last support
	 * found (-1 if none).
	 * 
	 */
	protected int[] lastSupports;

	/**
	 * 
	 * For each value index, the depth at which the last support has been found.
	 * 
	 */
	protected int[] lastDepths;

	/**
	 * 
	 * For each value index, the support found at depth 0 (used when supports are
	 * not stacked, null otherwise).
	 * 
	 */
	protected int[] rootSupports;

	/**
	 * 
	 * For each value index, the stack of the supports found at the successive
	 * depths (null if supports are not stacked).
	 * 
	 */
	protected StackOfSupportsb[] stacks;

	/**
	 * 
	 * Indicates if path consistency is limited (as the propagation technique is
	 * limited), in which case a known arc support may be kept as it is.
	 * 
	 */
	protected boolean limitedRPC;

	/**
	 * 
	 * Builds a support unit for the specified pair of constraint and variable.
	 * 
	 */
	public SupportUnitOptimalb(SupportManagerOptimal supportManager, Constraint constraint, Variable variable) {
		this.supportManager = supportManager;
		this.constraint = constraint;
		this.variable = variable;
		this.variablePosition = constraint.getPositionOf(variable);
		// Needs a variable different from the given one, which isBinary guarantees for every "b"
		// unit.
		this.brotherPosition = constraint.getPositionOf(constraint.getFirstVariableDifferentFrom(variable));
		this.brotherElements = constraint.getInvolvedVariable(brotherPosition).getDomain().getElements();
		this.buffer = new int[constraint.getArity()];
		int size = variable.getDomain().getMaximumSize();
		lastSupports = new int[size];
		lastDepths = new int[size];
		if (supportManager.mustStackSupports()) {
			stacks = new StackOfSupportsb[size];
			for (int i = 0; i < size; i++)
				stacks[i] = new StackOfSupportsb();
		} else
			rootSupports = new int[size];
		PropagationTechnique propagationTechnique = supportManager.getPropagationTechnique();
		limitedRPC = propagationTechnique instanceof ForwardPropagationTechnique && ((ForwardPropagationTechnique) propagationTechnique).isLimited();
	}

	/**
	 * 
	 * Forgets all supports.
	 * 
	 */
	public void initialize() {
		Arrays.fill(lastSupports, -1);
		Arrays.fill(lastDepths, 0);
		if (stacks != null)
			for (StackOfSupportsb stack : stacks) {
				stack.initialize();
				// the bottom of each stack tells that no support is known at depth 0
				stack.push(-1, 0);
			}
		else
			Arrays.fill(rootSupports, -1);
	}

	/**
	 * 
	 * @return true if a support is known for the value with the specified index
	 * 
	 */
	public boolean isInitialized(int index) {
		return lastSupports[index] != -1;
	}

	/**
	 * 
	 * @return the index of the brother value of the last support of the value
	 *         with the specified index (-1 if none)
	 * 
	 */
	public int getLastSupportFromBrotherOf(int index) {
		return lastSupports[index];
	}

	/**
	 * 
	 * @return true if the last support of the value with the specified index (if
	 *         any) is allowed by the constraint
	 * 
	 */
	public boolean controlCoherenceOfLastSupportWrt(int index) {
		if (lastSupports[index] == -1)
			return true;
		// A fresh tuple leaves the buffer alone, as this check runs inside an assertion, possibly
		// during a search.
		int[] tuple = new int[buffer.length];
		tuple[variablePosition] = index;
		tuple[brotherPosition] = lastSupports[index];
		return constraint.checkIndexes(tuple);
	}

	/**
	 * 
	 * Saves a new support (the last support found is in the buffer).
	 * 
	 * @param index
	 *            The index of the value in the domain for this support unit.
	 * 
	 */
	protected void manageNewSupport(int index) {
		// The buffer must hold the tuple just found; only the brother index is kept.
		int support = buffer[brotherPosition];
		int depth = supportManager.getPropagationTechnique().getSolver().getCurrentDepth();
		lastSupports[index] = support;
		lastDepths[index] = depth;
		if (stacks != null)
			stacks[index].push(support, depth);
		else if (depth == 0)
			rootSupports[index] = support;
	}

	/**
	 * 
	 * Manages the loss of the last support of the value with the specified
	 * index. Here, the lost support is kept as the point from which a new one is
	 * sought, so there is nothing to update.
	 * 
	 */
	protected void manageLostSupport(int index) {
	}

	/**
	 * 
	 * Updates this unit after the removal of the value with the specified index.
	 * Here, no information depends on other values, so there is nothing to update.
	 * 
	 */
	public void updateAfterRemovalOf(int index) {
	}

	/**
	 * 
	 * Seeks an arc-consistent support for the specified value index.
	 * 
	 * @return <code>true</code> if a support has been found
	 * 
	 */
	public boolean getArcSupportOf(int index) {
		assert (!variable.isAssigned() && variable.getDomain().hasIndex(index));
		boolean success;
		int support = lastSupports[index];
		if (support == -1)
			success = constraint.seekSupport(variablePosition, index, buffer);
		else {
			assert controlCoherenceOfLastSupportWrt(index);
			// For a global constraint whose last support is lost, the search restarts from scratch
			// instead of resuming after it.
			if (constraint instanceof GlobalConstraint && !brotherElements.isPresent(support)) { // supports not sought in the order of tuples
				success = constraint.seekSupport(variablePosition, index, buffer);
				if (success)
					manageNewSupport(index);
				return success;
			}
			constraint.getProblem().incrementNbValidityChecks();
			// Relations are not filtered on this path (see SupportManagerOptimal.seekNextSupport)
			// and the value itself is present, so a recorded support stays valid as long as its
			// brother value does.
			if (brotherElements.isPresent(support))
				return true;
			manageLostSupport(index);
			// The search resumes after the lost support, so tuples that came before it are not
			// tested again; for example, with a lost brother index 2, the search starts after
			// index 2.
			buffer[variablePosition] = index;
			buffer[brotherPosition] = support;
			success = constraint.seekAnotherSupport(variablePosition, index, buffer);
		}
		if (success)
			manageNewSupport(index);
		return success;
	}

	/**
	 * 
	 * Seeks a path-consistent support for the specified value index.
	 * 
	 * @return <code>true</code> if a support has been found
	 * 
	 */
	public boolean getPathSupportOf(int index) {
		PathManager cliqueManager = constraint.getProblem().getCliqueManager();
		boolean success;
		int support = lastSupports[index];
		if (support == -1)
			success = constraint.seekSupport(variablePosition, index, buffer);
		else {
			buffer[variablePosition] = index;
			buffer[brotherPosition] = support;
			// A known support is kept only if its brother value is still present and the pair is
			// still path consistent.
			if (brotherElements.isPresent(support) && cliqueManager.isPathConsistent(constraint, buffer, supportManager))
				return true;
			manageLostSupport(index);
			success = constraint.seekAnotherSupport(variablePosition, index, buffer);
		}
		// Each candidate is an arc support; the loop stops at the first path-consistent one or
		// when none is left.
		while (success && !cliqueManager.isPathConsistent(constraint, buffer, supportManager))
			success = constraint.seekAnotherSupport(variablePosition, index, buffer);
		if (success)
			manageNewSupport(index);
		return success;
	}

	/**
	 * 
	 * Restores the last support of the value with the given index so that it is
	 * the one valid at the given depth limit.
	 * 
	 * @return <code>true</code> if a restoration has actually been done
	 * 
	 */
	protected boolean restore(int index, int depthLimit) {
		if (lastSupports[index] == -1)
			return false;
		// Under dynamic backtracking, supports found at shallower depths may also be invalid, so
		// every known support is restored.
		if (lastDepths[index] <= depthLimit && !supportManager.isSolverUsingDynamicBacktracking())
			return false;
		supportManager.incrementNbRestorations();
		if (stacks != null) {
			// initialize pushes (-1, 0) at the bottom of each stack, so a value with no support
			// left falls back to -1.
			lastSupports[index] = stacks[index].getSupportValidAt(depthLimit);
			lastDepths[index] = stacks[index].getDepthAtTop();
		} else {
			// The root support may be -1, which leaves the value with no known support.
			lastSupports[index] = rootSupports[index];
			lastDepths[index] = 0;
		}
		return true;
	}

	/**
	 * 
	 * Restores the supports after the assignments deeper than the given
	 * (current) depth have been undone: only supports found at this depth or
	 * before remain.
	 * 
	 */
	public void restore(int depth) {
		for (int index = 0; index < lastSupports.length; index++)
			restore(index, depth);
	}

	/**
	 * 
	 * Displays the main information related to this support unit.
	 * 
	 */
	public void display() {
		System.out.println("SupportUnit of (" + constraint + "," + variable + ")" + " of class " + this.getClass().getName());
		for (int index = 0; index < lastSupports.length; index++)
			if (lastSupports[index] != -1)
				System.out.print("  " + index + "=>" + lastSupports[index] + "@" + lastDepths[index]);
		System.out.println();
	}
}
