package norvetix.propagation.supportManagers;

import norvetix.constants.NorvetixConstants;
import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit2001;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit2001b;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit2002;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit2002b;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit2003b;
import norvetix.propagation.supportManagers.supportUnits.SupportUnitExp;
import norvetix.propagation.supportManagers.supportUnits.SupportUnitOptimalb;
import norvetix.solvers.Solver;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * The support manager of optimal AC (AC2001 and its refinements): each unit remembers, for each value, the last
 * support found, and seeks a new one only after it, in the order of tuples. Binary constraints get units of the "b"
 * family (the last support is the index of the brother value) and the other ones units SupportUnit2001 or
 * SupportUnit2002 (the last support is a whole tuple). The algorithm is given by the attribute variant of the element
 * supportManager: 2001 (default: SupportUnit2001b), 2002 (SupportUnit2002b, and SupportUnit2002 for non binary
 * constraints: a support found is also recorded for the other values of the tuple), 2003 (SupportUnit2003b: the
 * number of values having a given value as last support is maintained) or Exp (SupportUnitExp, which never restores
 * its supports). Supports are stacked by depth (attribute stackSupports, by default when every constraint is at most
 * binary); otherwise, the support found at depth 0 is restored when backtracking. As long as relations are filtered
 * (tuples removed), recorded supports are not trusted and supports are sought from scratch.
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

	/** The algorithm of the units: 2001, 2002, 2003 or Exp. */
	private String variant;

	/**
	 * The depth at which the references counted by the units SupportUnit2003b have been reset. These units are only
	 * told of the removals they make themselves: their references are reset when the depth changes, or when supports
	 * are restored, so that no value removed by an assignment or a refutation is still counted as a support.
	 */
	private int depthOfReferences = -1;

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
		// A constraint of arity 2 over the same variable twice is not binary here: it gets neither
		// a "b" unit nor a unit, and seekNextSupport calls the constraint directly.
		return constraint.getArity() == 2 && constraint.getInvolvedVariable(0) != constraint.getInvolvedVariable(1);
	}

	@Override
	protected SupportUnit buildSupportUnit(Constraint constraint, Variable variable) {
		// Binary constraints get their units in supportUnitsb, so supportUnits holds null for
		// them; the inherited residue search and restoration therefore skip units for them.
		if (isBinary(constraint))
			return null;
		// Every variant other than "2002" (including 2003 and Exp) uses SupportUnit2001 for
		// constraints that are not binary.
		return variant.equals("2002") ? new SupportUnit2002(this, constraint, variable) : new SupportUnit2001(this, constraint, variable);
	}

	/**
	 * @return the unit of the given binary constraint and the given variable, for the algorithm of this manager
	 */
	private SupportUnitOptimalb buildSupportUnitb(Constraint constraint, Variable variable) {
		if (variant.equals("2002"))
			return new SupportUnit2002b(this, constraint, variable);
		if (variant.equals("2003"))
			return new SupportUnit2003b(this, constraint, variable);
		if (variant.equals("Exp"))
			return new SupportUnitExp(this, constraint, variable);
		// The default "2001", and any variant string not matched above, gives SupportUnit2001b.
		return new SupportUnit2001b(this, constraint, variable);
	}

	@Override
	public void attachTo(PropagationTechnique propagationTechnique) {
		// Only arity counts: stacking is the default when no constraint has more than two
		// positions, whether or not a variable is repeated.
		boolean atMostBinary = true;
		for (Constraint constraint : propagationTechnique.getSolver().getConstraints())
			if (constraint.getArity() > 2)
				atMostBinary = false;
		String path = propagationTechnique.getPhase() + "/" + "propagationTechnique" + "/" + "supportManager";
		int level = propagationTechnique.getLevel();
		// Both settings must be read before super.attachTo, because the units built there read
		// variant and mustStackSupports() in their constructors.
		stackSupports = Solver.getBoolean(level, path, "stackSupports", atMostBinary);
		variant = Solver.getString(level, path, "variant", "2001");
		super.attachTo(propagationTechnique);
		// Built after super.attachTo, which sets constraints.
		supportUnitsb = new SupportUnitOptimalb[constraints.length][];
		for (Constraint constraint : constraints)
			if (isBinary(constraint)) {
				SupportUnitOptimalb[] units = new SupportUnitOptimalb[2];
				for (int i = 0; i < 2; i++)
					units[i] = buildSupportUnitb(constraint, constraint.getInvolvedVariable(i));
				supportUnitsb[constraint.getId()] = units;
			}
		// As in the superclass, units are initialized only once all of them exist.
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

	/**
	 * Resets the references of the units SupportUnit2003b (see depthOfReferences).
	 */
	private void resetReferences() {
		depthOfReferences = solver.getCurrentDepth();
		for (SupportUnitOptimalb[] units : supportUnitsb)
			if (units != null)
				for (SupportUnitOptimalb unit : units)
					((SupportUnit2003b) unit).reset();
	}

	@Override
	public boolean seekNextSupport(int constraintId, int position, int index) {
		// While relations are filtered, last supports are bypassed and the residue search of the
		// superclass is used; it records no residue either.
		if (relationFiltering)
			return super.seekNextSupport(constraintId, position, index);
		// References are reset lazily, by the first search made at a depth different from the one
		// of the last reset.
		if (variant.equals("2003") && solver.getCurrentDepth() != depthOfReferences)
			resetReferences();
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
		// The superclass restores only the units of constraints that are not binary; the loop
		// below restores the "b" units.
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
		// References are reset even when the depth is unchanged, since restored supports may no
		// longer match the counts.
		if (variant.equals("2003"))
			resetReferences();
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
