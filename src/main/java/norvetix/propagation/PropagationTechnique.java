package norvetix.propagation;

import norvetix.constraints.Constraint;
import norvetix.exceptions.MissingImplementationException;
import norvetix.instance.ReflectionManager;
import norvetix.problem.Variable;
import norvetix.propagation.propagationSets.PropagationSet;
import norvetix.solvers.Solver;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * A propagation technique is a filtering technique which is in charge of maintaining one level of local consistency.
 * 
 */
public abstract class PropagationTechnique {

	
	// ************************************************************************
	// ***** Fields
	// ************************************************************************
	/** The manager in charge of the resolution */
	protected Solver solver;

	/** The propagation set, in other words the set of element used by the PropagationTechnique. */
	protected PropagationSet propagationSet;
	
	/** Indicates if the propagation technique is multi pass, that is, if it works at fixpoint. */
	protected boolean multiPass;
	
	/** Indicates if the propagation technique is bound consistency or not. */
	protected boolean boundConsistency;
	
	/** Indicates if path extension should be used or not */
	protected boolean pathExtension;
	
	/** The last depth where a filtering has occured */
	protected int lastFilteringDepth;
	
	/** The number of propagations. This is a notion dependent of the concrete propagation technique. */
	protected long nbPropagations;
	
	/** The number of revisions (for each variable independently). This is a notion dependent of the concrete propagation technique. */
	protected long nbRevisions;

	/** The number of useless revisions. */
	protected long nbUselessRevisions;
	
	/** The culprit (variable or constraint) should a wipe out occur */
	protected Object culprit;
	
	/** The number of singleton tests */
	protected long nbSingletonTests;
	
	/** The number of effective singleton tests */
	protected long nbEffectiveSingletonTests;
	
	
	// ************************************************************************
	// ***** Getter
	// ************************************************************************
	
	/**
     * @return the pathExtension used
     */
    public boolean getPathExtension() {
        return this.pathExtension;
    }
	
	
	
	/**
	 * @return the number of Singleton tests
	 */	
	public long getNbSingletonTests() {
		return nbSingletonTests;
	}
	
	/**
	 * @return the number of effective singleton tests
	 */	
	public long getNbEffectiveSingletonTests() {
		return nbEffectiveSingletonTests;
	}
	
	
	/**
	 * @return the solver associated with the propagation
	 */
	public Solver getSolver() {
		return solver;
	}
	
	/**
	 * @return the propagationSet used by this propagation technique.
	 */
	public PropagationSet getPropagationSet() {
		return propagationSet;
	}
	
	/**
	 * @return a flag indicating wether this propagation technique is a multi pass technique or a single pass technique 
	 */
	public boolean isMultiPass() {
		return multiPass;
	}
		
	/** 
	 * @return <code>true</code> if the level of consistency is bound consistency
	 */
	public boolean isBoundConsistency() {
		return boundConsistency;
	}
	
	/**
	 * @return 'preprocessing' or 'search'
	 */
	public String getPhase() {
	    // Phase is decided by identity with the solver's preprocessing technique. The resulting
	    // string prefixes configuration keys, so it needs the solver to be set.
	    return solver.getPreproPropagationTechnique() == this ? "preprocessing" : "search";
	}
	
	/**
	 * @return the current level in resolution of the solver
	 */
	public int getLevel() {
	    return solver.getLevelInResolution();
	}
	
	/**
	 * @return the number of propagations that this consistency technique has processed. 
	 * The notion depends on the concrete propagation technique. 
	 */
	public long getNbPropagations() {
		return nbPropagations;
	}

	/**
	 * @return the number of revisions (for each variable independently) processed by this propagation technique.
	 */
	public long getNbRevisions() {
		return nbRevisions;
	}

	/**
	 * @return the number of useless revisions processed by this propagation technique.
	 */
	public long getNbUselessRevisions() {
		return nbUselessRevisions;
	}

	/**
	 * @return the culprit of the latest failed propagation
	 */
	public Object getCulprit() {
		return culprit;
	}
	
	/**
	 * Modifies the culprit.
	 */
	public void setCulprit(Object culprit) {
		this.culprit = culprit;
	}
	
	
	// ************************************************************************
	// ***** Methods
	// ************************************************************************
	
	/**
	 * Initializes counters relative to the propagation technique.
	 */
	public void resetCounters() {
		// Singleton test counters are not reset here; initializeBeforeRun resets them.
		nbPropagations = 0;
		nbRevisions = 0;
		nbUselessRevisions = 0;
	}
	
	
	/**
	 * Attachs this filtering technique to the given solver. 
	 */
	public void attachTo(Solver solver) {
		// This must be assigned first, because getLevel and getPhase below read the solver.
		this.solver = solver;
		String className = ConfigurationManager.getString(getLevel(),getPhase()+"/"+"propagationTechnique"+"/"+"propagationSet","class");
		// The class name comes from the configuration for the current level and phase. The set is
		// then linked back to this technique.
		propagationSet = (PropagationSet) ReflectionManager.getInstanceOf(className,PropagationSet.class);
		propagationSet.attachTo(this);
	}
	

	/**
	 * @return Does the last propagation bring some progession ?
	 */
	public boolean getProgression() {
		// The result is true only when the solver is now strictly deeper than the depth recorded
		// by the last checkConsistencyOfPropagationSet call.
		if (solver.getCurrentDepth() > lastFilteringDepth)
			return true;
		return false;
	}
	
	
	/**
     * @return true if <i>all</i> singletons are guaranteed to be consistent
     */
    public boolean guaranteeConsistencyOfValueSingletons() {
    	// By default nothing is guaranteed; subclasses override this.
    	return false;
    }
    
    
	/**
	 * Do some initialization before preprocessing is launched. 
	 */
	public void initializeBeforePreprocessing() {
		// The propagation set must be empty before preprocessing. This is checked only with
		// assertions enabled.
		assert(propagationSet.controlClear());
	}
	
	/**
	 * Do some initialization before the resolution is launched. 
	 */
	public void initializeBeforeRun() {
		// The set must be empty before search starts; checkConsistencyOfPropagationSet keeps it empty after each failure.
		assert(propagationSet.controlClear());
		nbSingletonTests = 0;
		nbEffectiveSingletonTests = 0;
	}
	
	
    /**
     * Is the level of consistency of this filtering technique compatible with the given constraint ? 
     * 
     * @param constraint the constraint to be checked
     * @return true if this filtering technique is compatible with this constraint
     */
	public abstract boolean admits(Constraint constraint);

	
	/**
	 * Returns true if propagation set is empty or performs consistency successfully.
	 * Otherwise, returns false (a propagation has failed to guarantee consistency).
	 *  
	 * @return true if propagation set is empty or goes successfully
	 */
	public boolean checkConsistencyOfPropagationSet() {
        // This depth is recorded so that getProgression can compare later depths against it.
        lastFilteringDepth = solver.getCurrentDepth();
        while (true) { 
        	// The loop drains the set: it ends with success when the set is empty, or with failure
        	// at the first element whose check fails.
        	if (propagationSet.size() == 0) {
        		assert(propagationSet.controlClear());
				return true;
        	}
        	else {
        		// The count is taken before the check, so the propagation that fails is counted
        		// too.
        		nbPropagations++;
        		if (!propagationSet.pickElementAndCheckConsistency())
        			break;
        	}
        }
        // After a failure the remaining elements are discarded, so the next call starts from an
        // empty set.
        propagationSet.clear();
        return false;   		
	}	
	
	
	/**
	 * Enforces consistency of the problem associated with the solver.
	 * This is typically the method call at preprocessing time. 
	 * 
	 * @return <code>true</code>if the problem is consistent
	 */
	public abstract boolean checkConsistency();

	
	/**
	 * Enforces consistency for the problem associated with the solver, 
	 * given that the specified variable has just been assigned. 
	 * This is typically the method call that is called during search, after an assignment. 
	 *
	 * @param variable the variable which has just be assigned
	 * @return <code>true</code> if the resulting problem is consistent
	 */
	public abstract boolean checkConsistencyAfterAssignmentOf(Variable variable);

	
	/**
	 * Assuming the domain of the specified variable has previously been filtered, 
	 * checks if the resulting problem is consistent. 
	 * This is typically the method call that is called during search, after a refutation. 
	 * 
	 * @param variable the variable whose domain has been previously filtered
	 * @param variableDepth the depth where the domain of the variable has been pruned
	 * @return <code>true</code> if the resulting problem is consistent
	 */
	public abstract boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth);
	
    
	/**
     * Is the local tuple of the constraint with the given id consistent wrt. this level of consistency, 
     * given the index at the specified position ?
     * 
	 * @return <code>true</code> if the local tuple does not seem to be removable regarding this level of consistency
	 */
    public abstract boolean isConsistent(int constraintId, int futureAssignmentPosition, int futureAssignmentIndex);
	
    /**
     * Idem as above but for a constraint and not for an id of a constraint.
     * 
     * @param constraint
     * @param futureAssignmentVariable
     * @return <code>true</code> if the local tuple does not seem to be removable regarding this level of consistency
     */
    public abstract boolean isConsistent(Constraint constraint, Variable futureAssignmentVariable);

    /**
     * Is the current constraint consistent wrt to this level of consistency ?
     * 
     * @param constraint the constraint
     * @return true if the current constraint is consistent
     */
    public abstract boolean isConsistent(Constraint constraint);
    
	/**
	 * Is the given variable consistent wrt. the given constraint ? Not implemented by default.
	 * 
	 * @param variable
	 * @param constraint
	 */
	public boolean isConsistent(Variable variable, Constraint constraint) {
		// Subclasses that need this check must override it; the default throws.
		throw new MissingImplementationException();
	}	
}
