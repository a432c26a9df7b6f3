package norvetix.propagation.forward.maxCSP;

import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.tools.elements.Elements;

/**
 * Max-CSP propagation with reversible directed arc inconsistency counts: the constraints not yet fully assigned are
 * partitioned among the future variables (see PartitionOfConstraints), so that summing, over the future variables, the
 * minimal weighted number of inconsistent constraints of their part never counts a constraint twice. The lower bound is
 * the distance (weight of the violated past constraints) plus this sum; a branch fails when it reaches the upper bound,
 * and a value is removed when the lower bound computed with it reaches the upper bound.
 */
public class MRDAC2 extends MaxCSPPropagationTechnique {

	/** Indicates if the upper bound has been computed (by checkConsistency). */
	private boolean upperBoundComputed;

	@Override
	public boolean checkConsistency() {
		// Set before filtering, so initializeBeforeRun does not compute the bound a second time.
		upperBoundComputed = true;
		return super.checkConsistency();
	}

	/**
	 * The search technique is not called at preprocessing: before its first run, it computes its upper bound and
	 * filters as at preprocessing; before the other runs, it rebuilds its partition of constraints (the search
	 * restarts from the root).
	 */
	@Override
	public void initializeBeforeRun() {
		super.initializeBeforeRun();
		// Only the first run reaches this branch; later runs only rebuild the partition.
		if (!upperBoundComputed)
			checkConsistency();
		else
			partitionOfConstraints.fullInitialization();
	}

	@Override
	public boolean go(boolean assignmentEvent) {
		partitionOfConstraints.initialize(assignmentEvent);
		Variable[] variables = solver.getVariables();
		// Counting and pruning repeat until a pass removes no value.
		while (true) {
			sumMnis = 0;
			for (Variable variable : variables)
				if (!variable.isAssigned())
					sumMnis += partitionOfConstraints.computeMinMaxNbInconsistenciesOf(variable, true);
			// Example: with distance 3 and a sum of 4, an upper bound of 7 makes this branch fail.
			if (distance + sumMnis >= upperBound)
				return false;
			int nbRemovals = 0;
			for (Variable variable : variables) {
				if (variable.isAssigned())
					continue;
				int id = variable.getId();
				int[] t = nbInconsistencies[id];
				// the bound on the cost of the value, the other future variables contributing their minimum
				long limit = upperBound - distance - (sumMnis - t[minNbInconsistenciesIndex[id]]);
				Domain domain = variable.getDomain();
				Elements elements = domain.getElements();
				for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index))
					if (t[index] >= limit) {
						domain.removeElementAt(index);
						nbRemovals++;
					}
				// the value of minimal count is kept since distance + sumMnis < upperBound
				assert elements.getNbPresentElements() > 0;
			}
			if (nbRemovals == 0)
				return true;
			// removed values may leave values of other constraints without support: the counts are computed again
			partitionOfConstraints.fullInitialization();
		}
	}
}
