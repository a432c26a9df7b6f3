package norvetix.propagation.backward;

import norvetix.constraints.Constraint;

/**
 * This propagation technique is a profile of what is often called chronological backtracking.
 * A constraint is only checked once all its variables are assigned.
 * 
 */
public class Backtracking0 extends BackwardPropagationTechnique {

    
    // ************************************************************************
    // ***** Methods
    // ************************************************************************
    
    
    /* (non-Javadoc)
     * @see norvetix.propagation.PropagationTechnique#admits(norvetix.constraints.Constraint)
     */
    @Override
    public boolean admits(Constraint constraint) {
        // Only constraints whose variables are all assigned are admitted, so each constraint is
        // checked on complete tuples only.
        if (constraint.getNbFutureVariables() == 0)
            return true;
        return false;
    }
}
