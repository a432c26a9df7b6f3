package norvetix.propagation.forward;

import norvetix.constraints.Constraint;
import norvetix.constraints.global.AllMaxOccurrences;
import norvetix.instance.ReflectionManager;
import norvetix.problem.Variable;
import norvetix.problem.cliques.PathManager;
import norvetix.problem.domains.Domain;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.revisionManagers.RevisionManager0;
import norvetix.propagation.supportManagers.SupportManager;
import norvetix.solvers.Solver;
import norvetix.tools.elements.Elements;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * A forward propagation technique filters the domains of the future variables after each decision: the domain of a
 * variable is revised against a constraint by removing every value without support (found through the support
 * manager), and the propagation set gives the revisions to perform until a fixpoint is reached. With the setting
 * boundConsistency of the element propagationTechnique, only the bounds of the domains are revised.
 */
public abstract class ForwardPropagationTechnique extends PropagationTechnique {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** Indicates if the propagation is limited (the level of consistency is then not guaranteed for singletons). */
	protected boolean limited;

	/** The manager in charge of seeking supports. */
	protected SupportManager supportManager;

	/** The manager deciding whether a revision must be performed. */
	protected RevisionManager0 revisionManager;

	/** When true, every revision is performed, whatever the revision manager says. */
	protected boolean stopFilteringOptimization;

	/**
	 * violations[id][index] is the number of failures (domain wipe-outs) in which the value with this index of the
	 * variable with this id has been involved.
	 */
	protected int[][] violations;

	/** The indexes found without support during the current revision. */
	private int[] unsupportedIndexes;

	// ************************************************************************
	// ***** Getters and setters
	// ************************************************************************

	public SupportManager getSupportManager() {
		return supportManager;
	}

	public int[][] getViolations() {
		return violations;
	}

	public boolean isLimited() {
		return limited;
	}

	public void setStopFilteringOptimization(boolean stopFilteringOptimization) {
		this.stopFilteringOptimization = stopFilteringOptimization;
	}

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	/**
	 * Builds, after the propagation set, the support manager and the revision manager named by the configuration for
	 * the phase of this technique.
	 */
	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		multiPass = true;
		Variable[] variables = solver.getVariables();
		violations = new int[variables.length][];
		int maximumSize = 0;
		for (int i = 0; i < variables.length; i++) {
			// Each row is sized to the largest domain of its variable, so any index of that domain
			// is a valid position in it.
			violations[i] = new int[variables[i].getDomain().getMaximumSize()];
			maximumSize = Math.max(maximumSize, violations[i].length);
		}
		// One buffer serves every revision. A revision records each present index at most once, so
		// it never holds more than the largest domain size and cannot overflow.
		unsupportedIndexes = new int[maximumSize];
		String path = getPhase() + "/" + "propagationTechnique" + "/";
		// Defaults to false, so every present value is revised unless the configuration asks for
		// bounds only.
		boundConsistency = Solver.getBoolean(getLevel(), getPhase() + "/" + "propagationTechnique", "boundConsistency", false);
		String className = ConfigurationManager.getString(getLevel(), path + "revisionManager", "class");
		revisionManager = (RevisionManager0) ReflectionManager.getInstanceOf(className, RevisionManager0.class);
		className = ConfigurationManager.getString(getLevel(), path + "supportManager", "class");
		supportManager = (SupportManager) ReflectionManager.getInstanceOf(className, SupportManager.class);
		supportManager.attachTo(this);
	}

	/**
	 * A constraint is taken into account as long as one of its variables is future.
	 */
	@Override
	public boolean admits(Constraint constraint) {
		// A constraint whose variables are all assigned takes no further part in propagation.
		return constraint.getNbFutureVariables() > 0;
	}

	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {
		// With bounds only, inner values were never revised, so the assigned value may lack a
		// support. It is tested directly, and a failure counts as one value lost.
		if (boundConsistency) // the inner values of the domain have not been revised: the assigned value is checked
			for (Constraint constraint : variable.getInvolvingConstraints())
				if (!constraint.seekSupport(constraint.getPositionOf(variable), variable.getDomain().getUniqueIndex())) {
					incrementNbFailuresOf(constraint, variable, 1);
					culprit = variable;
					return false;
				}
		for (Constraint constraint : variable.getInvolvingConstraints())
			if (constraint instanceof AllMaxOccurrences && admits(constraint)) { // its own filtering
				Variable wipedOut = ((AllMaxOccurrences) constraint).isSpecificIncoherent();
				if (wipedOut != null) {
					constraint.incrementWeightedDegree();
					// The pending revisions are dropped because the branch already fails. The
					// constraint itself is the culprit when TAG is returned instead of a variable.
					propagationSet.clear();
					culprit = wipedOut == Variable.TAG ? constraint : wipedOut;
					return false;
				}
				for (Variable involvedVariable : constraint.getInvolvedVariables())
					if (involvedVariable.isFuture() && involvedVariable.getDomain().isThereAtLeastARemovalAtCurrentDepth())
						propagationSet.initAfterModificationOf(involvedVariable);
			}
		propagationSet.initAfterModificationOf(variable);
		return checkConsistencyOfPropagationSet();
	}

	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		// The refutation may have emptied the domain. Failure is then reported without any
		// propagation.
		if (variable.getCurrentDomainSize() == 0) {
			culprit = variable;
			return false;
		}
		propagationSet.initAfterModificationOf(variable);
		return checkConsistencyOfPropagationSet();
	}

	/**
	 * Records a failure: the given constraint cannot support any of the given number of values (all the present ones)
	 * of the given variable. The weighted degree of the constraint is incremented (the constraint increments the ones of
	 * its variables), as well as the violations of these values.
	 */
	public void incrementNbFailuresOf(Constraint constraint, Variable variable, int nbRemovals) {
		constraint.incrementWeightedDegree();
		Elements elements = variable.getDomain().getElements();
		int[] t = violations[variable.getId()];
		// Every present value is counted, so this must run before the unsupported values are
		// removed; afterwards none would be present. The nbRemovals argument is not read.
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index))
			t[index]++;
	}

	/**
	 * Revises the domain of the given variable against the given constraint: every value without support is removed.
	 *
	 * @return <code>false</code> if the domain becomes empty (the variable is then the culprit)
	 */
	@Override
	public boolean isConsistent(Constraint constraint, Variable variable) {
		// A revision is skipped when the revision manager finds it useless, unless
		// stopFilteringOptimization forces every revision.
		if (!stopFilteringOptimization && !revisionManager.mustBeRevised(constraint, variable))
			return true;
		nbRevisions++;
		int constraintId = constraint.getId();
		int position = constraint.getPositionOf(variable);
		Domain domain = variable.getDomain();
		Elements elements = domain.getElements();
		int nbRemovals = 0;
		if (boundConsistency) { // only the smallest and greatest values are revised, until they have a support
			// The upward scan stops at the first supported value. Example: in {1,2,3,4,5}, if 1
			// and 2 are unsupported and 3 is supported, 1 and 2 are recorded.
			for (int index = elements.getFirstPresent(); index != -1 && !supportManager.seekNextSupport(constraintId, position, index); index = elements.getNextPresent(index))
				unsupportedIndexes[nbRemovals++] = index;
			// The downward scan runs only if the upward one found a supported value. That value
			// stops it at the latest, so no -1 check is needed and no index is recorded twice.
			if (nbRemovals < elements.getNbPresentElements())
				for (int index = elements.getLastPresent(); !supportManager.seekNextSupport(constraintId, position, index); index = elements.getPrevPresent(index))
					unsupportedIndexes[nbRemovals++] = index;
		} else
			for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index))
				if (!supportManager.seekNextSupport(constraintId, position, index))
					unsupportedIndexes[nbRemovals++] = index;
		if (nbRemovals == 0) {
			nbUselessRevisions++;
			return true;
		}
		// A wipe-out means every present value is unsupported. Failures are counted before the
		// removals, while the values are still present.
		boolean wipeOut = nbRemovals == elements.getNbPresentElements();
		if (wipeOut)
			incrementNbFailuresOf(constraint, variable, nbRemovals);
		// Removals wait until the scan is finished, so the iteration over present elements is not
		// disturbed.
		for (int i = 0; i < nbRemovals; i++)
			domain.removeElementAt(unsupportedIndexes[i], constraint);
		if (wipeOut) {
			culprit = variable;
			return false;
		}
		// The reduced variable is queued so that the other constraints involving it are revised
		// again.
		propagationSet.initAfterModificationOf(variable);
		return true;
	}

	/**
	 * @return true if the value with the given index, for the variable at the given position in the constraint with
	 *         the given id, has a support
	 */
	@Override
	public boolean isConsistent(int constraintId, int futureAssignmentPosition, int futureAssignmentIndex) {
		return supportManager.seekNextSupport(constraintId, futureAssignmentPosition, futureAssignmentIndex);
	}

	/**
	 * Revises the domains of all future variables of the given constraint.
	 */
	@Override
	public boolean isConsistent(Constraint constraint) {
		Variable[] scope = constraint.getInvolvedVariables();
		for (int i = 0; i < scope.length; i++)
			if (!scope[i].isAssigned() && constraint.getPositionOf(scope[i]) == i && !isConsistent(constraint, scope[i]))
				return false;
		return true;
	}

	/**
	 * Control method (used in assertions): when singletons are guaranteed to be consistent, checks that every present
	 * value (every bound with bound consistency) of every future variable has a support (a path-consistent one if path is true) in each constraint
	 * involving the variable.
	 */
	public boolean controlConsistency(boolean path) {
		if (!guaranteeConsistencyOfValueSingletons())
			return true;
		for (Variable variable : solver.getVariables()) {
			if (variable.isAssigned())
				continue;
			Elements elements = variable.getDomain().getElements();
			for (Constraint constraint : variable.getInvolvingConstraints()) {
				int position = constraint.getPositionOf(variable);
				// The same tuple array is reused for every value of this constraint.
				int[] tuple = constraint.getTupleManager().getLocalTuple();
				// With bound consistency the step jumps from the first value to the last, and then
				// ends. A single-value domain is tested once, because its first and last values
				// are the same.
				for (int index = elements.getFirstPresent(); index != -1; index = boundConsistency && index != elements.getLastPresent() ? elements.getLastPresent() : elements.getNextPresent(index)) {
					boolean consistent = constraint.seekSupport(position, index, tuple);
					if (path) {
						PathManager cliqueManager = constraint.getProblem().getCliqueManager();
						// Other supports are tried until one is path consistent or none is left.
						while (consistent && !cliqueManager.isPathConsistent(constraint, tuple))
							consistent = constraint.seekAnotherSupport(position, index, tuple);
					}
					if (!consistent) {
						System.out.println(" " + variable + " <- " + index + " not supported by " + constraint);
						return false;
					}
				}
			}
		}
		return true;
	}
}
