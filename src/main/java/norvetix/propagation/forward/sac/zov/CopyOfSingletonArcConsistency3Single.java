package norvetix.propagation.forward.sac.zov;

import norvetix.Resolution;
import norvetix.problem.Variable;
import norvetix.propagation.forward.sac.Branch;
import norvetix.propagation.forward.sac.SingletonArcConsistency;
import norvetix.solvers.Solver;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.math.CompositionMaker;
import norvetix.xml.OutputManager;

/**
 * SAC technique: branches are built by selecting variables (with a rotating heuristic) until all future variables have been tested
 */
public class CopyOfSingletonArcConsistency3Single extends SingletonArcConsistency {

	private Branch branch;

	/************************************************************************
	 * Fields
	 ************************************************************************/
	
	// booleans
	
	/**
	 * Specifies if the maximal extension of branches is allowed
	 */
    private boolean maximumBranchExtension = false;
	
	// integers

	public int getNbBuiltBranches() {
		return nbBuiltBranches;
	}

	/**
	 * Number of built branches (i.e., branches for which the assignment is extended or is followed by inference)
	 */
    protected int nbBuiltBranches;

    /**
     * The cumulated size of branches
     */
	protected int cumulBranchSizes;
    
	private int nbUntestedVariables;
	
	private boolean[] untestedVariables;
	
	/**
	 * Keeps nbUntestedVariables equal to the number of true entries: the counter moves only when
	 * the flag actually changes, so repeated calls with the same value are harmless.
	 */
	private void setUntested(int position, boolean b) { 
		if (untestedVariables[position] != b) {
			untestedVariables[position] = b;
			nbUntestedVariables += b ? 1 : -1;
		}
		assert controlUntested();
	}
	
	/************************************************************************
	 * Specific method(s)
	 ************************************************************************/

	/**
	 * Builds the manager of inferences; this step is separated from the constructor.
	 */
	protected void buildInferenceManager() {
		branch = new Branch(solver);
	}
	
	/************************************************************************
	 * Methods
	 ************************************************************************/
	
	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		
		untestedVariables = new boolean[solver.getNbVariables()];
	}
	
	/**
	 * Marks every future variable as untested; called at the start of makeSAC and again after each
	 * removal of a singleton-inconsistent value, because a removal can invalidate earlier tests.
	 */
	private void initialize() {
		Variable[] variables = solver.getVariables();
		for (int i = 0; i < untestedVariables.length; i++)
			untestedVariables[i] = variables[i].isFuture();
		
		// The count is taken from the variable manager rather than from the loop; controlUntested
		// asserts that both agree.
		nbUntestedVariables = solver.getVariableManager().getNbFutureVariables();
		
		// Clearing the remembered failure keeps a value that may no longer be present, or a
		// variable no longer future, from being reused as the next branch start.
		lastFailedVariable = null;
		
		assert controlUntested();
	}
	

	/**
	 * Undoes the assignments from the specified branch
	 * @param branch the branch whose assignments are undone
	 */
    protected void undoAssignmentsFromBranch(Branch branch) {
    	// Assignments are undone from the last one back to the first, the reverse of the order in
    	// which the branch was built.
    	for (int i = branch.getCurrentSize() - 1; i >= 0; i--) {
    		solver.undoAssignmentOf(branch.getVariable(i));
    		solver.undoPropagationOf(branch.getVariable(i));
    	}
        // Supports are restored only after every assignment of the branch has been undone, so they
        // match the depth reached again.
        supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
    }

    /**
     * Removes the specified value (also called singleton value) and reinitializes the untested variables.
     * @param variable a variable 
     * @param index the index of a value in the domain of the specified variable
     * @return <b>false</b> if a domain wipe-out occurs, <b>true</b> otherwise.
     */
    protected boolean manageInconsistentAssignment(Variable variable, int index) {
    	nbEffectiveSingletonTests++;
        variable.getDomain().removeElementAt(index);
        if (variable.getCurrentDomainSize() == 0) {
			culprit = variable;
			return false;
        }
        assert propagationSet.controlClear();
        // Propagation runs at depth + 1, the level the singleton tests were made at; a wipe-out
        // here means the whole SAC call fails.
        if (!super.checkArcConsistencyAfterRefutationOf(variable, solver.getCurrentDepth() + 1))
        	return false;
        
        initialize();
        return true;
    }

    /**
     * Checks if another extension of branch is possible from the current one
     * @param variable the last filtered variable
     * @param index the index of a value in the domain of the specified variable
     * @return <b>true</b> if another extension of branch is possible, <b>false</b> otherwise.
     */
    protected boolean canTryAnotherExtensionInsteadOf(Variable variable, int index) {
    	// Only used when maximal extension is on and the branch already holds at least one
    	// assignment; otherwise the failed value just ends the branch.
    	if (maximumBranchExtension && branch.getCurrentSize() != 0) {
    		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
    		// The failed value is removed at the current depth inside the branch, so it is
    		// restored when the branch is undone and is not permanently pruned.
    		variable.getDomain().removeElementAt(index);
    		if (variable.getCurrentDomainSize() == 0)
    			return false;
    		propagationSet.initAfterModificationOf(variable);
    		return checkConsistencyOfPropagationSet();
    	}
    	return false;
    }

    /**
     * Deals with the new built branch.
     * @param branch the (newly) built branch
     */
    protected void dealWithNewBranch(Branch branch) {
        undoAssignmentsFromBranch(branch);
        cumulBranchSizes += branch.getCurrentSize();
        nbBuiltBranches++;
    }

    /**
     * Selects the best future variable according to the current selection mode
     * (0: smallest domain, 1: composition of domain size and dynamic degree, 2: weighted degree over domain size)
     */
    private Variable selectNextVariable(boolean onlyUntestedVariables) {
		Variable bestVariable = null;
		// Every score is at least this low, so the first candidate scanned is always kept; scores
		// for modes 0 and 1 are negated so that larger is better in every mode.
		double bestResult = Long.MIN_VALUE;
		VariableManager variableManager = solver.getVariableManager();
		Variable x = variableManager.getFirstFutureVariable();
		while (x != null) {
			// With onlyUntested false, any future variable may extend the branch, which lets a
			// branch keep growing after all variables have been tested.
			if (!onlyUntestedVariables || untestedVariables[x.getId()]) {
				assert !onlyUntestedVariables || !branch.has(x);
				
				double result = 0;
				
	    		if (selectionMode == 0)
	    			result = - x.getDomain().getCurrentSize();
	    		else if (selectionMode == 1)
	    			result = - CompositionMaker.maxMinD(x.getDomain().getCurrentSize(), x.getDynamicDegree(), solver.getProblem().getMaxVariableDegree()); 
	    		else
	    			result = (double) x.getWeightedDegree() / x.getDomain().getCurrentSize();
	    		
	    		if (result > bestResult) {
	    			bestVariable = x;
		    		bestResult = result;
	    		}
			}
			x = variableManager.getNextFutureVariableAfter(x);
		}
		assert bestVariable != null : "onlyUntested = " + onlyUntestedVariables;
		return bestVariable;
	}
	

	private Variable lastFailedVariable;
	
	private int lastFailedIndex; 
	
	private boolean lastBranchWasInference;
	
	private int selectionMode = -1;

    /**
     * Builds a branch
     * @return <b>true</b> if a domain wipe out does not occur, <b>false</b> otherwise. 
     */
	protected boolean buildBranch(Branch branch) {
        branch.clear();
        
        // The heuristic rotates 0, 1, 2, 0 across successive branches, starting at 0 because the
        // field starts at -1.
        selectionMode = (selectionMode + 1) % 3;
        
        int currentBranchSize = 0;
        
        boolean finished = false;
        while (!finished) {
        	// A value that failed deep in the previous branch starts the next one, so a failure
        	// found once is retested at branch size 0, where it can be removed.
        	Variable variable = lastFailedVariable != null ? lastFailedVariable : selectNextVariable(nbUntestedVariables > 0);
        	
        	int index = lastFailedVariable != null ? lastFailedIndex : variable.getDomain().getFirstValidIndex();
        	
        	lastFailedVariable = null;
        	
        	assert !variable.isAssigned();
        	assert variable.getDomain().hasIndex(index);
        	assert propagationSet.controlClear();
        	
        	nbSingletonTests++;
        	
            solver.doAssignment(variable, index);
            propagationSet.initAfterModificationOf(variable);
            boolean consistent = checkConsistencyOfPropagationSet();
            
            if (consistent) {
            	setUntested(variable.getId(), false);
            	// A consistent assignment at full depth is a complete solution; the branch ends
            	// there (the solution is recorded when only one is searched, search finds it otherwise).
            	if (solver.getCurrentDepth() == solver.getNbVariables()) {
            		if (solver.getResolution().getNbSearchedSolutions() == 1)
            			solver.dealWithNewSolution(); // here, filtering is stopped
            		finished = true;
            	}
            	currentBranchSize++;
            	branch.add(variable, index);
            }
            else {
            	solver.undoAssignmentOf(variable);
                solver.undoPropagationOf(variable);
                
                // Failure as the first element of a branch proves the value
                // singleton-inconsistent, so it is removed instead of being remembered.
                if (currentBranchSize == 0)
                	return manageInconsistentAssignment(variable, index);
				
				finished = !canTryAnotherExtensionInsteadOf(variable, index);
				if (finished) {
					// Remembered so the next buildBranch retries this exact value first.
					lastFailedVariable = variable; 
					lastFailedIndex = index;
				}
            }
        }
        dealWithNewBranch(branch);
        return true; 
    }

	/**
     * Launches SAC (Singleton Arc Consistency) at the current depth of search
     * @return <b>true</b> if all the reduction steps have been performed, <b>false</b> otherwise
     */
	@Override
	protected boolean makeSAC() {
    	nbBuiltBranches = 0;
    	cumulBranchSizes = 0;
    	
	    initialize();
	    
		while (nbUntestedVariables > 0) {
			boolean consistent = buildBranch(branch);
			if (!consistent)
				return false;
			
			// so as to exit the loop even if the solution has been found
			if (solver.getResolution().isFinished())
				return true;
			
			// After 20 seconds of CPU time, and only once more than one branch has been built, the
			// loop stops early unless the last branch was flagged as inference.
			if (nbBuiltBranches > 1) {
				if (Resolution.getResolutionStopwatch().getCurrentCpuTime() / 1000.0 > 20) {
					if (!lastBranchWasInference) {
						System.out.println(OutputManager.COMMENT_PREFIX + "stopping ESAC");
						break;
					} 
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {
		return checkArcConsistencyAfterAssignmentOf(variable);
	}
	
	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		return checkArcConsistencyAfterRefutationOf(variable, variableDepth);
	}
	
	/**
	 * Assertion helper: every untested flag must belong to a future variable, and the flags must
	 * add up to nbUntestedVariables.
	 */
	private boolean controlUntested() {
		int cpt = 0;
		for (int i = 0; i < untestedVariables.length; i++) {
			if (untestedVariables[i]) {
				if (!solver.getVariable(i).isFuture())
					return false;
				cpt++;
			}
		}
		
		if (cpt == nbUntestedVariables)
			return true;
		else
			return false;
	}
}
