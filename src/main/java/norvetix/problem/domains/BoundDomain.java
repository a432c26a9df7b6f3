package norvetix.problem.domains;

import norvetix.problem.Variable;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.elements.BoundedElements;

/**
 * This class implements bound interval domains, i.e., domains
 * that are defined by an interval of values and for which any
 * removal occurring at a deepest level must lead to the empty
 * domain
 */

public class BoundDomain extends IntervalDomain {

	// ***********************************************************************
	// ---- Constructor ----
	// ***********************************************************************

	public BoundDomain(Variable variable, int min, int max) {
		// The elements allocated by the superclass are replaced by BoundedElements of the same
		// size, max - min + 1.
		super(variable, min, max);
		elements = new BoundedElements(max - min + 1);
	}

	// ***********************************************************************
	// ---- Domain reductions ----
	// ***********************************************************************

	/**
	 * Reduces the domain to the element associated with the specified index.
	 * This is done by reducing bounds to the specified value.
	 */
	public int reduceToElementAt(int index) {
		assert !variable.isAssigned() && hasIndex(index) : variable + " has lost " + index;
		int currentDepth = variable.getProblem().getSolver().getCurrentDepth();
		// The variable is pushed only on its first reduction at this depth, so backtracking
		// restores it once.
		if (elements.getLastAbsentLevel() != currentDepth)
			((SystematicSolver) variable.getProblem().getSolver()).push(variable);
		((BoundedElements) elements).reduceTo(index, currentDepth);
		assert (elements.getNbPresentElements() == 1);
		// Returns 1, not the number of removed values; the reduction is recorded as a single bound
		// change.
		return 1;
	}

}
