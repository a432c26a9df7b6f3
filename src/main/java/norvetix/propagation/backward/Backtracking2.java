package norvetix.propagation.backward;

import norvetix.constants.NorvetixConstants;
import norvetix.constraints.Constraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.solvers.Solver;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * This backward propagation technique admits every constraint.
 * It requires the solver to use the backtracking mode SBT.
 *
 */
public class Backtracking2 extends BackwardPropagationTechnique {
	
	
	// ************************************************************************
	// ***** Methods
	// ************************************************************************
	
	/* (non-Javadoc)
     * @see norvetix.propagation.PropagationTechnique#attachTo(norvetix.solvers.Solver)
     */
    @Override
    public void attachTo(Solver solver) {
        // The parent runs first: it rejects non-systematic solvers before the cast below.
        super.attachTo(solver);
        // Any backtracking mode other than SBT is rejected when the technique is attached.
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
}
