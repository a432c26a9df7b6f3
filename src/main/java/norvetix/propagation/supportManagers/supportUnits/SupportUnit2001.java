package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManagerOptimal;

/**
 * 
 * A support manager which implement the <b>AC2001 algorithm</b>.
 * 
 */
public class SupportUnit2001 extends SupportUnitOptimal {
	
	/**
	 * 
	 * Build a support manager for the specified pair of constraint and variable.
	 * 
	 */
	public SupportUnit2001(SupportManagerOptimal supportManager, Constraint constraint, Variable variable) {
		// All behaviour comes from SupportUnitOptimal; this class only names the algorithm.
		super(supportManager, constraint, variable);
	}
	
}
