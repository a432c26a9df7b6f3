package norvetix.problem;

import norvetix.constraints.Constraint;
import norvetix.problem.domains.Domain;
import norvetix.problem.domains.MultipleDomain;
import norvetix.problem.domains.SimpleDomain;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class represents a variable of a constraint problem: a name, a domain (indexes 0..maximumSize-1 mapped to real values),
 * the constraints that involve it, its assignment state and its weights used by heuristics.
 */
public class Variable implements Comparable<Variable> {

	// ************************************************************************
	// ***** Static fields
	// ************************************************************************

	/**
	 * A sentinel variable (it has neither problem nor domain); it is returned for instance to denote a failure without a specific culprit.
	 */
	public static final Variable TAG = new Variable();

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/**
	 * The problem to which the variable belongs.
	 */
	private Problem problem;

	/**
	 * The identifier of the variable, set by Problem.addVariable (its position in the array of variables).
	 */
	private int id = -1;

	/**
	 * The name of the variable, null if no name has been given (getName() then returns the default name).
	 */
	private String name;

	/**
	 * The domain of the variable.
	 */
	private Domain domain;

	/**
	 * The constraints involving the variable, collected while they are built (each constraint is added once).
	 */
	private Collection<Constraint> collectedConstraints = new ArrayList<Constraint>();

	/**
	 * The constraints involving the variable, fixed by fixInvolvingConstraints once all constraints are built.
	 */
	private Constraint[] involvingConstraints;

	/**
	 * Indicates if the variable is currently assigned (set by the solver).
	 */
	private boolean assigned;

	/**
	 * The weighted degree of the variable (incremented whenever a conflict involves it).
	 */
	private long weightedDegree;

	/**
	 * A weight used by some heuristics.
	 */
	private double weight;

	// ************************************************************************
	// ***** Constructors
	// ************************************************************************

	/**
	 * Builds the sentinel variable.
	 */
	private Variable() {
	}

	/**
	 * Builds a variable whose domain is the interval [min,max]. The variable must then be added to the problem by Problem.addVariable.
	 */
	public Variable(Problem problem, int min, int max) {
		// The domain is built while the id is still -1, because Problem.addVariable sets the id
		// later.
		this.problem = problem;
		this.domain = new SimpleDomain(this, min, max);
	}

	/**
	 * Builds a variable whose domain is composed of the given values. The variable must then be added to the problem by
	 * Problem.addVariable.
	 */
	public Variable(Problem problem, int[] values) {
		this.problem = problem;
		this.domain = new MultipleDomain(this, values);
	}

	/**
	 * Builds a named variable whose domain is the interval [min,max].
	 */
	public Variable(Problem problem, String name, int min, int max) {
		this(problem, min, max);
		this.name = name;
	}

	/**
	 * Builds a named variable whose domain is composed of the given values.
	 */
	public Variable(Problem problem, String name, int[] values) {
		this(problem, values);
		this.name = name;
	}

	// ************************************************************************
	// ***** Basic accessors
	// ************************************************************************

	public Problem getProblem() {
		return problem;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Domain getDomain() {
		return domain;
	}

	/**
	 * Replaces the domain built by the constructor (for subclasses whose domains are of their own type).
	 */
	protected void setDomain(Domain domain) {
		this.domain = domain;
	}

	/**
	 * @return the name built from the identifier of the variable
	 */
	public String getDefaultName() {
		// For example, id 12 gives "V12", and a variable not yet added gives "V-1".
		return "V" + id;
	}

	/**
	 * @return the name of the variable, or its default name if no name has been given
	 */
	public String getName() {
		return name == null ? getDefaultName() : name;
	}

	/**
	 * @return the number of values currently in the domain
	 */
	public int getCurrentDomainSize() {
		return domain.getCurrentSize();
	}

	// ************************************************************************
	// ***** Involving constraints
	// ************************************************************************

	/**
	 * Called by the constructor of a constraint (once per distinct variable of its scope).
	 */
	public void addInvolvingConstraint(Constraint constraint) {
		// Duplicates are not filtered here; it is up to the caller to add each constraint once.
		collectedConstraints.add(constraint);
	}

	/**
	 * @return the constraints collected so far (including those built after the last call to fixInvolvingConstraints)
	 */
	public Collection<Constraint> getCollectedConstraints() {
		return collectedConstraints;
	}

	/**
	 * Turns the collected constraints into the array returned by getInvolvingConstraints. Only the constraints added to the
	 * problem (having an id) are kept. The weighted degree is initialized from these constraints.
	 */
	public void fixInvolvingConstraints() {
		Collection<Constraint> kept = new ArrayList<Constraint>();
		Constraint[] constraints = problem.getConstraints();
		// When the problem has no constraint array yet, every collected constraint is kept.
		// Otherwise, a constraint is kept only if the slot at its id holds that very object, so
		// constraints that were built but not added are dropped. Collection order is preserved.
		for (Constraint constraint : collectedConstraints)
			if (constraints == null || (constraint.getId() >= 0 && constraint.getId() < constraints.length && constraints[constraint.getId()] == constraint))
				kept.add(constraint);
		involvingConstraints = kept.toArray(new Constraint[kept.size()]);
		// Any weight accumulated before this call is discarded.
		weightedDegree = getInitialWeightedDegree();
	}

	public Constraint[] getInvolvingConstraints() {
		return involvingConstraints;
	}

	/**
	 * @return the number of constraints involving the variable
	 */
	public int getDegree() {
		// This is only valid after fixInvolvingConstraints, because the array is null before it.
		return involvingConstraints.length;
	}

	/**
	 * @return the number of involving constraints that involve (at least) another future variable
	 */
	public int getDynamicDegree() {
		int cpt = 0;
		for (Constraint constraint : involvingConstraints)
			if (constraint.hasAnotherFutureVariableThan(this))
				cpt++;
		return cpt;
	}

	/**
	 * @return the first binary constraint involving this variable and the specified one, null if there is none
	 */
	public Constraint getBinaryConstraintWith(Variable variable) {
		// Before fixInvolvingConstraints, the search falls back to the collected constraints.
		Iterable<Constraint> constraints = involvingConstraints != null ? java.util.Arrays.asList(involvingConstraints) : collectedConstraints;
		// Passing this variable itself always yields null.
		for (Constraint constraint : constraints)
			if (constraint.getArity() == 2 && variable != this && constraint.getPositionOf(variable) != -1)
				return constraint;
		return null;
	}

	/**
	 * @return the number of distinct future variables (other than this one) sharing a constraint with this variable
	 */
	public int getNbAdjacentFutureVariables() {
		java.util.Set<Variable> set = new java.util.HashSet<Variable>();
		for (Constraint constraint : involvingConstraints)
			for (Variable variable : constraint.getInvolvedVariables())
				if (variable != this && variable.isFuture())
					set.add(variable);
		return set.size();
	}

	/**
	 * @return the number of binary constraints involving this variable and an assigned variable
	 */
	public int getNbAdjacentPastVariablesInBinaryConstraints() {
		int cpt = 0;
		for (Constraint constraint : involvingConstraints)
			if (constraint.getArity() == 2) {
				Variable other = constraint.getFirstVariableDifferentFrom(this);
				// Binary constraints without a distinct other variable are not counted.
				if (other != null && other.isAssigned())
					cpt++;
			}
		return cpt;
	}

	// ************************************************************************
	// ***** Assignment state
	// ************************************************************************

	public boolean isAssigned() {
		return assigned;
	}

	public boolean isFuture() {
		return !assigned;
	}

	/**
	 * Called by the solver when the variable is assigned or unassigned. The variable managers of the involving constraints (if built)
	 * are kept up to date, and so are the weighted degrees: the weighted degree of a constraint counts for its variables only while
	 * it involves at least two future variables.
	 */
	public void setAssigned(boolean assigned) {
		// A call that does not change the state does nothing, so the weight shifts below are never
		// applied twice.
		if (this.assigned == assigned)
			return;
		this.assigned = assigned;
		// Before fixInvolvingConstraints, only the flag changes.
		if (involvingConstraints != null)
			for (Constraint constraint : involvingConstraints) {
				// This must run before the count below, so that getNbFutureVariables already
				// reflects the new state.
				constraint.updateVariableManagerWith(this, assigned);
				// When assigning leaves one future variable, the constraint has just dropped from
				// 2 to 1 and stops counting, so it shifts by -1. When unassigning reaches 2, it
				// has just risen from 1, so it shifts by +1.
				if (constraint.getNbFutureVariables() == (assigned ? 1 : 2))
					constraint.shiftWeightedDegreesOfVariables(assigned ? -1 : 1);
			}
	}

	// ************************************************************************
	// ***** Weights
	// ************************************************************************

	/**
	 * @return the weighted degree obtained when all constraints have their initial weight (1): the number of involving constraints
	 *         with at least two future variables
	 */
	private long getInitialWeightedDegree() {
		long cpt = 0;
		// Each constraint counts as weight 1, and only while it has at least two future variables,
		// the same rule that setAssigned maintains.
		for (Constraint constraint : involvingConstraints)
			if (constraint.getNbFutureVariables() >= 2)
				cpt++;
		return cpt;
	}

	public long getWeightedDegree() {
		return weightedDegree;
	}

	public void setWeightedDegree(long weightedDegree) {
		this.weightedDegree = weightedDegree;
	}

	public void incrementWeightedDegree() {
		weightedDegree++;
	}

	public void resetWeightedDegree() {
		// Before fixInvolvingConstraints, the weighted degree is reset to 0.
		weightedDegree = involvingConstraints == null ? 0 : getInitialWeightedDegree();
	}

	/**
	 * @return the sum of the weighted degrees of the involving constraints that involve at least two future variables
	 */
	public long computeWeightedDegree() {
		long sum = 0;
		for (Constraint constraint : involvingConstraints)
			if (constraint.getNbFutureVariables() >= 2)
				sum += (long) constraint.getWeightedDegree();
		return sum;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	// ************************************************************************
	// ***** Comparison and display
	// ************************************************************************

	/**
	 * Variables are ordered by their identifiers.
	 */
	public int compareTo(Variable variable) {
		// Integer.compare orders by id without the overflow that subtracting ids could cause.
		// Variables not yet added, with id -1, sort first.
		return Integer.compare(id, variable.id);
	}

	@Override
	public String toString() {
		return getName();
	}

	public void display() {
		// Before fixInvolvingConstraints, the degree shown is the number of collected constraints.
		System.out.println("Variable " + getName() + " (id=" + id + ", degree=" + (involvingConstraints == null ? collectedConstraints.size() : involvingConstraints.length)
				+ ", assigned=" + assigned + ", wdeg=" + weightedDegree + ")");
		domain.display();
	}

	public void displayExhaustively() {
		System.out.println("Variable " + getName() + " (id=" + id + ", assigned=" + assigned + ", wdeg=" + weightedDegree + ")");
		if (involvingConstraints != null) {
			System.out.print("  involved in");
			for (Constraint constraint : involvingConstraints)
				System.out.print(" " + constraint);
			System.out.println();
		}
		domain.displayExhaustively();
	}
}
