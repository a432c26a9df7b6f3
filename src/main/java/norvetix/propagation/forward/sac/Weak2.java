package norvetix.propagation.forward.sac;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.constraints.extension.structures.ExtensionStructure;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.Solver;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * Removes the tuples of binary extension constraints whose pair fails a bounded search, repeats
 * until stable, then restores arc consistency.
 */
public class Weak2 extends Weak1 {

	@Override
	public void attachTo(final Solver solver) {
		super.attachTo(solver);
		// Structures are cloned before any tuple is removed; checkConsistency refuses to run while
		// shared extension or conflict structures remain.
		this.solver.getProblem().cloneConstraintStructures(false);
		// sharing supports of bits is not compatible with this technique
		boolean shareSupportsOfBits = ConfigurationManager.getBoolean(this.solver.getLevelInResolution(), "problem/shareSupportsOfBits", "value");
		if(shareSupportsOfBits) throw new IncompatiblePropertiesException();
	}

	/**
	 * Returns false only when a search bounded by weakCutoff finished with no solution for x=a and
	 * y=b; a cut-off search counts as consistent.
	 */
	protected boolean tryRefutationOf(final Variable x, final int a, final Variable y, final int b) {
		final int topStack = solver.getTopStack();
		// Frontiers are taken before the reductions so that the restores undo only what this test
		// removed.
		int frontier1 = x.getDomain().getElements().getLastAbsent(), frontier2 = y.getDomain().getElements().getLastAbsent();
		((ForwardPropagationTechnique) this.solver.getPreproPropagationTechnique()).setStopFilteringOptimization(true);

		x.getDomain().reduceToElementAt(a);
		y.getDomain().reduceToElementAt(b);
		solver.getRestarter().setCurrentCutoff(weakCutoff);
		solver.doRun();
		boolean result = !solver.isFullExploration() || solver.getStatistics().getNbFoundSolutions() != 0; // false when no solution has been found but only proved. Otherwise, true (when a solution was found, or when exploration did not finish).
		// Clears the flag so the next test does not start out marked as fully explored.
		if(solver.isFullExploration()) solver.setFullExploration(false);

		((ForwardPropagationTechnique) this.solver.getPreproPropagationTechnique()).setStopFilteringOptimization(false);
		// Restores in the reverse order of the reductions, then resets the top stack to its state
		// on entry.
		y.getDomain().getElements().restoreElementsRemovedStrictlyAfter(frontier2);
		x.getDomain().getElements().restoreElementsRemovedStrictlyAfter(frontier1);
		solver.setTopStack(topStack);
		if(!result)	nbEffectiveSingletonTests++;
		return result;
	}


	/**
	 * x and y get priority in variable ordering during the tests, and ordering is reset on exit.
	 * Returns the number of tuples removed.
	 */
	private int filterConstraint(final Constraint c) {
		final Variable x = c.getInvolvedVariable(0), y = c.getInvolvedVariable(1);

		if(selectedVariables == null)
			solver.getVariableOrderingHeuristic().setPriorityVariables(x, y);
		else
			solver.getVariableOrderingHeuristic().setPriorityVariables(selectedVariables, x, y);

		int cnt = 0;
		final int[] tuple = c.getTupleManager().getLocalTuple();
		boolean anotherSupport = c.getFirstSupport(tuple);
		while(anotherSupport) {

			boolean consistent = tryRefutationOf(x, tuple[0], y, tuple[1]);

			if(!consistent) {
				c.removeTuple(tuple);
				cnt++;
			}

			anotherSupport = c.getNextSupport(tuple);
		}
		solver.getVariableOrderingHeuristic().resetPriorityVariables();
		return cnt;
	}

	/**
	 * True only when both scope variables appear among the selected variables, compared by
	 * identity.
	 */
	private boolean isSelectedVariablesInvolvingScopeOf(Constraint c) {
		Variable x = c.getInvolvedVariable(0), y = c.getInvolvedVariable(1);
		boolean firstInvolvement = false, secondInvolvement = false;
		for (Variable variable : selectedVariables) {
			if(variable == x) firstInvolvement = true;
			if(variable == y) secondInvolvement = true;
		}
		return (firstInvolvement && secondInvolvement);
	}

	@Override
	protected boolean performInferences() {
		// Passes repeat until one removes no tuple, or stop after the first pass when onlyOnePass
		// is set.
		boolean modifications = true;
		while(modifications) {
			modifications = false;

			// Copies element by element, so both arrays must have the same length.
			if(selectedVariables != null) { // because they may have been changed
				for (int i = 0; i < originalSelectedVariables.length; i++)
					selectedVariables[i] = originalSelectedVariables[i];
			}

			// First, we apply the inference step: testing each tuple of each constraint
			for (final Constraint c : solver.getConstraints()) {
				if(c.getArity() == 2	&& c instanceof ExtensionConstraint && (selectedVariables == null || isSelectedVariablesInvolvingScopeOf(c))) {
					int nbRemovals = this.filterConstraint(c);
					System.out.println("   check of "+c+" give "+nbRemovals+" removals of tuples");
					if(nbRemovals > 0) modifications = true;
					// Returns at once when resolution has finished, and arc consistency is
					// skipped.
					if(solver.getResolution().isFinished()) return true;
				}
			}

			if(onlyOnePass) {
				modifications = false;
				for (final Constraint c : solver.getConstraints()) // for the next iteration, we should reset the weighted degree because we suppose that all constraints have to be (still) considered/checked
					c.resetWeightedDegree();
			}
System.out.println("   after pass, nbTuplesRemoved = "+ExtensionStructure.getNbTuplesRemoved()+" \n");
		}
		// Second, we perform arc consistency.
		// Even if, for some constraints, the filtering algorithm is arc consistency, it is necessary to perform arc consistency with AC3 since all constraints are no more consistent because of removed tuples.

		final int before = Domain.getNbValuesRemoved();
		// A failure here means the removed tuples made the problem arc inconsistent.
		if(!checkArcConsistency())	return false;
		nbACRemovals = Domain.getNbValuesRemoved() - before;
		System.out.println("\n   nbACRemovals = "+nbACRemovals);
		// Run count is reset so later resolution starts from zero runs.
		solver.getRestarter().setNbRuns(0);
		return true;
	}

	@Override
	public boolean checkConsistency() {
		if(solver.getProblem().getNbSharedExtensionStructures() > 0 || solver.getProblem().getNbSharedConflictsStructures() > 0)
			throw new IncompatiblePropertiesException();
		boolean relationFiltering = supportManager.getRelationFiltering();
		// Relation filtering is forced on for the check and the previous setting is restored
		// afterwards.
		supportManager.setRelationFiltering(true);
		// Counters are reset so the printed totals cover only this check.
		Domain.resetNbValuesRemoved();
		ExtensionStructure.resetNbTuplesRemoved();
		boolean result = super.checkConsistency();
		supportManager.setRelationFiltering(relationFiltering);
		return result;
	}
}
