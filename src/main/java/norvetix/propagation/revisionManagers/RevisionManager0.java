package norvetix.propagation.revisionManagers;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;

/**
 * A revision manager decides whether the domain of a variable must be revised against a constraint, that is, whether
 * the constraint may remove some values of the variable. This basic manager saves no revision: the domain of a
 * future variable is always revised, whereas an assigned variable is never revised (its value has been checked when it
 * was assigned).
 */
public class RevisionManager0 {

	/**
	 * @param constraint a constraint involving the variable
	 * @param variable a variable
	 * @return <code>true</code> if the domain of the variable must be revised against the constraint
	 */
	public boolean mustBeRevised(Constraint constraint, Variable variable) {
		// The constraint is not consulted: only assignment matters, so a future variable is
		// revised against every constraint and an assigned one against none.
		return !variable.isAssigned();
	}
}
