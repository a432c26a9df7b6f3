package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.exceptions.UnreachableCodeException;
import norvetix.problem.Variable;
import norvetix.propagation.forward.MaxRPC;
import norvetix.propagation.supportManagers.SupportManagerOptimal;

import java.util.Arrays;

/**
 * 
 * A support manager for the pair of (constraint,variable) which
 * implements the algorithm AC-Exp.
 * 
 */
public class SupportUnitExp extends SupportUnitOptimalb {

	/**
	 *
	 * Builds a support manager for the specified pair of constraint
	 * and variable.
     *
     * @param supportManager
     *            The support manager that has created this unit.
     * @param constraint
     *            The constraint (a binary one in this case).
     * @param variable
     *            The variable involved in this unit.
     *
	 */
	public SupportUnitExp(SupportManagerOptimal supportManager, Constraint constraint, Variable variable) {
		super(supportManager,constraint,variable);
	}

	/**
	 * Initializes the unit.
	 */
	public void initialize() {
		// Unlike the other units, super.initialize is not called; only the supports are reset.
		Arrays.fill(lastSupports,-1);
	}
	
	/**
	 * Restorations are not supported by this unit.
	 *
	 * @param index - The index of the value to restore.
	 * @param depthLimit - The depth limit used for the restorations.
	 *
	 * @return never returns, an exception is always thrown.
	 */
	protected boolean restore(int index, int depthLimit) {
		throw new UnreachableCodeException();
	}

    /**
	 * Saves a new support (the last support found is in the tuple buffer).
    *
    * @param index
    *				The index of the value in the domain for this support unit.
    *
    */
	protected void manageNewSupport(int index) {
		// Only the brother value is kept; no depths or stacks are written.
		lastSupports[index] = buffer[brotherPosition];
	}

    /**
	 * Process initially known support.
     *
     * @param index
     *            The index of the value in the domain for this support unit.
     *
     * @return true if the support already known is valid, false otherwise.
     *
     */
    public boolean getArcSupportOf(int index) {
		assert (!variable.isAssigned() && variable.getDomain().hasIndex(index));
		boolean success = false;
        int support = lastSupports[index];
		if (support == -1) // we do not have any support at the moment
			success = constraint.seekSupport(variablePosition,index,buffer);
		else { // we already have a support : we check it
			assert (supportManager.getPropagationTechnique() instanceof MaxRPC || controlCoherenceOfLastSupportWrt(index));
			constraint.getProblem().incrementNbValidityChecks();
			if (brotherElements.isPresent(support))
				return true;
			manageLostSupport(index);
        	buffer[variablePosition] = index;
        	buffer[brotherPosition] = support;
        	success = constraint.seekAnotherSupport(variablePosition,index,buffer);
		}
		if (success) {
			// A support is saved only while the brother domain has more than one value.
			if (brotherElements.getNbPresentElements() > 1)
				manageNewSupport(index);
		}
        return success;
    }
	
    public boolean getPathSupportOf(int index) {
		// Path consistency is not handled by this unit.
		throw new UnreachableCodeException();
	}
	
}
