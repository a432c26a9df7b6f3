package norvetix.propagation.supportManagers;

import norvetix.constants.NorvetixConstants;
import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit2001;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit2001b;
import norvetix.propagation.supportManagers.supportUnits.SupportUnitOptimalb;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * The support manager of AC2001 (optimal AC): each unit remembers, for each value, the last support found, and seeks
 * a new one only after it, in the order of tuples. Binary constraints get units SupportUnit2001b (the last support is
 * the index of the brother value) and the other ones units SupportUnit2001 (the last support is a whole tuple).
 * Supports are stacked by depth when every constraint is at most binary; otherwise, the support found at depth 0 is
 * restored when backtracking.
 */
public class SupportManagerOptimal extends SupportManager {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/**
	 * supportUnitsb[id][position] is the unit of the binary constraint with this id and the variable at this position
	 * (supportUnitsb[id] is null if the constraint does not involve two distinct variables).
	 */
	private SupportUnitOptimalb[][] supportUnitsb;

	/** Indicates if supports are stacked (possible only if all constraints are at most binary). */
	private boolean stackSupports;

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	@Override
	public boolean mustStackSupports() {
		return stackSupports;
	}

	/**
	 * @return true if the given constraint involves exactly two distinct variables
	 */
	private static boolean isBinary(Constraint constraint) {
		return constraint.getArity() == 2 && constraint.getInvolvedVariable(0) != constraint.getInvolvedVariable(1);
	}

	@Override
	protected SupportUnit buildSupportUnit(Constraint constraint, Variable variable) {
		return isBinary(constraint) ? null : new SupportUnit2001(this, constraint, variable);
	}

	@Override
	public void attachTo(PropagationTechnique propagationTechnique) {
		stackSupports = true;
		for (Constraint constraint : propagationTechnique.getSolver().getConstraints())
			if (constraint.getArity() > 2)
				stackSupports = false;
		super.attachTo(propagationTechnique);
		supportUnitsb = new SupportUnitOptimalb[constraints.length][];
		for (Constraint constraint : constraints)
			if (isBinary(constraint)) {
				SupportUnitOptimalb[] units = new SupportUnitOptimalb[2];
				for (int i = 0; i < 2; i++)
					units[i] = new SupportUnit2001b(this, constraint, constraint.getInvolvedVariable(i));
				supportUnitsb[constraint.getId()] = units;
			}
		for (SupportUnitOptimalb[] units : supportUnitsb)
			if (units != null)
				for (SupportUnitOptimalb unit : units)
					unit.initialize();
	}

	/**
	 * @return the unit of the given binary constraint and the given variable (null if the constraint is not binary)
	 */
	public SupportUnitOptimalb getSupportUnitOf(Constraint constraint, Variable variable) {
		SupportUnitOptimalb[] units = supportUnitsb[constraint.getId()];
		return units == null ? null : units[constraint.getPositionOf(variable)];
	}

	/**
	 * @return the index, for the brother variable, of the last support found in the given constraint for the value
	 *         with the given index of the given variable (-1 if none)
	 */
	public int getLastSupportFromBrotherOf(Constraint constraint, Variable variable, int index) {
		SupportUnitOptimalb unitb = getSupportUnitOf(constraint, variable);
		if (unitb != null)
			return unitb.getLastSupportFromBrotherOf(index);
		SupportUnit unit = supportUnits[constraint.getId()][constraint.getPositionOf(variable)];
		return unit == null ? -1 : unit.getLastSupportFromBrotherOf(index);
	}

	/**
	 * @return true if the solver uses dynamic (dependency-directed) backtracking, in which case supports found at
	 *         lower depths may also become invalid
	 */
	public boolean isSolverUsingDynamicBacktracking() {
		return solver instanceof SystematicSolver && ((SystematicSolver) solver).getBacktrackingMode() == NorvetixConstants.DBT;
	}

	@Override
	public boolean seekNextSupport(int constraintId, int position, int index) {
		SupportUnitOptimalb[] unitsb = supportUnitsb[constraintId];
		if (unitsb != null)
			return propagationTechnique.getPathExtension() ? unitsb[position].getPathSupportOf(index) : unitsb[position].getArcSupportOf(index);
		SupportUnit unit = supportUnits[constraintId][position];
		if (unit == null) // the constraint involves only one variable
			return constraints[constraintId].seekSupport(position, index);
		return propagationTechnique.getPathExtension() ? unit.getPathSupportOf(index) : unit.getArcSupportOf(index);
	}

	@Override
	public void restoreSupportsOfFutureVariables(int depth) {
		super.restoreSupportsOfFutureVariables(depth);
		for (Variable variable : solver.getVariables()) {
			if (variable.isAssigned())
				continue;
			for (Constraint constraint : variable.getInvolvingConstraints()) {
				SupportUnitOptimalb unit = getSupportUnitOf(constraint, variable);
				if (unit != null)
					unit.restore(depth);
			}
		}
	}

	/**
	 * Displays all the units of this manager.
	 */
	public void display() {
		System.out.println("SupportManagerOptimal (stacked supports: " + stackSupports + ", effective restorations: " + nbEffectiveRestorations + ")");
		for (int i = 0; i < constraints.length; i++) {
			if (supportUnitsb[i] != null)
				for (SupportUnitOptimalb unit : supportUnitsb[i])
					unit.display();
			for (SupportUnit unit : supportUnits[i])
				if (unit != null)
					unit.display();
		}
	}
}
