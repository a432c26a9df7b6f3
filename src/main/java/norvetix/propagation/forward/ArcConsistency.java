/*
 * Maintains arc consistency by filling the propagation set at preprocessing and draining it
 * through the inherited loop. Positive values of a configuration variant add an inferred-backtrack
 * test after each successful assignment propagation: the decisions with non-positive codes
 * recorded by the decision manager are re-examined, and the check fails when such a value no
 * longer conflicts with any constraint. Variants 1 and 3 cache, per variable and index, the last
 * constraint found in conflict, in a table allocated by attachTo, so attachTo must run first;
 * variant 2 instead prunes through a single binary conflict. Assertions call controlConsistency to
 * verify that every present value, or only the bounds under bound consistency, keeps a support.
 */
package norvetix.propagation.forward;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.problem.cliques.PathManager;
import norvetix.problem.domains.Domain;
import norvetix.solvers.Solver;
import norvetix.solvers.systematic.DecisionManager;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

/**
 * Arc consistency: the goal is to remove all values without support in domains. 
 * 
 */
public class ArcConsistency extends ForwardPropagationTechnique {

	
    // ************************************************************************
    // ***** Fields
    // ************************************************************************
    
    /** The variant option to check or update structures */
	private int testInferredMode;
	
    /** For each variable and index, the last constraint found in conflict with the refuted value */
    private Constraint[][] residues1;
    
    /** The number of inferred backtracks. This is the number of backtracks caused by some value refutations.   */
    private int nbInferredBacktracks;
    
    
    // ************************************************************************
    // ***** Getter
    // ************************************************************************
    
    
	/**
     * @return the number of inferred backtracks
     */
    public int getNbInferredBacktracks() {
        // Incremented only by checkInferred1, each time it returns false; failures in
        // checkInferred2 are not counted.
        return nbInferredBacktracks;
    }
	

	// ************************************************************************
	// ***** Methods
	// ************************************************************************
	
	/* (non-Javadoc)
     * @see norvetix.propagation.PropagationTechnique#attachTo(norvetix.solvers.Solver)
     */
    @Override
    public void attachTo(Solver solver) {
    	// getLevel and getPhase both read the solver field, which the PropagationTechnique attach
    	// sets, so the variant is read only after the parent attach.
    	super.attachTo(solver);
        testInferredMode = ConfigurationManager.getInt(getLevel(),getPhase()+"/"+"propagationTechnique","variant");
        // Only variants 1 and 3 use the residue table, through checkInferred1; with variants 0 and
        // 2 it stays null.
        if (testInferredMode == 1 || testInferredMode == 3) {
            Variable[] variables = solver.getProblem().getVariables();
            residues1 = new Constraint[variables.length][];
            for (int i = 0; i < variables.length; i++) {
                // Each row has one slot per index of the variable's maximum domain size, so any
                // index a decision names fits; checkInferred1 later reads rows by variable id.
                residues1[i] = new Constraint[variables[i].getDomain().getMaximumSize()];
            }
        }
    }
	
	
    /* (non-Javadoc)
     * @see norvetix.propagation.PropagationTechnique#guaranteeConsistencyOfValueSingletons()
     */
    @Override
    public boolean guaranteeConsistencyOfValueSingletons() {
        // When this returns false, controlConsistency skips its check entirely, so the assertions
        // verify nothing under limited propagation or with a nogood manager.
        if (limited)
        	return false;
        if (solver instanceof SystematicSolver)
            if (((SystematicSolver)solver).getNogoodManager() != null)
            	return false; 
        return true;
    }
	
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#checkConsistency()
	 */
	@Override
	public boolean checkConsistency() {
		// test is read without a level; when set, frontiers record per variable the last absent
		// index before this propagation, or -1 everywhere when the static removal counter is still
		// 0, so constraints can later update their conflict structures relative to that earlier
		// state.
		boolean test = ConfigurationManager.getBoolean("//test","value");
		int[] frontiers = solver.getProblem().getFrontiers();
		int nbValuesRemovedBefore = Domain.getNbValuesRemoved();
		if (test) {
			if (nbValuesRemovedBefore != 0)
				for (int i=0;i<frontiers.length;i++) 
					frontiers[i] = solver.getVariable(i).getDomain().getElements().getLastAbsent();
			else Arrays.fill(frontiers,-1);
		}
		// Preprocessing puts every element into the set and drains it; on failure
		// checkConsistencyOfPropagationSet has already cleared the set, so a later call starts
		// empty.
		propagationSet.fill();
		if (!checkConsistencyOfPropagationSet())
			return false;
		assert(controlConsistency(false));
		// Conflict structures are updated only when this call actually removed values, judged by
		// the static removal counter growing past its value before filling; both branches return
		// true.
		if (test && Domain.getNbValuesRemoved() > nbValuesRemovedBefore) {
			for (Constraint constraint:solver.getProblem().getConstraints())
				constraint.updateConflictsStructures(frontiers);
			System.out.println("update effcetive");
			return true;
		}
		return true;  
	}
	
	/**
	 * Checks that the index has a support in every involving constraint, optionally requiring the
	 * support tuple to pass the clique manager's path test as well; it prints diagnostics and
	 * returns false at the first constraint without support.
	 */
	protected boolean controlConsistencyOfIndex(Variable variable, int index, boolean path) {
		Constraint[] constraints = variable.getInvolvingConstraints();
		for (int i=0 ; i < constraints.length ; i++) {
			int[] tuple = constraints[i].getTupleManager().getLocalTuple();
			// The candidate-attentive flag is switched off only for this check and restored before
			// any return, so the verification leaves the constraint's setting as it was.
			boolean ca = constraints[i].isCandidateAttentive();
			constraints[i].setCandidateAttentive(false);
		    int variablePosition = constraints[i].getPositionOf(variable);
			boolean consistent = constraints[i].seekSupport(variablePosition,index,tuple);
			if (path) {
				PathManager cliqueManager = constraints[i].getProblem().getCliqueManager();
				// With path set, supports are tried one after another until one is path consistent
				// or seekAnotherSupport finds no more, which makes the index unsupported.
				while (consistent && !cliqueManager.isPathConsistent(constraints[i], tuple))
					consistent = constraints[i].seekAnotherSupport(variablePosition, index, tuple);
			}
			constraints[i].setCandidateAttentive(ca); 
			if (!consistent) {
	            System.out.println(" "+variable+" <- "+index+" not supported by "+constraints[i]);
	            Variable[] involvedVariables = constraints[i].getInvolvedVariables();
	            for(int j=0;j<involvedVariables.length;j++)
	                involvedVariables[j].displayExhaustively();
	            constraints[i].displayExhaustively();
	            return false;
	        }
		}
		return true;
	}
	
	/**
	 * Verifies that current domains are arc consistent, returning true without checking when
	 * singleton consistency is not guaranteed. Under bound consistency only the first and last
	 * present indices are tested, e.g. present indices 0, 2 and 5 give checks at 0 and 5 only.
	 */
	public boolean controlConsistency(boolean path) {
		if (!guaranteeConsistencyOfValueSingletons())
			return true;
		Variable[] variables = solver.getVariables();
		for (int i=0 ; i < variables.length ; i++) {
			Variable currentVariable = variables[i];
			Domain domainOfCurrentVariable = currentVariable.getDomain();
			Elements elements = domainOfCurrentVariable.getElements();
			if (!boundConsistency) {
				for (int index = elements.getFirstPresent(); index != -1 ; index = elements.getNextPresent(index))
					if (!controlConsistencyOfIndex(currentVariable,index,path)) {
						return false;
					}
			} else { // we check the first and last present values
				if (!controlConsistencyOfIndex(currentVariable,elements.getFirstPresent(),path)) {
					return false;
				}
				if (!controlConsistencyOfIndex(currentVariable,elements.getLastPresent(),path)) {
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Walks every recorded decision; those with a non-positive code that are not failed
	 * assignments are taken as refuted values. Each must still conflict with some involving
	 * constraint, otherwise the method returns false as an inferred backtrack.
	 */
	private boolean checkInferred1() {
        DecisionManager dm = ((SystematicSolver)solver).getDecisionManager();
        int[] decisions = dm.getDecisions();
        int nbDecisions = dm.getNbDecisions();
        for (int i=0;i<nbDecisions;i++) {
            if (decisions[i]<=0 && !dm.isFailedAssignment(i)) {
                Variable variable = dm.getVariableIn(decisions[i]);
                int index = dm.getIndexIn(decisions[i]);
                Constraint[] involvingConstraints = variable.getInvolvingConstraints();
                // The cached residue is tried first; it is re-checked with seekConflict only when
                // getDCurrentDomainSizeExcluding gives at most 1000, and a larger result keeps it
                // without any check.
                Constraint constraint = residues1[variable.getId()][index];
                if (constraint != null) {
                    int position = constraint.getPositionOf(variable);
                    if (constraint.getDomainManager().getDCurrentDomainSizeExcluding(position) <= 1000)
                        if (!constraint.seekConflict(position,index))
                            constraint = null;
                }
                int cpt = 0;
                // The scan runs only when no residue survived; a constraint whose size exceeds
                // 1000 is accepted without seekConflict, e.g. 1500 is taken as is while 800 needs
                // a real conflict.
                for(int j=0; constraint == null && j < involvingConstraints.length; j++) {
                    cpt++;
                    int position = involvingConstraints[j].getPositionOf(variable);
                    if (involvingConstraints[j].getDomainManager().getDCurrentDomainSizeExcluding(position) > 1000 || involvingConstraints[j].seekConflict(position,index)) {
                        constraint = involvingConstraints[j];
                    }
                }
                if (constraint == null) {
                    // Variant 3 also raises the variable's weighted degree before failing.
                    if (testInferredMode == 3)
                        variable.incrementWeightedDegree();
                    nbInferredBacktracks++;
                    return false;
                }
                // The constraint found, either the surviving residue or a scanned one, becomes the
                // residue tried first on the next call.
                residues1[variable.getId()][index] = constraint;
            }
        }
	    return true;
	}
	
	
	
	/**
	 * Walks the same refuted decisions as checkInferred1 but without residues: no conflicting
	 * constraint means failure, a TAG outcome skips the decision, and exactly one eligible binary
	 * conflict triggers pruning of the other variable in that constraint.
	 */
	private boolean checkInferred2() {
        DecisionManager dm = ((SystematicSolver)solver).getDecisionManager();
        int[] decisions = dm.getDecisions();
        int nbDecisions = dm.getNbDecisions();
        for (int i=0;i<nbDecisions;i++) {
            if (decisions[i]<=0 && !dm.isFailedAssignment(i)) {
                Variable variable = dm.getVariableIn(decisions[i]);
                int index = dm.getIndexIn(decisions[i]);
                Constraint[] involvingConstraints = variable.getInvolvingConstraints();
                Constraint constraint = null;
                int cpt = 0;
                // The scan stops once TAG is set: a constraint over 1000 sets it, a first binary
                // conflict whose other variable still has more than one value is kept, and any
                // other conflict, including a second one, sets it.
                for(int j=0; constraint != Constraint.TAG && j < involvingConstraints.length; j++) {
                    int position = involvingConstraints[j].getPositionOf(variable);
                    if (involvingConstraints[j].getDomainManager().getDCurrentDomainSizeExcluding(position) > 1000) {
                        constraint = Constraint.TAG;
                        cpt++;
                    } else if (involvingConstraints[j].seekConflict(position,index)) {
                        if (constraint == null && involvingConstraints[j].getArity() == 2 && involvingConstraints[j].getInvolvedVariable(position==1?0:1).getCurrentDomainSize()>1)
                            constraint = involvingConstraints[j];
                        else constraint = Constraint.TAG;
                        cpt++;
                    }
                }
                // Unlike checkInferred1, this failure neither counts an inferred backtrack nor
                // raises a weighted degree.
                if (constraint == null)
                    return false;
                if (constraint == Constraint.TAG)
                    continue;
                int[] tuple = constraint.getTupleManager().getLocalTuple();
                int position = constraint.getPositionOf(variable);
                int otherPosition = position == 0 ? 1 : 0;
                Variable otherVariable = constraint.getInvolvedVariable(otherPosition);
                Domain otherDomain = otherVariable.getDomain();
                Elements otherElements = otherDomain.getElements();
                int domainSizeBefore = otherElements.getNbPresentElements();
                // Each present index of the other variable that seekSupport accepts together with
                // the refuted value is removed. Example: other indices 0, 1, 2 with supports at 0
                // and 2 leave only 1, so nbRemovals is 2.
                for (int otherIndex = otherElements.getFirstPresent(); otherIndex != -1; otherIndex = otherElements.getNextPresent(otherIndex))
                    if (constraint.seekSupport(position, index, otherPosition, otherIndex, tuple))
                        otherDomain.removeElementAt(otherIndex);
                int nbRemovals = domainSizeBefore - otherElements.getNbPresentElements();
                if (nbRemovals>0) {
                    // An emptied domain fails with the other variable as culprit; otherwise the
                    // removals are propagated as a refutation recorded at the next depth.
                    if (otherElements.getNbPresentElements()==0) {
                        culprit = otherVariable;
                        return false;    
                    }
                    if (!checkConsistencyAfterRefutationOf(otherVariable, solver.getCurrentDepth()+1))
                        return false;
                }
            }
        }
        return true;
	}
	
	
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#checkConsistencyAfterAssignmentOf(norvetix.problem.Variable)
	 */
	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {
        // The parent propagation runs first, and the inferred-backtrack tests only follow its
        // success. Any positive variant other than 2 goes to checkInferred1, which relies on the
        // residues allocated in attachTo for variants 1 and 3.
        if (!super.checkConsistencyAfterAssignmentOf(variable))
			return false;
		assert(controlConsistency(false));
		// a refuted subtree may hold solutions once one has been found: no backtrack is then inferred
		if (testInferredMode > 0 && solver.getStatistics().getNbFoundSolutions() == 0)
			return testInferredMode == 2 ? checkInferred2() : checkInferred1();
		return true;
	}
	
	
	
	/* (non-Javadoc)
	 * @see norvetix.propagation.PropagationTechnique#checkConsistencyAfterRefutationOf(norvetix.problem.Variable, int)
	 */
	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		// Only the parent's result decides the outcome; the assertion adds a domain check whose
		// failure message names the refuted variable.
		if (!super.checkConsistencyAfterRefutationOf(variable,variableDepth))
			return false;
		assert(controlConsistency(false)) : "problem from unassignment of "+variable;
		return true;
	}
}
