package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.forward.MaxRPC;
import norvetix.propagation.supportManagers.SupportManagerOptimal;

import java.util.Arrays;

/**
 * 
 * This is an improved version of the support manager for the pair of (constraint,variable)
 * implementing the AC-2001 algorithm. The aim of this manager is to reduce the number of
 * time-consuming checkings to determine if a value has lost its last site. This manager
 * is designed to limit the number of calls to validity-checkings. The price to pay for this
 * extra number of checkings is additional information to manage : for each value, we have
 * to remember how many sites have a given value as their last site. This works if the
 * high-arity constraint is binarized by construction.
 *
 */
public final class SupportUnit2003b extends SupportUnit2001b {

    /**
     * For the current constraint,  the support unit corresponding
     * to the supports of the brother variable.
     */
    private SupportUnit2003b brotherUnit;
	
	/**
	 * For each value, the number of sites which have this value as their last site.
	 */
	private int [] nbExternSupports; 

    /**
     * For each value, whether its current last support is counted in
     * <code>brotherUnit.nbExternSupports</code>.
     */
    private boolean[] referencedInternSupports;

    /**
     * Build a support manager for the specified pair of constraint and variable.
     *
     * @param supportManager The support manager that has created this unit.
     * @param constraint The constraint (a binary one in this case).
     * @param variable The variable involved in this unit.
     */
    public SupportUnit2003b(SupportManagerOptimal supportManager, Constraint constraint, Variable variable) {
        super(supportManager,constraint,variable);
        // nbExternSupports[b] counts the brother values whose referenced last support is b; e.g. 2
        // means two of them rely on b.
        nbExternSupports = new int[variable.getDomain().getMaximumSize()];
        referencedInternSupports = new boolean[variable.getDomain().getMaximumSize()];
    }

    /**
     * Initializes the unit, resets the references and retrieves the brother unit.
     */
    public void initialize() {
        super.initialize();
        Arrays.fill(nbExternSupports,0);
        Arrays.fill(referencedInternSupports,false);
	   	brotherUnit = (SupportUnit2003b) supportManager.getSupportUnitOf(constraint, constraint.getInvolvedVariable(brotherPosition));
    }

	/**
	 * Reset the references to the external supports for this support unit.
	 */
	public void reset() {
		Arrays.fill(nbExternSupports,0);
        Arrays.fill(referencedInternSupports,false);		
	}
	
	/**
	 * References the internal support for the value with the specified index.
	 * 
	 * @param index index of the value to consider.
	 */
	private void referenceInternSupport(int index) {
		referencedInternSupports[index] = true;
		brotherUnit.nbExternSupports[lastSupports[index]]++;
	}

	/**
	 * Unreferences the internal support for the value with the specified index.
	 * 
	 * @param index index of the value to consider.
	 */
	private void unreferenceInternSupport(int index) {
		referencedInternSupports[index] = false;
		brotherUnit.nbExternSupports[lastSupports[index]]--;
	}
	
    /**
     * Restore this unit for the given value (if supports are saved)
	 *
     * @param index - The index of the value to restore.
     * @param depthLimit - The depth limit used for the restorations. 
     *
     * @return <code>true</code> if a restoration has actually been
     * done.
     */
    protected boolean restore(int index, int depthLimit) {
		if (lastSupports[index] == -1) return false; // no support to save
    	// Supports saved at or below the limit stay valid, unless the solver uses dynamic
    	// backtracking.
    	if (lastDepths[index] <= depthLimit && !supportManager.isSolverUsingDynamicBacktracking())
    		return false;
    	supportManager.incrementNbRestorations();
    	// The count on the old support is dropped before the support changes, so the brother
    	// counts stay exact.
    	if (referencedInternSupports[index])
    		unreferenceInternSupport(index);
    	if (stacks != null) {
			int validSupport = stacks[index].getSupportValidAt(depthLimit);
			// Only a support saved at depth 0 may have no valid stack entry.
			assert (validSupport != -1 || stacks[index].getDepthAtTop() == 0);
    		lastSupports[index] = validSupport;
			lastDepths[index] = stacks[index].getDepthAtTop();
    	} else {
			lastSupports[index] = rootSupports[index];
			lastDepths[index] = 0;
    	}
		return true;
    }

    /**
	 * Manages the lost of a support for the value with the given index.
	 * 
     * @param index the index of the value concerned by the loss of its last support.
     */
    protected void manageLostSupport(int index) {
		// The brother count is lowered at most once, guarded by the reference flag.
		if (referencedInternSupports[index])
			unreferenceInternSupport(index);
    }

    /**
     * Saves a new support (the last support found is in the tuple buffer).
     *
     * @param index the index of the value in the domain for this support unit.
     */
    protected void manageNewSupport(int index) {
        super.manageNewSupport(index);
    	// Each new support is counted once in the brother unit.
    	referenceInternSupport(index);
    }

    /**
     * Updates this support unit after the removal of the value with the given index
     * in the variable in control or in a brother one.
     *
     * @param index The index of the eliminated value.
     */
    public void updateAfterRemovalOf(int index) {
		// A removed value no longer supports anything, so its reference is removed from the
		// brother count.
		if (referencedInternSupports[index]) {
			unreferenceInternSupport(index);
		}
    }
	
	/**
	 * After removing a value, we update each support unit linked to an arc
	 * (variable,value) managed by a constraint 'currentConstraint'.
	 */
	private void dealWithRemovalOf(int index) {
	   	// A domain reduced to one value sends no updates to the other constraints.
	   	if (variable.getDomain().getCurrentSize() == 1) {
			return;
		}
	   	for (Constraint currentConstraint : variable.getInvolvingConstraints()) {
	   		// Constraints with a single future variable are skipped.
	   		if (currentConstraint != constraint && currentConstraint.getNbFutureVariables() != 1) {
		   		supportManager.getSupportUnitOf(currentConstraint, variable).updateAfterRemovalOf(index);
	   		}
	   	}
	}

    /**
     * Selects a support for this variable and the given value in the tuples of the constraint.
     *
     * @param index - The index of the value to seek.
     *
     * @return <code>true</code> if a support in the tuples has been found,
     * <code>false</code> otherwise.
     */
    public boolean superGetArcSupportOf(int index) {
        assert (!variable.isAssigned() && variable.getDomain().hasIndex(index));
		boolean success = false;
        int support = lastSupports[index];
		if (support == -1) // we do not have any support at the moment
			success = constraint.seekSupport(variablePosition,index,buffer);
		else { // we already have a support : we check it
    		assert (supportManager.getPropagationTechnique() instanceof MaxRPC || controlCoherenceOfLastSupportWrt(index));
   			constraint.getProblem().incrementNbValidityChecks();
			// Only presence of the brother value is tested; a binary constraint is assumed.
			if (brotherElements.isPresent(support))
				return true;
			// The old reference is dropped before searching on from the lost support.
			manageLostSupport(index);
        	buffer[variablePosition] = index;
        	buffer[brotherPosition] = support;
        	success = constraint.seekAnotherSupport(variablePosition,index,buffer);
		}
		if (success)
			manageNewSupport(index);
        return success;
    }

	public boolean getArcSupportOf(int index) {
		// Some brother value still counts this value as its support, so it is supported without a
		// check.
		if (nbExternSupports[index] > 0)
			return true;
		if (superGetArcSupportOf(index)) {
			// A kept support may already be referenced; the flag avoids counting it twice.
			if (!referencedInternSupports[index])
				referenceInternSupport(index);
			return true;
		}
    	// Failure of support is passed to the other constraints of this variable.
    	dealWithRemovalOf(index);
		return false;	
	}
	
    public boolean getPathSupportOf(int index) {
		if (nbExternSupports[index] > 0) // we already have a support (a last known support not necessary a path support)
			return true;
		int support = lastSupports[index];
		boolean success = super.getPathSupportOf(index);
		if (success) {
			// A new support was referenced in manageNewSupport; an unchanged one may still need
			// it.
			if (lastSupports[index] == support && !referencedInternSupports[index]) // we keep the same support !
				referenceInternSupport(index);
			return true;
		}
		dealWithRemovalOf(index);
		return false;
	}
    
    /**
	 * Displays the main information related to this support unit.
	 */
	public void display() {
		super.display();
		System.out.println(" **nbExternSupports of (" + constraint.getId() + "," + variablePosition + ":id=" + variable.getId() + ")");
		for (int i=0; i<nbExternSupports.length; i++) {
			System.out.print("   "+i + "=>" + nbExternSupports[i]);
			// Bound taken from lastSupports; both arrays have the domain's maximum size.
			if (i < lastSupports.length-1) System.out.print(" ;");
		}
		System.out.println();
		System.out.println();
	}

    /**
     * Check a posteriori some specific properties related to this support unit.
     *
     * @return <code>true</code> if the controls were successfull, <code>false</code> otherwise
     */
    public boolean control() {
		for (int index=0; index<lastSupports.length; index++) {		
			if (lastSupports[index] != -1) {
				int cpt = 0;
				// Recounts from the brother side and compares with the maintained counter.
				for (int j=0; j<brotherUnit.lastSupports.length; j++)
					if (brotherUnit.isInitialized(j) && brotherUnit.referencedInternSupports[j] && brotherUnit.lastSupports[j]  == index)
						cpt ++;
				if (nbExternSupports[index] != cpt) {
					System.out.println("pb test : nb = " + nbExternSupports[index] + " cpt = " + cpt);
					System.out.println("pb from " + constraint.getId() + "," + variablePosition + "," + index);
					supportManager.display();
					return false;
				}
			}
		}
        return true;
    }

}
