package norvetix.propagation.forward.sac.zov;

import norvetix.problem.Variable;
import norvetix.propagation.forward.sac.SingletonArcConsistency;
import norvetix.propagation.propagationSets.Queue;
import norvetix.solvers.Solver;

/**
 * SAC technique: a call is made to the queue in order to get the value to be assigned
 */
public class SingletonArcConsistency3Old extends SingletonArcConsistency {

	/************************************************************************
	 * Fields
	 ************************************************************************/
	
	// booleans
	
	/**
	 * Specifies if the maximal extension of branches is allowed
	 */
    protected boolean maximumBranchExtension = false;

	/**
	 * Specifies if the SAC algorithm stops when a solution is found
	 */
	protected boolean stopSACWhenFoundSolution = false;
	
	protected Queue queue;
	
	public int getNbBuiltBranches() {
		return nbBuiltBranches;
	}

	/**
	 * Number of built branches (i.e., branches for which the assignment is extended or is followed by inference)
	 */
    protected int nbBuiltBranches;
    
	public int getSumBranchSizes() {
		return sumBranchSizes;
	}

	/**
	 * the sum of the sizes of all built branches
	 */
	protected int sumBranchSizes;

	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		queue = new Queue();
		queue.attachTo(this);
	}
	

	/************************************************************************
	 * Methods
	 ************************************************************************/

	/**
	 * Undoes the assignments from the specified branch
	 * @param branchSize the current size of the branch
	 */
    protected void undoAssignmentsFromBranch(int branchSize) {
    	// Each step undoes the most recent past variable, which relies on the branch's assignments
    	// being the last ones made.
    	for (int i = 0; i < branchSize; i++) {
    		Variable var = solver.getVariableManager().getLastPastVariable();
    		solver.undoAssignmentOf(var);
    		solver.undoPropagationOf(var);
    	}

        supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
    }

    /**
     * Removes the specified value (also called singleton value) and maintains arc consistency.
     * @param variable a variable 
     * @param index the index of a value in the domain of the specified variable
     * @return <b>false</b> if a domain wipe-out occurs, <b>true</b> otherwise.
     */
    protected boolean removeSingletonArcInconsistentValue(Variable variable, int index) {
    	nbEffectiveSingletonTests++;
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
        variable.getDomain().removeElementAt(index);
        if (variable.getCurrentDomainSize() == 0) {
			culprit = variable;
			return false;
        }
        assert propagationSet.controlClear();
        return super.checkArcConsistencyAfterRefutationOf(variable, solver.getCurrentDepth() + 1);
    }

    /**
     * Checks if another extension of branch is possible from the current one
     * @param variable the last filtered variable
     * @param index the index of a value in the domain of the specified variable
     * @return <b>true</b> if another extension of branch is possible, <b>false</b> otherwise.
     */
    protected boolean canTryAnotherExtensionInsteadOf(Variable variable, int index) {
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
		variable.getDomain().removeElementAt(index);
		// The failed value is refuted at depth + 1 so the branch can continue past it; the removal
		// is undone together with the branch.
		return checkArcConsistencyAfterRefutationOf(variable, solver.getCurrentDepth() + 1);
    }

    /**
     * Deals with the new built branch.
     * @param branchSize the size of the (newly) built branch
     */
    protected void dealWithNewBranch(int branchSize) {
        // An empty branch means no queued value could start one, so the queue is emptied to end
        // the inner loop in makeSAC.
        if (branchSize == 0) {
            queue.clear();
        } else {
	        undoAssignmentsFromBranch(branchSize);
    	    sumBranchSizes += branchSize;
        	nbBuiltBranches++;
		}
    }

    /**
     * Builds a branch from the values taken from the queue
     * @return <b>true</b> if a domain wipe out does not occur, <b>false</b> otherwise. 
     */
    protected boolean buildBranch() {
        int currentBranchSize = 0;
        
        int absolutePosition = queue.getAbsolutePositionInQueueOfNextAssignment();
        while (absolutePosition != -1) {
            Variable variable = queue.getVariableAtAbsolutePosition(absolutePosition);
            int index = queue.getIndexAtAbsolutePosition(absolutePosition);
            queue.removeAbsolute(absolutePosition);
            // Counts values tested while they are the only one left in their domain.
            if (variable.getDomain().getCurrentSize() == 1)
            	nbFoundSingletons++;
            
        	assert !variable.isAssigned() && variable.getDomain().hasIndex(index) && propagationSet.controlClear();
            nbSingletonTests++;
            solver.doAssignment(variable, index);
            boolean consistent = checkArcConsistencyAfterAssignmentOf(variable);
            
            if (consistent) {
				currentBranchSize++;
            	if (solver.getCurrentDepth() == solver.getNbVariables() && solver.getResolution().getNbSearchedSolutions() == 1)
					solver.dealWithNewSolution(); // here, filtering is stopped
			} else {
    			solver.undoAssignmentOf(variable);
	            solver.undoPropagationOf(variable);
				
				if (currentBranchSize == 0)
					return removeSingletonArcInconsistentValue(variable, index);
				
				// The failed value goes back into the queue so it is tested again, this time
				// possibly as the first element of a branch.
				queue.add(variable, index);

				if (!maximumBranchExtension || !canTryAnotherExtensionInsteadOf(variable, index)) {
					// Marks the failed value as the next one to be taken from the queue, so it
					// starts the next branch.
					queue.setPriorityAbsolutePosition(variable, index);
					break;
				}
            }

            absolutePosition = queue.getAbsolutePositionInQueueOfNextAssignment();
        }

        dealWithNewBranch(currentBranchSize);
        
        return true; 
    }
	
	/**
     * Launches SAC (Singleton Arc Consistency) at the current depth of search
     * @return <b>true</b> if all the reduction steps have been performed, <b>false</b> otherwise
     */
	@Override
	protected boolean makeSAC() {
    	nbBuiltBranches = 0;
    	sumBranchSizes = 0;
    	
       while (true) {
        // A full pass is repeated whenever it removed at least one value, since a removal can make
        // values that passed earlier become singleton-inconsistent; a pass with no removal reaches
        // the fixpoint.
        long nbEffectiveSingletonTestsBefore = nbEffectiveSingletonTests;
		queue.fill(boundConsistency);

		while (queue.size() > 0) {
		 	if (!buildBranch()) 
				return false;
			 // so as to exit the loop even if the solution has been found
			 if (stopSACWhenFoundSolution && solver.getResolution().isFinished())
				 return true;
		}
		
		if (nbEffectiveSingletonTests > nbEffectiveSingletonTestsBefore)
			continue;
		else
			break;
	   }
       assert solver.getResolution().isFinished() || (controlConsistency(false) && controlSingletonArcConsistency());
	   return true;
	}

}
