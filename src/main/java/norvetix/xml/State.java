/*
 * Pairs a Problem with optional presence masks over its variables and constraints, so a subset of
 * the problem can be queried. A null mask means everything is present, and the presence tests and
 * counts treat it that way. Each constructor that takes one mask derives the other, and the
 * coherence check runs under assertions.
 */
package norvetix.xml;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

public class State {
	private Problem problem; // The associated problem.
	/**
	 * Indexed by variable id; the constructor taking a presence array writes through to the
	 * caller's array.
	 */
	private boolean[] presentVariables; // Indicates, for each variable, if it is present or not. If
							  // null, all variables are considered present.
	private boolean[] presentConstraints;

	public Problem getProblem() {
		return problem;
	}

	public boolean isPresentVariable(int i) {
		if (presentVariables != null && !presentVariables[i])
			return false;
		else
			return true;
	}

	public boolean isPresentConstraint(int i) {
		if (presentConstraints != null && !presentConstraints[i])
			return false;
		else
			return true;
	}

	public int getNbPresentVariables() {
		// With no mask, the count is the problem's full variable count rather than a scan.
		if (presentVariables == null)
			return problem.getNbVariables();
		else {
			int cpt = 0;
			for (int i = 0; i < presentVariables.length; i++)
				if (presentVariables[i])
					cpt++;
			return cpt;
		}
	}

	public int getNbPresentConstraints() {
		if (presentConstraints == null)
			return problem.getNbConstraints();
		else {
			int cpt = 0;
			for (int i = 0; i < presentConstraints.length; i++)
				if (presentConstraints[i])
					cpt++;
			return cpt;
		}
	}

	public State(Problem problem) {
		this.problem = problem;
	}

	public State(Problem problem, boolean[] presentVariables, boolean[] presentConstraints) {
		this.problem = problem;
		this.presentVariables = presentVariables;
		this.presentConstraints = presentConstraints;
		assert (controlCoherence());
	}

	/**
	 * A constraint is kept only if every variable it involves is present. When
	 * removeDeconnectedVariables is set, a present variable with no kept constraint is then
	 * cleared in place in the caller's array. For example, with variables 0, 1 and 2 present and
	 * one constraint on (0, 1), variable 2 ends up absent.
	 */
	public State(Problem problem, boolean[] presence, boolean removeDeconnectedVariables) {
		this.problem = problem;
		this.presentVariables = presence;

		// Marks the variables touched by kept constraints; it is only allocated when pruning is
		// requested.
		boolean[] tmp = (removeDeconnectedVariables) ? new boolean[presence.length] : null;
		presentConstraints = new boolean[problem.getNbConstraints()];

		for (Constraint constraint : problem.getConstraints()) {
			boolean involved = true;
			for (Variable variable : constraint.getInvolvedVariables())
				if (!presence[variable.getId()]) {
					involved = false;
					break;
				}
			if (removeDeconnectedVariables && involved)
				for (Variable variable : constraint.getInvolvedVariables())
					tmp[variable.getId()] = true;
			presentConstraints[constraint.getId()] = involved;
		}

		if (removeDeconnectedVariables)
			for (int i = 0; i < presence.length; i++)
				presence[i] = presence[i] && tmp[i];
		assert (controlCoherence());
	}

	/**
	 * A variable is kept when at least one of its involving constraints is present; a variable
	 * with no constraints ends up absent.
	 */
	public State(Problem problem, boolean[] presentConstraints) {
		this.problem = problem;
		this.presentConstraints = presentConstraints;
		this.presentVariables = new boolean[problem.getNbVariables()];
		for (int i = 0; i < presentVariables.length; i++) {
			boolean involved = false;
			for (Constraint constraint : problem.getVariable(i).getInvolvingConstraints())
				if (presentConstraints[constraint.getId()]) {
					involved = true;
					break;
				}
			presentVariables[i] = involved;
		}

		assert (controlCoherence());
	}

	/**
	 * Requires both masks to match the problem's sizes, every kept constraint to involve only kept
	 * variables, and every kept variable to have at least one kept constraint.
	 */
	private boolean controlCoherence() {
		Variable[] variables = problem.getVariables();
		Constraint[] constraints = problem.getConstraints();
		if(!(variables.length == presentVariables.length
				&& constraints.length == presentConstraints.length)) return false;
		for (int i = 0; i < constraints.length; i++)
			if (presentConstraints[i]) {
				Variable[] involvedVariables = constraints[i].getInvolvedVariables();
				for (int j = 0; j < involvedVariables.length; j++)
					if (!presentVariables[involvedVariables[j].getId()]) {
						System.out.println("constraint " + constraints[i] + " with not present variable "
								+ involvedVariables[j]);
						return false;
					}
			}
		for (int i = 0; i < variables.length; i++)
			if (presentVariables[i]) {
				Constraint[] involvingConstraints = variables[i].getInvolvingConstraints();
				boolean found = false;
				for (int j = 0; !found && j < involvingConstraints.length; j++)
					if (presentConstraints[involvingConstraints[j].getId()]) {
						found = true;
					}
				if (!found)
					return false;
			}
		return true;
	}
}
