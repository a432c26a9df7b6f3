package norvetix.learning;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * This class reduces the states (domains of all variables) recorded during search, by eliminating
 * the variables whose domains are irrelevant to the unsatisfiability of the state:
 * <ul>
 * <li>S-eliminable variables: singleton variables whose constraints only involve singleton variables
 * (such constraints are entailed, so the value of the variable does not matter for the rest of the
 * search);</li>
 * <li>I-eliminable variables: variables whose domains are intact (as they were initially).</li>
 * </ul>
 * For statistics, it also measures, over the reduced states, the proportions of variables that remain
 * (R), of past variables, i.e. decisions (D), and of variables involved in no constraint of the proof
 * recorded during search (P).
 */
public class ReductionOperator {


	private Variable[] variables;

	/** For each variable, true if it has been eliminated from the last reduced state. */
	private boolean[] eliminated;

	/** For each constraint id, true if the constraint takes part in the proof. */
	private boolean[] proofConstraints;

	private long nbReductions;

	private long nbS, nbI, nbR, nbD, nbP;

	public ReductionOperator(SystematicSolver solver) {
		this.variables = solver.getVariables();
		this.eliminated = new boolean[variables.length];
		this.proofConstraints = new boolean[solver.getConstraints().length];
	}

	/** Records that the specified constraint takes part in the proof of an inconsistency. */
	public void addToProof(Constraint constraint) {
		proofConstraints[constraint.getId()] = true;
	}

	/**
	 * A singleton variable involved in no constraint is S-eliminable, because the loop has nothing
	 * to reject.
	 */
	private boolean isSingletonEliminable(Variable variable) {
		if (variable.getDomain().getCurrentSize() != 1)
			return false;
		for (Constraint constraint : variable.getInvolvingConstraints())
			for (Variable y : constraint.getInvolvedVariables())
				if (y.getDomain().getCurrentSize() != 1)
					return false;
		return true;
	}

	private boolean isInProof(Variable variable) {
		for (Constraint constraint : variable.getInvolvingConstraints())
			if (proofConstraints[constraint.getId()])
				return true;
		return false;
	}

	/**
	 * Computes the variables eliminated from the current state, and returns the array indicating them
	 * (indexed by variable ids).
	 */
	public boolean[] reduceCurrentState() {
		for (Variable variable : variables) {
			Domain domain = variable.getDomain();
			boolean s = isSingletonEliminable(variable);
			// I-eliminability is only tested when the variable is not S-eliminable, so each
			// variable adds to exactly one of nbS, nbI and nbR, and their three proportions sum to
			// 1.
			boolean i = !s && domain.getCurrentSize() == domain.getMaximumSize();
			eliminated[variable.getId()] = s || i;
			if (s)
				nbS++;
			else if (i)
				nbI++;
			else
				nbR++;
			if (variable.isAssigned())
				nbD++;
			// A variable involved in no constraint is never in the proof, so it always adds to
			// nbP.
			if (!isInProof(variable))
				nbP++;
		}
		nbReductions++;
		// The same array is returned and overwritten by every call, so callers must use it before
		// the next reduction.
		return eliminated;
	}

	private double proportion(long nb) {
		// The count is averaged over all variables of all reductions. For example, nbS = 3 after 2
		// reductions of 5 variables gives 3/10 = 0.3. The result is 0 before any reduction.
		return nbReductions == 0 ? 0 : nb / (double) (nbReductions * variables.length);
	}

	public double getProportionOfNbSEliminableVariables() {
		return proportion(nbS);
	}

	public double getProportionOfNbIEliminableVariables() {
		return proportion(nbI);
	}

	public double getProportionOfNbREliminableVariables() {
		return proportion(nbR);
	}

	public double getProportionOfNbDEliminableVariables() {
		return proportion(nbD);
	}

	public double getProportionOfNbPEliminableVariables() {
		return proportion(nbP);
	}
}
