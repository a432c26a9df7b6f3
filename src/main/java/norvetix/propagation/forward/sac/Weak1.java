package norvetix.propagation.forward.sac;

import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.Solver;
import norvetix.tools.elements.Elements;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * A weak singleton consistency: after arc consistency, each value (x,a) is tested by a search of the solver bounded by
 * a cutoff (weakCutoff), started from the current state with the domain of x reduced to a. The value is removed only
 * when this bounded search proves that x=a has no solution; a search that reaches its cutoff, or finds a solution,
 * keeps the value. Arc consistency is enforced again at the end. During search, only arc consistency is maintained.
 */
public class Weak1 extends ForwardPropagationTechnique {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The cutoff of each bounded search (compared by the restarter with the counter of the solver). */
	protected long weakCutoff;

	/** Indicates if the inferences are made in only one pass (instead of until nothing is removed). */
	protected boolean onlyOnePass;

	/** The variables concerned by the inferences (null for all variables), as given first. */
	protected Variable[] originalSelectedVariables;

	/** The variables concerned by the inferences (null for all variables); their order may be changed by tests. */
	protected Variable[] selectedVariables;

	/** The number of values removed by the last enforcement of arc consistency following the inferences. */
	protected int nbACRemovals;

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	public int getNbACRemovals() {
		return nbACRemovals;
	}

	/**
	 * The cutoff is the one of the restarts of the configuration; without cutoff (-1), 10 times the number of
	 * variables.
	 */
	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		weakCutoff = ConfigurationManager.getInt(getLevel(), "search/restarts", "cutoff");
		if (weakCutoff <= 0)
			weakCutoff = 10L * solver.getNbVariables();
	}

	/**
	 * Enforces arc consistency on the whole problem.
	 *
	 * @return <code>false</code> if a domain wipe-out occurs
	 */
	public boolean checkArcConsistency() {
		propagationSet.fill();
		return checkConsistencyOfPropagationSet();
	}

	/**
	 * Runs a search bounded by weakCutoff from the current state with the domain of x reduced to a.
	 *
	 * @return <code>false</code> only if the search has proved that x=a has no solution
	 */
	protected boolean tryRefutationOf(Variable x, int a) {
		int topStack = solver.getTopStack();
		int frontier = x.getDomain().getElements().getLastAbsent();
		setStopFilteringOptimization(true);
		x.getDomain().reduceToElementAt(a);
		solver.getRestarter().setCurrentCutoff(weakCutoff);
		solver.doRun();
		boolean result = !solver.isFullExploration() || solver.getStatistics().getNbFoundSolutions() != 0;
		if (solver.isFullExploration())
			solver.setFullExploration(false);
		setStopFilteringOptimization(false);
		x.getDomain().getElements().restoreElementsRemovedStrictlyAfter(frontier);
		solver.setTopStack(topStack);
		nbSingletonTests++;
		if (!result)
			nbEffectiveSingletonTests++;
		return result;
	}

	/**
	 * Tests each value of each (selected) future variable, and removes the values proved inconsistent; arc consistency
	 * is then enforced.
	 *
	 * @return <code>false</code> if the problem is proved inconsistent
	 */
	protected boolean performInferences() {
		boolean modifications = true;
		while (modifications) {
			modifications = false;
			for (Variable x : selectedVariables == null ? solver.getVariables() : selectedVariables) {
				if (x.isAssigned())
					continue;
				solver.getVariableOrderingHeuristic().setPriorityVariables(x, x);
				Elements elements = x.getDomain().getElements();
				for (int a = elements.getFirstPresent(); a != -1; a = elements.getNextPresent(a)) {
					if (!tryRefutationOf(x, a)) {
						x.getDomain().removeElementAt(a);
						modifications = true;
					}
					if (solver.getResolution().isFinished())
						break;
				}
				solver.getVariableOrderingHeuristic().resetPriorityVariables();
				if (elements.getNbPresentElements() == 0) {
					culprit = x;
					return false;
				}
				if (solver.getResolution().isFinished())
					return true;
			}
			if (onlyOnePass)
				modifications = false;
		}
		int before = Domain.getNbValuesRemoved();
		if (!checkArcConsistency())
			return false;
		nbACRemovals = Domain.getNbValuesRemoved() - before;
		return true;
	}

	/**
	 * Enforces arc consistency, then the inferences. The solutions found by the bounded searches are counted only if
	 * they finish the resolution (otherwise, the search finds them again).
	 */
	@Override
	public boolean checkConsistency() {
		int nbFoundSolutions = solver.getStatistics().getNbFoundSolutions();
		boolean consistent = checkArcConsistency() && performInferences();
		if (!solver.getResolution().isFinished())
			solver.getStatistics().setNbFoundSolutions(nbFoundSolutions);
		return consistent;
	}
}
