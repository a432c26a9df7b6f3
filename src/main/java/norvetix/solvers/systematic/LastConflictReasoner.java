package norvetix.solvers.systematic;

import norvetix.problem.Variable;

/**
 * This class implements last-conflict based reasoning: the variable whose assignment has just failed
 * is selected in priority (while it is future) until one of its assignments succeeds.
 */
public class LastConflictReasoner {

	/** The variable involved in the last conflict, or null. */
	private Variable lastConflictVariable;

	/** Records that the assignment of the specified variable has failed. */
	public void dealWithFailedAssignmentOf(Variable variable) {
		// A new failure replaces the previous one: only the latest failing variable gets priority.
		lastConflictVariable = variable;
	}

	/** Records that the assignment of the specified variable has succeeded. */
	public void dealWithSuccessfulAssignmentOf(Variable variable) {
		// Only a successful assignment of that same variable ends its priority. Successes of other
		// variables leave it in place.
		if (variable == lastConflictVariable)
			lastConflictVariable = null;
	}

	/** Forgets the last conflict (for example, at the beginning of a run). */
	public void reset() {
		lastConflictVariable = null;
	}

	/** Returns the variable of the last conflict if it is future, null otherwise. */
	public Variable getLastConflictPriorityVariable() {
		// A past variable is not returned but stays recorded, so it regains priority once it is
		// unassigned.
		if (lastConflictVariable != null && lastConflictVariable.isFuture())
			return lastConflictVariable;
		return null;
	}
}
