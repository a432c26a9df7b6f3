package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManagerOptimal;

/**
 * 
 * A support manager for the pair of (constraint,variable). <br>
 * We use an improved form of the AC-2001 algorithm, called AC-2002. <br>
 * This forms uses other techniques than retrieving the last site. Basically,
 * the idea is, given a pair (x,a) and a constraint c involving x, to find
 * another tuple, current constraint c' of x, which supports that (x,a).
 * 
 */
public final class SupportUnit2002 extends SupportUnitOptimal {

	/**
	 * 
	 * The support units of the variables involved in the constraint.
	 * 
	 */
	private SupportUnit2002[] brotherUnits;

	/**
	 * 
	 * For each value of this unit, the last support found. The way to find
	 * such a support depends on the precise algorithm used.
	 * (lastExternSupport[a][i] is the support for the variable i in the value
	 * of index a).
	 * 
	 */
	private int[][] lastExternSupports;

    /**
	 * 
	 * Creates a new support unit for the specified pair of constraint, variable and values.
     *
     * @param supportManager
     *            The support manager that is the originator of this unit.
     * @param constraint
     *            The constraint (one of the constraints involving the
     *            specified variable).
     * @param variable
     *            The variable involved in the specified constraint.
     *
     */
	public SupportUnit2002(SupportManagerOptimal supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable);
		// One row per value of the full initial domain, and one column per involved variable.
		lastExternSupports = new int[variable.getDomain().getMaximumSize()][constraint.getNbInvolvedVariables()];
	}

	@Override
	public void initialize() {
		super.initialize();
		// Brother units are looked up once; each unit of this constraint must be a
		// SupportUnit2002, or the cast fails.
		if (brotherUnits == null) {
			SupportUnit[] units = supportManager.getSupportUnitsOf(constraint);
			brotherUnits = new SupportUnit2002[units.length];
			for (int i = 0; i < brotherUnits.length; i++)
				brotherUnits[i] = (SupportUnit2002) units[i];
		}
		for (int i = 0; i < lastExternSupports.length; i++) {
			// Only the brother column is set to -1; it marks that no extern support is known for
			// the value.
			lastExternSupports[i][brotherPosition] = -1;
		}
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
		int[] support = lastSupports[index];
		// Position i of the tuple gives the value index for brother unit i, so brother units must
		// follow constraint positions.
		for (int i = 0; i < brotherUnits.length; i++) {
			// The new support is also recorded as an extern support
			// in each brother unit.
			int[] lastSupport = brotherUnits[i].lastExternSupports[support[i]];
			// The whole tuple is copied into the brother's row for its own value, so each value
			// learns this support too.
			copySupport(lastSupport, support);
		}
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
	public final boolean getArcSupportOf(int index) {
		int [] lastExtern = lastExternSupports[index];
		// A recorded extern support must contain this value at this variable's position.
		assert (lastExtern[brotherPosition] == -1 ||lastExtern[variablePosition] == index);
		// The stored support is checked again, as a brother value in it may have been removed
		// since.
		if (lastExtern[brotherPosition] != -1 && constraint.checkValidityOf(lastExtern, variablePosition)) {
			return true;
		}
		return super.getArcSupportOf(index);
	}

}
