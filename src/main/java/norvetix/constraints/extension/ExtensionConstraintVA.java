package norvetix.constraints.extension;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint (VA)
////////////////////////////////////////////////////////////////////////////

/**
 * An extension constraint whose supports are sought by alternating between valid and allowed tuples: starting from the
 * first valid tuple with the given index at the given position, the first allowed tuple that is not smaller is found by
 * binary search in the sorted list of the relation; if it differs from the valid tuple, the search goes on from the
 * smallest valid tuple that is not smaller than it (see seekSupportAlongList). This concerns supports; with conflicts, the
 * valid tuples are iterated as for any constraint.
 */
public class ExtensionConstraintVA extends ExtensionConstraint {

	public ExtensionConstraintVA(Problem problem, Variable[] variables) {
		super(problem, variables);
	}

	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		// Only positive tables take the list walk, since it jumps between allowed tuples. With
		// conflicts, the inherited iteration over valid tuples is kept.
		return supports ? seekSupportAlongList(position, index, tuple) : super.seekSupport(position, index, tuple);
	}
}
