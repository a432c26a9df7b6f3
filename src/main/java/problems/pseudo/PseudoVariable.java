package problems.pseudo;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.MultipleDomain;

/**
 * A variable of a pseudo-Boolean instance (its values are 0 for false and 1 for true). When the variable occurs in the objective
 * function (with a non null coefficient), every change of its domain is reported to the problem, which keeps the minimum bound of
 * the objective up to date (see Problem0.updateMinBoundAfterRemoving, updateMinBoundAfterAdding and recomputeMinBoundOfObjective).
 */
public class PseudoVariable extends Variable {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/**
	 * The coefficient of the variable in the objective function, 0 if the variable does not occur in it (a null coefficient never
	 * changes the bound, so nothing is then reported).
	 */
	private int objectiveCoefficient;

	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Builds a variable whose domain is composed of the given values (0 and 1). The variable must then be added to the problem by
	 * Problem.addVariable.
	 */
	public PseudoVariable(Problem problem, int[] values) {
		super(problem, values);
		// The plain domain built by the superclass is replaced, so the removals and restorations
		// below are reported.
		setDomain(new PseudoDomain(values));
	}

	// ************************************************************************
	// ***** Objective
	// ************************************************************************

	/**
	 * Records the coefficient of the variable in the objective function.
	 */
	public void setObjectiveCoefficient(int objectiveCoefficient) {
		this.objectiveCoefficient = objectiveCoefficient;
	}

	/**
	 * The domain of a pseudo variable: removals and restorations are reported to the pseudo problem when the variable occurs in
	 * the objective. The removal of the last value (a wipe-out) is not reported since the branch then fails: the bound is
	 * recomputed when the values are restored.
	 */
	private class PseudoDomain extends MultipleDomain {

		PseudoDomain(int[] values) {
			super(PseudoVariable.this, values);
		}

		private Problem0 getPseudoProblem() {
			// The cast requires the variable to belong to a Problem0. It runs only when the
			// objective coefficient is not null.
			return (Problem0) PseudoVariable.this.getProblem();
		}

		@Override
		public void removeElementAt(int index, Variable[] culpritVariables, int nbCulpritVariables) {
			super.removeElementAt(index, culpritVariables, nbCulpritVariables);
			// The problem is told after the removal, so it reads the reduced domain. An empty
			// domain is not reported.
			if (objectiveCoefficient != 0 && getCurrentSize() > 0)
				getPseudoProblem().updateMinBoundAfterRemoving(PseudoVariable.this);
		}

		/**
		 * The problem is told before the element comes back, since it reads the domain as it was before.
		 */
		@Override
		public void addElementAt(int index) {
			if (objectiveCoefficient != 0)
				getPseudoProblem().updateMinBoundAfterAdding(PseudoVariable.this, index);
			super.addElementAt(index);
		}

		@Override
		public void restoreElementsRemovedAtLevelGreaterThanOrEqualTo(int depth) {
			// The size is kept so the bound is only recomputed if something actually came back.
			int size = getCurrentSize();
			super.restoreElementsRemovedAtLevelGreaterThanOrEqualTo(depth);
			// A full recomputation, which also covers the wipe-outs that were never reported.
			if (objectiveCoefficient != 0 && getCurrentSize() != size)
				getPseudoProblem().recomputeMinBoundOfObjective();
		}
	}
}
