package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.constraints.global.GlobalConstraint;
import norvetix.problem.Variable;
import norvetix.problem.cliques.PathManager;
import norvetix.propagation.supportManagers.SupportManagerOptimal;

/**
 * 
 * A support unit for the pair of (constraint,variable) which implements the
 * principle of AC2001: for each value, the last support found is recorded (a
 * whole tuple), and a new support is only sought after it, in the order of
 * tuples. Supports are either stacked by depth (when the manager requires it)
 * or brought back to the ones found at depth 0 when backtracking.
 * 
 */
public abstract class SupportUnitOptimal extends SupportUnit {

	/**
	 * 
	 * For each value index, the last support found (a tuple of indexes).
	 * lastSupports[a][variablePosition] is -1 if no support is known.
	 * 
	 */
	protected int[][] lastSupports;

	/**
	 * 
	 * For each value index, the depth at which the last support has been found.
	 * 
	 */
	private int[] lastDepths;

	/**
	 * 
	 * For each value index, the stack of supports found at the successive depths
	 * (null if supports are not stacked).
	 * 
	 */
	private StackOfSupports[] stacks;

	/**
	 * 
	 * For each value index, the support found at depth 0 (used when supports are
	 * not stacked).
	 * 
	 */
	private int[][] rootSupports;

	/**
	 * 
	 * The tuple in which supports are sought.
	 * 
	 */
	protected int[] buffer;

	/**
	 * 
	 * Builds a support unit for the specified pair of constraint and variable.
	 * 
	 */
	public SupportUnitOptimal(SupportManagerOptimal supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable);
		int size = variable.getDomain().getMaximumSize();
		// Only the entry at variablePosition serves as the marker: -1 there means no known
		// support, whatever the other entries hold.
		lastSupports = new int[size][constraint.getArity()];
		lastDepths = new int[size];
		buffer = new int[constraint.getArity()];
		// Stacking is fixed at construction, so the manager must have decided it before building
		// any unit.
		if (supportManager.mustStackSupports()) {
			stacks = new StackOfSupports[size];
			for (int i = 0; i < size; i++)
				stacks[i] = new StackOfSupports();
		} else
			rootSupports = new int[size][constraint.getArity()];
	}

	/**
	 * 
	 * Copies the source support into the target one.
	 * 
	 */
	public void copySupport(int[] target, int[] source) {
		System.arraycopy(source, 0, target, 0, source.length);
	}

	/**
	 * 
	 * Forgets all supports.
	 * 
	 */
	public void initialize() {
		for (int i = 0; i < lastSupports.length; i++) {
			// Only the marker is reset; the other entries of the tuples are left as they are and
			// ignored while the marker is -1.
			lastSupports[i][variablePosition] = -1;
			lastDepths[i] = 0;
			if (stacks != null)
				stacks[i].initialize();
			else
				rootSupports[i][variablePosition] = -1;
		}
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
		copySupport(lastSupports[index], buffer);
		int depth = supportManager.getPropagationTechnique().getSolver().getCurrentDepth();
		lastDepths[index] = depth;
		if (stacks != null)
			stacks[index].push(buffer, depth);
		else if (depth == 0)
			copySupport(rootSupports[index], buffer);
	}

	/**
	 * 
	 * @return true if the last support of the value with the specified index is
	 *         known and still valid
	 * 
	 */
	private boolean isLastSupportValid(int index) {
		if (lastSupports[index][variablePosition] == -1)
			return false;
		constraint.getProblem().incrementNbValidityChecks();
		return constraint.checkValidityOf(lastSupports[index], variablePosition);
	}

	/**
	 * 
	 * Seeks in the buffer the first support after the last one (from the first
	 * tuple if none is known, or if the constraint is a global one, whose
	 * supports are not sought in the order of tuples).
	 * 
	 */
	private boolean seekSupportAfterLastOne(int index) {
		// Global constraints do not seek supports in the order of tuples, so resuming after the
		// last support could skip some; the search restarts.
		if (lastSupports[index][variablePosition] == -1 || constraint instanceof GlobalConstraint)
			return constraint.seekSupport(variablePosition, index, buffer);
		copySupport(buffer, lastSupports[index]);
		return constraint.seekAnotherSupport(variablePosition, index, buffer);
	}

	public boolean getArcSupportOf(int index) {
		assert (!variable.isAssigned() && variable.getDomain().hasIndex(index));
		if (isLastSupportValid(index))
			return true;
		if (!seekSupportAfterLastOne(index))
			return false;
		manageNewSupport(index);
		return true;
	}

	public boolean getPathSupportOf(int index) {
		PathManager cliqueManager = constraint.getProblem().getCliqueManager();
		SupportManagerOptimal manager = (SupportManagerOptimal) supportManager;
		boolean found;
		if (isLastSupportValid(index)) {
			// The buffer holds the last support, so if it is not path consistent the search below
			// resumes right after it.
			copySupport(buffer, lastSupports[index]);
			if (cliqueManager.isPathConsistent(constraint, buffer, manager))
				return true;
			found = constraint.seekAnotherSupport(variablePosition, index, buffer);
		} else
			found = seekSupportAfterLastOne(index);
		// Arc supports are tried in order until one is path consistent; only that one is recorded.
		while (found && !cliqueManager.isPathConsistent(constraint, buffer, manager))
			found = constraint.seekAnotherSupport(variablePosition, index, buffer);
		if (found)
			manageNewSupport(index);
		return found;
	}

	@Override
	public int getLastSupportFromBrotherOf(int index) {
		return lastSupports[index][variablePosition] == -1 ? -1 : lastSupports[index][brotherPosition];
	}

	/**
	 * 
	 * Supports found deeper than the specified (current) depth are forgotten:
	 * the last support becomes the one found at this depth or before.
	 * 
	 */
	public void restore(int depth) {
		for (int index = 0; index < lastSupports.length; index++) {
			// Values with no known support, or whose support was found at this depth or before,
			// keep it.
			if (lastSupports[index][variablePosition] == -1 || lastDepths[index] <= depth)
				continue;
			supportManager.incrementNbRestorations();
			if (stacks != null) {
				int[] validSupport = stacks[index].getSupportValidAt(depth + 1);
				// Null means the stack has nothing to go back to, so the value has no known
				// support again.
				if (validSupport == null) {
					lastSupports[index][variablePosition] = -1;
					lastDepths[index] = 0;
				} else {
					copySupport(lastSupports[index], validSupport);
					lastDepths[index] = stacks[index].getDepthAtTop();
				}
			} else {
				// The root support may itself have -1 as its marker (none found at depth 0), which
				// leaves the value with no known support.
				copySupport(lastSupports[index], rootSupports[index]);
				lastDepths[index] = 0;
			}
		}
	}

	@Override
	public void display() {
		super.display();
		for (int index = 0; index < lastSupports.length; index++)
			if (lastSupports[index][variablePosition] != -1)
				System.out.print("  " + index + "=>" + java.util.Arrays.toString(lastSupports[index]) + "@" + lastDepths[index]);
		System.out.println();
	}
}
