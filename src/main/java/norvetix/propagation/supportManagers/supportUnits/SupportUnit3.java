package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.problem.cliques.PathManager;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * 
 * A support manager for the pair of (constraint,variable) which does not
 * manage previous support : it does 'from scratch' search each time.
 * 
 */
public class SupportUnit3 extends SupportUnit {

	/**
	 * 
	 * Build a support manager for the specified pair of constraint and
	 * variable.
	 * 
	 */
	public SupportUnit3(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable);
	}
	
	/**
	 * 
	 * Does nothing.
	 * 
	 */
	public void initialize() {
	}
	
	/**
	 * 
	 * Seeks an arc-consistent support for the specified value index 
	 * (without taking into account the supports of other constraints).
	 * 
	 * @param index
	 *            The index of the value.
	 * @return <code>true</code> if a support (with depth 0) has been
	 *         found, <code>false</code> if there is no more support.
	 * 
	 */
	public boolean getArcSupportOf(int index) {
		assert (!variable.isAssigned() && variable.getDomain().hasIndex(index)) : 
                "variable " + variable + " is assigned or has not " + index;
		// No support is remembered; each call searches from the start.
		return constraint.seekSupport(variablePosition, index);
	}
	
	/**
	 * 
	 * Seeks a path-consistent support for the specified value index.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return <code>true</code> if a support has been found,
	 *         <code>false</code> if there is no more support.
	 * 
	 */
	public boolean getPathSupportOf(int index) {
		// The shared local tuple of the tuple manager is overwritten by the search.
		int[] tuple = constraint.getTupleManager().getLocalTuple();
		boolean consistent = constraint.seekSupport(variablePosition, index, tuple);
		PathManager cliqueManager = constraint.getProblem().getCliqueManager();
		while (consistent) {
			assert (constraint.checkIndexes(tuple));
			// Each arc support is tried in turn until one is also path-consistent.
			if (cliqueManager.isPathConsistent(constraint, tuple)) return true;
			consistent = constraint.seekAnotherSupport(variablePosition, index, tuple);				
		}
		// Here consistent is always false.
		return consistent; 
	}

	/**
	 * 
	 * Does nothing.
	 * 
	 */
	public void restore(int depth) {
	}

}
