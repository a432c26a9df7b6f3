package norvetix.propagation.backward;

import norvetix.constants.NorvetixConstants;
import norvetix.constraints.Constraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * This propagation technique is a very rudimentary attempt to propagate.
 * When the instantiation is complete, it counts the constraints without support and fails if there is any.
 *
 */
public class Greedy extends BackwardPropagationTechnique {

	
	// ************************************************************************
	// ***** Methods
	// ************************************************************************
	

    /* (non-Javadoc)
     * @see norvetix.propagation.PropagationTechnique#attachTo(norvetix.solvers.Solver)
     */
    @Override
    public void attachTo(Solver solver) {
    	// The parent runs first and rejects non-systematic solvers before the cast. Only
    	// backtracking mode SBT is accepted.
    	super.attachTo(solver);
        if (((SystematicSolver)(solver)).getBacktrackingMode() != NorvetixConstants.SBT)
            throw new IncompatiblePropertiesException();
    }
	
	
	@Override
	public boolean admits(Constraint constraint) {
		return true;
	}
	

	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#checkConsistencyAfterAssignmentOf(norvetix.problem.Variable)
	 */
	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {	
		// Any partial assignment is accepted; the count below runs only at a leaf.
		if (solver.getVariableManager().getNbFutureVariables() != 0)
			return true; 
	
		// Unlike GenerateAndTest, every constraint is checked even after a failure, so the printed
		// count is complete.
		int cpt = 0;
		for(Constraint constraint: solver.getConstraints())
			if (!constraint.seekSupport()) cpt++;
		System.out.println("nb conflicts = "+cpt);
		if (cpt > 0) return false;
	
		return true;
	}
}
