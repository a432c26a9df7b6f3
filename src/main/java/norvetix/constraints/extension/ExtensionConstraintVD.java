package norvetix.constraints.extension;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint (VD)
////////////////////////////////////////////////////////////////////////////

/**
 * An extension constraint (with conflicts) whose supports are sought by iterating over the valid tuples while moving, by
 * dichotomy (binary search), in the sorted list of conflicts: the first valid tuple that is not the next conflict is a
 * support, and the search in the list starts after the conflicts already passed (see seekSupportAlongList). This concerns
 * conflicts (negative tables); with supports, the valid tuples are iterated as for any constraint.
 */
public class ExtensionConstraintVD extends ExtensionConstraint {

	public ExtensionConstraintVD(Problem problem, Variable[] variables) {
		super(problem, variables);
	}

	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		// The list walk skips over listed conflicts, so it only serves negative tables. Positive
		// tables keep the inherited iteration over valid tuples.
		return supports ? super.seekSupport(position, index, tuple) : seekSupportAlongList(position, index, tuple);
	}
}
