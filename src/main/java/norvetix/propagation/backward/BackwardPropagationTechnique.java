/*
 * Shared behaviour of techniques that act only after an assignment: preprocessing and refutations
 * are accepted without any filtering, and after an assignment the propagation set is seeded from
 * the assigned variable and drained by the inherited checkConsistencyOfPropagationSet loop.
 * attachTo must run before any check, since the parent builds the propagation set there; it then
 * restricts the technique to systematic solvers and to propagation sets other than
 * PropagationSetOfArcs, and marks it single pass.
 */
package norvetix.propagation.backward;

import norvetix.constraints.Constraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.exceptions.UnreachableCodeException;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.propagationSets.PropagationSetOfArcs;
import norvetix.solvers.Solver;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * A backward propagation technique is a propagation technique which acts essentially when an assignment has been done.
 *
 */
public abstract class BackwardPropagationTechnique extends PropagationTechnique {
    

	// ************************************************************************
	// ***** Methods
	// ************************************************************************
    
    /* (non-Javadoc)
     * @see norvetix.propagation.PropagationTechnique#attachTo(norvetix.solvers.Solver)
     */
    @Override
    public void attachTo(Solver solver) {
        super.attachTo(solver);
        // The checks follow super.attachTo because the propagation set it creates is what the
        // second check inspects; either rejection throws IncompatiblePropertiesException after the
        // set has already been attached.
        if (!(solver instanceof SystematicSolver))
            throw new IncompatiblePropertiesException();
        if (propagationSet instanceof PropagationSetOfArcs)
            throw new IncompatiblePropertiesException();
        multiPass = false;
    }
    
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#checkConsistency()
	 */
	@Override
	public boolean checkConsistency() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#checkConsistencyAfterAssignmentOf(norvetix.problem.Variable)
	 */
	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {
		// On failure the inherited loop clears the set before returning false, so the next
		// assignment starts from an empty set.
		propagationSet.initAfterModificationOf(variable);
		return checkConsistencyOfPropagationSet();
	}
	
	
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#checkConsistencyAfterRefutationOf(norvetix.problem.Variable, int)
	 */
	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#isConsistent(int, int, int)
	 */
	@Override
	public boolean isConsistent(int constraintId, int variablePosition, int index) {
		// Backward techniques support neither per-value form of isConsistent; both throw
		// UnreachableCodeException.
		throw new UnreachableCodeException();
	}
	
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#isConsistent(norvetix.constraints.Constraint, norvetix.problem.Variable)
	 */
	@Override
	public boolean isConsistent(Constraint constraint, Variable variable) {
		throw new UnreachableCodeException();
	}
	
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#isConsistent(norvetix.constraints.Constraint)
	 */
	@Override
	public boolean isConsistent(Constraint constraint) {		
		// A constraint without a support is stored as the culprit, which getCulprit then exposes
		// for the failed propagation.
		if (constraint.seekSupport())  
			return true;
		culprit = constraint;
		return false;
	}
}
