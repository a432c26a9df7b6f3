package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManagerOptimal;

import java.util.Arrays;

/**
 * 
 * A support manager for the pair of (constraint,variable) which implement the
 * <b>AC2002 algorithm</b>, even with high-arity constraint (as in
 * BinaryReduction). <br>
 * <b>Requirement</b>: the current constraint is a binary one.
 * 
 */
public final class SupportUnit2002b extends SupportUnit2001b {

	/**
	 * 
	 * The support unit of the other involved variable.
	 * 
	 */
	protected SupportUnit2002b brotherUnit;

	/**
	 * 
	 * For each value of this unit, the last support found. The
	 * <code>lastExternSupports[a] = b</code> with b != -1 if the pair
	 * (a,b) is a known support for the current constraint. <br>
	 * 
	 */
	protected int[] lastExternSupports;

	/**
	 * 
	 * Build a new support unit for the specified pair of constraint,
	 * variable and values.
	 * 
	 * @param supportManager
	 *            The support manager that has created this unit.
	 * @param constraint
	 *            The constraint involved in this unit.
	 * @param variable
	 *            The variable involved in this unit.
	 * 
	 */
	public SupportUnit2002b(SupportManagerOptimal supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable);
		// One entry per value of the full initial domain; -1 means no known support.
		lastExternSupports = new int[variable.getDomain().getMaximumSize()];
	}

	@Override
	public void initialize() {
		super.initialize();
		Arrays.fill(lastExternSupports, -1);
		// Fetched at every initialize, after the reset, so the brother unit must be of this same
		// class.
		brotherUnit = (SupportUnit2002b) supportManager.getSupportUnitOf(constraint, constraint
				.getInvolvedVariable(brotherPosition));
	}

	/**
	 * 
	 * Saves a new support (the last support found is in the tuple buffer).
	 * 
	 * @param index
	 *            The index of the value in the domain for this support unit.
	 * 
	 */
	protected final void manageNewSupport(int index) {
		super.manageNewSupport(index);
		// Only the brother's value is kept, so this relies on a binary constraint.
		int support = buffer[brotherPosition];
		// The support is recorded on both sides of the constraint.
		lastExternSupports[index] = support;
		// Symmetric record: the brother value b now knows that index a supports it.
		brotherUnit.lastExternSupports[support] = index;
	}

	/**
	 * 
	 * Process initially known support.
	 * 
	 * @param index
	 *            The index of the value in the domain for this support unit.
	 * 
	 * @return true if the support already known is valid, false otherwise.
	 * 
	 */
	public boolean getArcSupportOf(int index) {
		int lastExternSupport = lastExternSupports[index];
		if (lastExternSupport != -1) {
			// Counted as a validity check even though only presence is tested.
			constraint.getProblem().incrementNbValidityChecks();
			if (brotherElements.isPresent(lastExternSupport))
				return true;
		}
		return super.getArcSupportOf(index);
	}

    /**
	 * 
	 * Process initially known path support.
     *
     * @param index
     *            The index of the value in the domain for this support unit.
     *
     * @return true if the support already known is valid, false otherwise.
     *
     */
	public boolean getPathSupportOf(int index) {
		int lastExternSupport = lastExternSupports[index];
		if (lastExternSupport != -1 && brotherElements.isPresent(lastExternSupport)
				&& supportManager.getLastSupportFromBrotherOf(constraint, constraint
						.getInvolvedVariable(brotherPosition), lastExternSupport) <= index) {
			// With limitedRPC, arc support alone is enough and path consistency is not checked.
			if (limitedRPC)	return true;
			buffer[variablePosition] = index;
			buffer[brotherPosition] = lastExternSupport;
			// The buffer is filled first, as the path check reads the pair from it.
			if (constraint.getProblem().getCliqueManager().isPathConsistent(constraint, buffer, supportManager))
				return true;
		}
		return super.getPathSupportOf(index);
	}

}
