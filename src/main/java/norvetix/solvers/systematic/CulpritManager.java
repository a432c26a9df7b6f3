/*
 * Tracks the variables blamed for a failure in systematic search, as a list whose first
 * nbCulpritVariables entries are live, plus a flag array kept in step with it. A failure becomes
 * culprits either from the involved variables of a failing constraint or from the explanations of
 * the values removed from an emptied domain, and the past variables can also be taken as culprits.
 * Culprits can then be removed one by one and queried for the one assigned deepest. When inactive,
 * the arrays stay null, the setters and removal return at once, and the count and youngest queries
 * answer from the past variables.
 */
package norvetix.solvers.systematic;

import norvetix.constraints.Constraint;
import norvetix.problem.Explanations;
import norvetix.problem.Variable;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

public class CulpritManager {

	private SystematicSolver solver;

	private boolean active;

	private Variable[] culpritVariables;

	private int nbCulpritVariables;

	/**
	 * status[id] is true exactly when that variable is among the live culprits, which gives
	 * constant-time membership tests.
	 */
	private boolean[] status;

	private Variable[] localCulpritVariables;

	public int getNbCulpritVariables() {
		return (active) ? nbCulpritVariables : solver.getVariableManager().getNbPastVariables();
	}

	public Variable[] getCulpritVariables() {
		return culpritVariables;
	}

	public CulpritManager(SystematicSolver solver, boolean active) {
		this.solver = solver;
		this.active = active;
		if (active) {
			status = new boolean[solver.getNbVariables()];
			localCulpritVariables = new Variable[solver.getNbVariables()];
		}
	}

	public void fixCulpritVariablesFromEmptyDomainOf(Variable xj) {
		if (!active)
			return;
		assert (xj.getCurrentDomainSize() == 0);
		Arrays.fill(status, false);
		nbCulpritVariables = 0;
		Explanations explanations = xj.getDomain().getExplanations();
		Elements elements = xj.getDomain().getElements();
		// Walks the removed values from the last absent one backwards, and a culprit shared by
		// several removed values is added only once thanks to status.
		for (int a = elements.getLastAbsent(); a != -1; a = elements.getPrevAbsent(a)) {
			for (int k = 0; k < explanations.getNbCulpritsOf(a); k++) {
				Variable y = explanations.getCulprit(a, k);
				if (!status[y.getId()]) {
					localCulpritVariables[nbCulpritVariables++] = y;
					status[y.getId()] = true;
				}
			}
		}
		// culpritVariables aliases the reused buffer, so a later removal edits it in place.
		culpritVariables = localCulpritVariables;
	}

	public void setCulpritVariablesToPastVariables() {
		if (!active)
			return;
		Arrays.fill(status, false);
		nbCulpritVariables = 0;
		VariableManager variableStatuteManager = solver.getVariableManager();
		Variable y = variableStatuteManager.getLastPastVariable();
		// Starts at the last past variable and steps back, so the list runs from the most recent
		// assignment to the first.
		while (y != null) {
			localCulpritVariables[nbCulpritVariables++] = y;
			status[y.getId()] = true;
			y = variableStatuteManager.getPrevPastVariableBefore(y);
		}
		culpritVariables = localCulpritVariables;
	}

	/**
	 * The array is copied (removeCulpritVariable reorders the culprits), and status is set accordingly.
	 */
	public void setCulpritVariablesTo(Variable[] culprits) {
		if (!active)
			return;
		Arrays.fill(status, false);
		for (int k = 0; k < culprits.length; k++) {
			localCulpritVariables[k] = culprits[k];
			status[culprits[k].getId()] = true;
		}
		culpritVariables = localCulpritVariables;
		nbCulpritVariables = culprits.length;
	}

	public void removeCulpritVariable(Variable x) {
		// status is set by the three methods setting the culprits, and is null when inactive.
		if (!active || !status[x.getId()])
			return;
		for (int k = 0; k < nbCulpritVariables; k++) {
			if (culpritVariables[k] == x) {
				// The last culprit fills the hole, so order is lost: removing b from [a,b,c]
				// leaves [a,c] with a count of 2.
				culpritVariables[k] = culpritVariables[nbCulpritVariables - 1];
				status[x.getId()] = false;
				nbCulpritVariables--;
				return;
			}
		}
	}

	public void establishCulpritVariablesOfInconsistency() {
		if (!active)
			return;
		Object culprit = solver.getSearchPropagationTechnique().getCulprit();
		if (culprit instanceof Constraint)      
			setCulpritVariablesTo(((Constraint) culprit).getInvolvedVariables());
		else
			fixCulpritVariablesFromEmptyDomainOf((Variable) culprit);

	}

	Variable getYoungestCulpritVariable() {
		VariableManager variableStatuteManager = solver.getVariableManager();
		if (!active)
			return variableStatuteManager.getLastPastVariable();
		if (nbCulpritVariables == 0)
			return null;
		Variable youngest = culpritVariables[0];
		for (int k = 1; k < nbCulpritVariables; k++) {
			// The strict comparison keeps the earlier culprit when depths are equal.
			if (variableStatuteManager.getAssignmentDepthOf(culpritVariables[k]) > variableStatuteManager.getAssignmentDepthOf(youngest))
				youngest = culpritVariables[k];
		}
		return youngest;
	}

	public void displayCulprits() {
		System.out.print(nbCulpritVariables + "culprits : ");
		for (int k = 0; k < nbCulpritVariables; k++)
			System.out.print(culpritVariables[k] + " ");
		System.out.println();
	}
}
