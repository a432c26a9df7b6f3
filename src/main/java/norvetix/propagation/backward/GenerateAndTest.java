package norvetix.propagation.backward;

import norvetix.constants.NorvetixConstants;
import norvetix.constraints.Constraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * This propagation technique performs generate and test.
 * Here, all constraints seek for a support (given the current assignment) once all variables have been 
 * assigned, that is, at a leaf of the search tree. 
 * Backtracking takes place when one current constraint does not admit a support.
 * 
 */
public class GenerateAndTest extends BackwardPropagationTechnique {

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
    
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#admits(norvetix.constraints.Constraint)
	 */
	@Override
	public boolean admits(Constraint constraint) {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#checkConsistencyAfterAssignmentOf(norvetix.problem.Variable)
	 */
	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {	
		// While any variable is unassigned, every assignment is accepted. Constraints are tested
		// only at a leaf.
		if (solver.getVariableManager().getNbFutureVariables() != 0)
			return true; 
	
		// The propagation set is not used here. The check stops at the first constraint without a
		// support and sets no culprit.
		for(Constraint constraint: solver.getConstraints())
			if (!constraint.seekSupport())
				return false;
	
		return true;
	}
}
