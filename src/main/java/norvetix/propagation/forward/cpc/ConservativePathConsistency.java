package norvetix.propagation.forward.cpc;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.problem.cliques.PathManager;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.Solver;

/**
 * Conservative path consistency: the tuples of the binary constraints that cannot be extended to a third variable
 * forming a triangle with the constraint (a path of the clique manager of the problem) are removed from the relations,
 * no new constraint being added; arc consistency is enforced before and after. The relations being filtered, the
 * support manager does not rely on the supports it has recorded. The tuples are removed (definitively) at
 * preprocessing; during search, arc consistency is maintained on the filtered relations.
 */
public class ConservativePathConsistency extends ForwardPropagationTechnique {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The variables of the problem, indexed by their ids. */
	protected Variable[] variables;

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		variables = solver.getVariables();
		// The relations are altered at preprocessing, so supports found before a tuple removal
		// cannot be relied on.
		supportManager.setRelationFiltering(true);
	}

	/**
	 * Removes the tuples of the binary constraints that are not path consistent, until none is removed; arc consistency
	 * is enforced after each pass that removes tuples.
	 *
	 * @return <code>false</code> if a domain wipe-out occurs
	 */
	public boolean checkConservativeConsistency() {
		PathManager cliqueManager = solver.getProblem().getCliqueManager();
		boolean modified = true;
		while (modified) {
			modified = false;
			for (Constraint constraint : solver.getConstraints()) {
				// Only binary constraints belonging to at least one path can lose tuples.
				if (constraint.getArity() != 2 || cliqueManager.getPathes(constraint.getId()).length == 0)
					continue;
				int[] tuple = new int[2];
				for (boolean found = constraint.getFirstSupport(tuple); found; found = constraint.getNextSupport(tuple))
					if (!cliqueManager.isPathConsistent(constraint, tuple) && constraint.removeTuple(tuple.clone()))
						modified = true;
			}
			// Removed tuples may leave values unsupported, so every revision is queued. Any values
			// that arc consistency removes can make other tuples path inconsistent, so the whole
			// pass repeats.
			if (modified) {
				propagationSet.fill();
				if (!checkConsistencyOfPropagationSet())
					return false;
			}
		}
		return true;
	}

	/**
	 * Enforces arc consistency, then conservative consistency.
	 */
	@Override
	public boolean checkConsistency() {
		// Arc consistency runs first, so the path checks work on domains that are already reduced.
		propagationSet.fill();
		if (!checkConsistencyOfPropagationSet())
			return false;
		return checkConservativeConsistency();
	}
}
