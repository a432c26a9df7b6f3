package norvetix.constraints.extension;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint (V)
////////////////////////////////////////////////////////////////////////////

/**
 * An extension constraint whose supports are sought by iterating over the valid tuples (in lexicographic order), each of
 * them being checked against the sorted list of tuples of the relation (by binary search). This is the way inherited from
 * Constraint; it suits both semantics.
 */
public class ExtensionConstraintV extends ExtensionConstraint {

	/**
	 * Adds no behaviour: supports are sought by the inherited iteration over valid tuples,
	 * whatever the semantics of the relation.
	 */
	public ExtensionConstraintV(Problem problem, Variable[] variables) {
		super(problem, variables);
	}
}
