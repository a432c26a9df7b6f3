package norvetix.propagation.propagationSets;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.ExtensionConstraintSTR;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.forward.ForwardPropagationTechnique;

/**
 * A propagation set stores the elements (here, variables whose domain has been reduced) that a propagation technique
 * still has to take into account. The technique drains it through checkConsistencyOfPropagationSet.
 */
public abstract class PropagationSet {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The propagation technique that uses this set. */
	protected PropagationTechnique propagationTechnique;

	/** The variables of the problem, indexed by their ids. */
	protected Variable[] variables;

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	/**
	 * Links this set with the given propagation technique. The solver of the technique must be set.
	 */
	public void attachTo(PropagationTechnique propagationTechnique) {
		this.propagationTechnique = propagationTechnique;
		this.variables = propagationTechnique.getSolver().getVariables();
	}

	/**
	 * Empties the set.
	 */
	public abstract void clear();

	/**
	 * @return <code>true</code> if the set is empty (control method, used in assertions)
	 */
	public abstract boolean controlClear();

	/**
	 * Puts every element in the set, so that the whole problem is filtered.
	 */
	public abstract void fill();

	/**
	 * Records that the domain of the given variable has just been reduced (or that the variable has just been assigned).
	 */
	public abstract void initAfterModificationOf(Variable variable);

	/**
	 * Takes one element of the set and checks the consistency of the constraints it concerns.
	 *
	 * @return <code>false</code> if an inconsistency (domain wipe-out) has been detected
	 */
	public abstract boolean pickElementAndCheckConsistency();

	/**
	 * @return the number of elements in the set
	 */
	public abstract int size();

	/**
	 * Called when a constraint that filters by itself (or another mechanism, the constraint being then null) has
	 * removed the given number of values from the domain of the given variable.
	 */
	public void updateAfterEffectiveRevisionOf(Constraint constraint, Variable variable, int nbRemovals) {
		initAfterModificationOf(variable);
	}

	/**
	 * The domain of the given variable has been reduced (or the variable assigned): each constraint involving it that
	 * the technique admits is checked. For a forward technique, every other future variable of the constraint is
	 * revised (a constraint whose only variable is the given one revises it), and a constraint filtering by itself
	 * (STR) is called once. For another technique, the constraint is checked as a whole.
	 *
	 * @return <code>false</code> if an inconsistency (domain wipe-out) occurs
	 */
	protected boolean checkConsistencyAround(Variable variable) {
		for (Constraint constraint : variable.getInvolvingConstraints()) {
			if (!propagationTechnique.admits(constraint))
				continue;
			if (!(propagationTechnique instanceof ForwardPropagationTechnique)) {
				if (!propagationTechnique.isConsistent(constraint))
					return false;
				continue;
			}
			if (constraint instanceof ExtensionConstraintSTR) {
				if (!((ExtensionConstraintSTR) constraint).isConsistent(variable))
					return false;
				continue;
			}
			Variable[] scope = constraint.getInvolvedVariables();
			boolean unary = true;
			for (int i = 0; unary && i < scope.length; i++)
				if (scope[i] != variable)
					unary = false;
			for (int i = 0; i < scope.length; i++) {
				Variable other = scope[i];
				// a variable occurring several times in the scope is revised once; with bound consistency, the new bounds of
				// the given variable itself are revised
				if (other.isAssigned() || (other == variable && !unary && !propagationTechnique.isBoundConsistency()) || constraint.getPositionOf(other) != i)
					continue;
				if (!propagationTechnique.isConsistent(constraint, other))
					return false;
			}
		}
		return true;
	}
}
