package norvetix.solvers.variableManagers;

import norvetix.problem.Variable;

import java.util.Arrays;

/**
 * This class manages the status of a set of variables (all the variables of a problem, for a solver,
 * or the variables of a constraint scope). Past (assigned) variables are kept in the order of their
 * assignment. Future variables are kept in a doubly linked list, in the order of the set.
 */
public class VariableManager {

	/** The managed variables. */
	private Variable[] variables;

	/** For each variable id, the position of the variable in the managed set (-1 if not managed). */
	private int[] positions;

	/** The past variables, in the order of their assignment. */
	private Variable[] pastVariables;

	private int nbPastVariables;

	/** For each position, the position of the variable in pastVariables, or -1 if the variable is future. */
	private int[] pastPositions;

	/** The links of the list of future variables (positions, -1 for none). */
	private int[] nexts, prevs;

	private int firstFuture;

	private int nbFutureVariables;

	/**
	 * Builds a manager for the specified (distinct) variables. The variables that are already assigned
	 * are put in the past, in the order of the array.
	 */
	public VariableManager(Variable[] variables) {
		this.variables = variables;
		int n = variables.length;
		int maxId = -1;
		for (Variable variable : variables)
			maxId = Math.max(maxId, variable.getId());
		// Ids index this array directly, so they must be non-negative. Its size is the largest id
		// plus one; with no variables it is empty.
		positions = new int[maxId + 1];
		Arrays.fill(positions, -1);
		for (int i = 0; i < n; i++)
			positions[variables[i].getId()] = i;
		pastVariables = new Variable[n];
		pastPositions = new int[n];
		nexts = new int[n];
		prevs = new int[n];
		for (int i = 0; i < n; i++) {
			pastPositions[i] = -1;
			nexts[i] = i + 1 < n ? i + 1 : -1;
			prevs[i] = i - 1;
		}
		firstFuture = n > 0 ? 0 : -1;
		nbFutureVariables = n;
		// The links must be complete before this loop, since assign unlinks from them. Variables
		// assigned beforehand enter the past in array order, not in their real assignment order.
		for (Variable variable : variables)
			if (variable.isAssigned())
				assign(variable);
	}

	public int getNbPastVariables() {
		return nbPastVariables;
	}

	public int getNbFutureVariables() {
		return nbFutureVariables;
	}

	public boolean areAllPastVariables() {
		return nbFutureVariables == 0;
	}

	/** Returns the depth at which the specified past variable has been assigned (1 for the first one), or -1 if it is future. */
	public int getAssignmentDepthOf(Variable variable) {
		// The variable must be managed: an unmanaged one has position -1 and indexing with it
		// throws.
		int position = pastPositions[positions[variable.getId()]];
		return position == -1 ? -1 : position + 1;
	}

	public Variable getLastPastVariable() {
		return nbPastVariables == 0 ? null : pastVariables[nbPastVariables - 1];
	}

	/** Returns the past variable assigned just before the specified past variable, or null. */
	public Variable getPrevPastVariableBefore(Variable variable) {
		int position = pastPositions[positions[variable.getId()]];
		return position <= 0 ? null : pastVariables[position - 1];
	}

	public Variable getFirstFutureVariable() {
		return firstFuture == -1 ? null : variables[firstFuture];
	}

	/** Returns the future variable following the specified future variable, or null. */
	public Variable getNextFutureVariableAfter(Variable variable) {
		int next = nexts[positions[variable.getId()]];
		return next == -1 ? null : variables[next];
	}

	/** Moves the specified future variable to the past ones (it becomes the last past variable). */
	public void assign(Variable variable) {
		int i = positions[variable.getId()];
		assert pastPositions[i] == -1;
		if (prevs[i] == -1)
			firstFuture = nexts[i];
		else
			nexts[prevs[i]] = nexts[i];
		if (nexts[i] != -1)
			prevs[nexts[i]] = prevs[i];
		nbFutureVariables--;
		pastPositions[i] = nbPastVariables;
		pastVariables[nbPastVariables++] = variable;
	}

	/** Moves the specified past variable back to the future ones (at its place in the order of the set). */
	public void unassign(Variable variable) {
		int i = positions[variable.getId()];
		int position = pastPositions[i];
		assert position != -1;
		// Later past variables shift down one slot, keeping the assignment order, so the cost is
		// linear in how many were assigned after it. Unassigning the last past variable shifts
		// nothing.
		for (int j = position; j < nbPastVariables - 1; j++) {
			pastVariables[j] = pastVariables[j + 1];
			pastPositions[positions[pastVariables[j].getId()]] = j;
		}
		nbPastVariables--;
		pastPositions[i] = -1;
		// the variable is inserted after the closest preceding future variable
		int prev = i - 1;
		// This scans back over past positions, so it is linear in the size of the set in the worst
		// case.
		while (prev >= 0 && pastPositions[prev] != -1)
			prev--;
		// The future list is sorted by position, so inserting right after the nearest preceding
		// future variable keeps the set order.
		int next = prev == -1 ? firstFuture : nexts[prev];
		prevs[i] = prev;
		nexts[i] = next;
		if (prev == -1)
			firstFuture = i;
		else
			nexts[prev] = i;
		if (next != -1)
			prevs[next] = i;
		nbFutureVariables++;
	}
}
