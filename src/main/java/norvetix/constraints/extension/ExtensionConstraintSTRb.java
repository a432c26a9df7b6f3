package norvetix.constraints.extension;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint with STR (b)
////////////////////////////////////////////////////////////////////////////

/**
 * An extension constraint with STR whose list of valid tuples is also updated when a value is removed from a domain
 * outside propagation (see updateWhenRemoval): the tuples involving this value are then eliminated at once, at the level of
 * the removal, instead of being found invalid by later validity checks.
 */
public class ExtensionConstraintSTRb extends ExtensionConstraintSTR {

	/**
	 * Eliminates, from the list of valid tuples of every STRb constraint (of the problem of the variable) involving the given
	 * variable, the tuples where this variable has the given index. The tuples are eliminated at the given level, so they are
	 * restored when backtracking from this level.
	 */
	public static void updateWhenRemoval(Variable variable, int index, int level) {
		// With no list of STR constraints registered, there is nothing to update.
		if (staticConstraints == null)
			return;
		// The list can hold plain STR constraints and constraints of other problems, so both the
		// class and the problem are checked before eliminating.
		for (ExtensionConstraintSTR constraint : staticConstraints)
			if (constraint instanceof ExtensionConstraintSTRb && constraint.getProblem() == variable.getProblem())
				((ExtensionConstraintSTRb) constraint).eliminateTuplesWith(variable, index, level);
	}

	public ExtensionConstraintSTRb(Problem problem, Variable[] variables) {
		super(problem, variables);
	}

	/**
	 * Eliminates, at the given level, the valid tuples where the given variable (if involved) has the given index.
	 */
	private void eliminateTuplesWith(Variable variable, int index, int level) {
		int position = getPositionOf(variable);
		if (position == -1 || nexts == null) // not involved, or the tuples are not set yet
			return;
		// previous trails current among the kept tuples. It stays put when current is removed, so
		// remove always gets the last kept tuple before the removed one.
		int previous = -1, current, next;
		for (current = first; current != -1; current = next) {
			// The successor is read before any removal, so the walk continues past a removed tuple
			// whatever remove does to its link.
			next = nexts[current];
			if (extensionStructure.getTuple(current)[position] == index)
				remove(previous, current, level);
			else
				previous = current;
		}
	}
}
