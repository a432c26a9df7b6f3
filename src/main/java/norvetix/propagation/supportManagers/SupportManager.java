package norvetix.propagation.supportManagers;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit;
import norvetix.solvers.Solver;

/**
 * A support manager is in charge of seeking supports for the values of the variables involved in the constraints,
 * on behalf of a propagation technique. The concrete class is given by the configuration. This base manager keeps,
 * for each triple (constraint, position, index), the last support found (a residue): a residue that is still valid
 * and allowed is a support, and otherwise a new support is sought from scratch. It also builds a support unit for each
 * pair (constraint, variable).
 */
public abstract class SupportManager {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The propagation technique to which this manager is attached. */
	protected PropagationTechnique propagationTechnique;

	/** The solver of the propagation technique. */
	protected Solver solver;

	/** The constraints of the problem, indexed by their ids. */
	protected Constraint[] constraints;

	/**
	 * supportUnits[id][position] is the unit of the constraint with this id and the variable at this position (null
	 * when the constraint involves no other variable).
	 */
	protected SupportUnit[][] supportUnits;

	/** residues[id][position][index] is the last support found for the given triple, null if none. */
	private int[][][][] residues;

	/**
	 * Indicates if relations are being filtered (tuples removed from them). In that case, residues are neither used
	 * nor recorded.
	 */
	protected boolean relationFiltering;

	/** The number of restorations which have actually changed some supports. */
	protected long nbEffectiveRestorations;

	// ************************************************************************
	// ***** Getters and setters
	// ************************************************************************

	public PropagationTechnique getPropagationTechnique() {
		return propagationTechnique;
	}

	public long getNbEffectiveRestorations() {
		return nbEffectiveRestorations;
	}

	/**
	 * Units call this once for each value whose last support is actually replaced during a
	 * restoration.
	 */
	public void incrementNbRestorations() {
		nbEffectiveRestorations++;
	}

	public boolean getRelationFiltering() {
		return relationFiltering;
	}

	public void setRelationFiltering(boolean relationFiltering) {
		this.relationFiltering = relationFiltering;
	}

	/**
	 * @return the units of the given constraint, indexed by the positions of its variables
	 */
	public SupportUnit[] getSupportUnitsOf(Constraint constraint) {
		return supportUnits[constraint.getId()];
	}

	/**
	 * @return <code>true</code> if the units must stack their supports (one for each depth), so as to restore them when
	 *         backtracking
	 */
	public boolean mustStackSupports() {
		return false;
	}

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	/**
	 * @return true if the constraint involves another variable than the given one
	 */
	protected static boolean hasAnotherVariableThan(Constraint constraint, Variable variable) {
		for (Variable other : constraint.getInvolvedVariables())
			if (other != variable)
				return true;
		return false;
	}

	/**
	 * Builds the unit of the given pair (the constraint involves another variable).
	 */
	protected abstract SupportUnit buildSupportUnit(Constraint constraint, Variable variable);

	/**
	 * Links this manager with the given propagation technique (whose solver must be set), and builds and initializes
	 * the units.
	 */
	public void attachTo(PropagationTechnique propagationTechnique) {
		this.propagationTechnique = propagationTechnique;
		this.solver = propagationTechnique.getSolver();
		this.constraints = solver.getConstraints();
		// Both arrays are indexed by getId(), so constraint ids must lie in
		// 0..constraints.length-1.
		supportUnits = new SupportUnit[constraints.length][];
		residues = new int[constraints.length][][][];
		for (Constraint constraint : constraints) {
			Variable[] scope = constraint.getInvolvedVariables();
			supportUnits[constraint.getId()] = new SupportUnit[scope.length];
			residues[constraint.getId()] = new int[scope.length][][];
			for (int i = 0; i < scope.length; i++) {
				// One slot per value index of the largest domain; a slot stays null until a
				// support is first found, so no tuple is allocated for values never examined.
				residues[constraint.getId()][i] = new int[scope[i].getDomain().getMaximumSize()][];
				// A constraint whose scope repeats a single variable gets no unit; seekNextSupport
				// then relies on residues alone for it.
				if (hasAnotherVariableThan(constraint, scope[i]))
					supportUnits[constraint.getId()][i] = buildSupportUnit(constraint, scope[i]);
			}
		}
		// units are initialized once all of them exist, since some look for their brothers
		for (SupportUnit[] units : supportUnits)
			for (SupportUnit unit : units)
				if (unit != null)
					unit.initialize();
	}

	/**
	 * @return true if every index of the tuple is in the current domain of the corresponding variable
	 */
	private static boolean isValid(Constraint constraint, int[] tuple) {
		Variable[] scope = constraint.getInvolvedVariables();
		for (int i = 0; i < scope.length; i++)
			if (!scope[i].getDomain().hasIndex(tuple[i]))
				return false;
		return true;
	}

	/**
	 * Determines if the value with the given index, for the variable at the given position in the constraint with the
	 * given id, has a support (a path-consistent one if the technique uses path extension).
	 *
	 * @return <code>true</code> if a support exists
	 */
	public boolean seekNextSupport(int constraintId, int position, int index) {
		Constraint constraint = constraints[constraintId];
		SupportUnit unit = supportUnits[constraintId][position];
		// Path supports are sought only through a unit; without one, only an arc support is
		// sought, with residues.
		if (propagationTechnique.getPathExtension() && unit != null)
			return unit.getPathSupportOf(index);
		// Null when no support has been recorded for this triple, or when relations were being
		// filtered every time it was sought.
		int[] residue = residues[constraintId][position][index];
		// the residue is checked again, as tuples may have been removed from the relation since it was found
		if (!relationFiltering && residue != null && isValid(constraint, residue) && constraint.checkIndexes(residue))
			return true;
		// The found tuple is copied rather than kept, so later searches writing into this tuple
		// cannot change a recorded residue.
		int[] tuple = constraint.getTupleManager().getLocalTuple();
		if (!constraint.seekSupport(position, index, tuple))
			return false;
		if (!relationFiltering) {
			// The first support allocates the residue; later ones overwrite it in place, so each
			// triple holds at most one array.
			if (residue == null)
				residues[constraintId][position][index] = tuple.clone();
			else
				System.arraycopy(tuple, 0, residue, 0, tuple.length);
		}
		return true;
	}

	/**
	 * Restores the units of the future variables after the assignments deeper than the given depth (the current depth
	 * of the solver) have been undone.
	 */
	public void restoreSupportsOfFutureVariables(int depth) {
		for (Variable variable : solver.getVariables()) {
			// Assigned variables keep their units as they are; only units of future variables are
			// restored.
			if (variable.isAssigned())
				continue;
			for (Constraint constraint : variable.getInvolvingConstraints()) {
				SupportUnit unit = supportUnits[constraint.getId()][constraint.getPositionOf(variable)];
				if (unit != null)
					unit.restore(depth);
			}
		}
	}
}
