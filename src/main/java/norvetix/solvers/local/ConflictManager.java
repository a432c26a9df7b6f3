package norvetix.solvers.local;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.SoftExtensionConstraint;
import norvetix.problem.Variable;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.util.Arrays;

import problems.wcsp.Problem0;

/**
 * Set of currently falsified constraints with constant-time add, remove and membership test.
 * constraints[0..size) holds the members in no particular order. positionOfElements, indexed by
 * constraint id, gives each member's slot, or -1 when absent. The cached evaluations are only as
 * fresh as the last updateEvaluations call.
 */
public class ConflictManager {

	private LocalSearchSolver localSolver;

	private Constraint[] constraints;

	private int size;

	/**
	 * The current evaluation function
	 */
	private int currentEvaluation;

	public int getCurrentEvaluation() {
		return currentEvaluation;
	}

	public int getCurrentEvaluationOf(Variable variable) {
		return currentVariableEvaluations[variable.getId()];
	}

	private int[] currentVariableEvaluations;

	/**
	 * This method allows us to know the size of the set. It returns the number of constraints in conflict.
	 * 
	 * @return the number of constraints which are falsified
	 */
	public int size() {
		return size;
	}

	/**
	 * Returns the cost of the current assignment as MaxCSPPropagationTechnique counts it: the sum of the weights of the
	 * falsified constraints (the cost of its tuple for a soft constraint), plus the zero-ary cost of a wcsp instance. With
	 * unit weights, it is the number of falsified constraints.
	 */
	public int getCurrentCost() {
		long cost = localSolver.getProblem() instanceof Problem0 ? ((Problem0) localSolver.getProblem()).getLowerBound() : 0;
		for (int i = 0; i < size; i++)
			cost += constraints[i] instanceof SoftExtensionConstraint ? ((SoftExtensionConstraint) constraints[i]).getCurrentCost() : constraints[i].getWeight();
		return (int) cost;
	}

	private int[] positionOfElements;

	private boolean weighting;
	
	/**
	 * Clears the set i.e. that all the elements are removed from the set, and resets the variable evaluations.
	 */
	public void clear() {
		// -1 marks every constraint id as absent. Old entries in constraints stay, but only slots
		// below size are ever read.
		Arrays.fill(positionOfElements, -1);
		Arrays.fill(currentVariableEvaluations, 0);
		size = 0;
	}

	/**
	 * Creates a new conflict manager for the specified local solver
	 * 
	 * @param localSolver
	 *            a solver which is able to deal with local search. Typically, an instance of LocalSearchSolver.
	 */
	public ConflictManager(LocalSearchSolver localSolver) {
		this.localSolver = localSolver;
		int capacity = localSolver.getProblem().getNbConstraints();
		positionOfElements = new int[capacity];
		constraints = new Constraint[capacity];
		currentVariableEvaluations = new int[localSolver.getProblem().getNbVariables()];
		clear();

		weighting = ConfigurationManager.getBoolean(localSolver.getLevelInResolution(),"search/assignmentHeuristic", "weighting");
	}

	/**
	 * Adds to this set, if not already present, the specified element. This method is of constant time
	 * complexity.
	 * 
	 * @param constraint
	 *            the element whose presence in this set is to be ensured.
	 */
	public void add(final Constraint constraint) {

		// Adding a member twice is a no-op, so callers can add without checking first.
		if (positionOfElements[constraint.getId()] != -1) return;
		positionOfElements[constraint.getId()] = size;
		constraints[size] = constraint;
		size++;
	}

	/**
	 * Removes from this set, if present, the specified element.
	 * 
	 * @param constraint
	 *            the element whose presence in this set is to be removed.
	 */
	public void remove(final Constraint constraint) {
		int position = positionOfElements[constraint.getId()];
		if (position == -1) return;
		// The last member is moved into the freed slot to keep the array dense, so member order
		// changes on removal.
		if (position != size - 1) {
			Constraint lastConstraint = constraints[size - 1];
			constraints[position] = lastConstraint;
			positionOfElements[lastConstraint.getId()] = position;
		}
		positionOfElements[constraint.getId()] = -1;
		size--;
	}

	/**
	 * Checks all the constraints involving the specified variable, adding the violated ones to the set and
	 * removing the satisfied ones, then updates the evaluations.
	 * 
	 * @param variable
	 *            the variable which has just been assigned.
	 */
	public void updateFromNewAssignmentOf(final Variable variable) {
		for (Constraint constraint : variable.getInvolvingConstraints()) {
			if (!constraint.checkCurrent())
				add(constraint);
			else
				remove(constraint);
		}
		// Only constraints involving this variable can change status, so only they are rechecked
		// before the full recomputation.
		updateEvaluations();
	}

	/**
	 * Recomputes all evaluations from the current members. Example without weighting: falsified
	 * constraints of weighted degree 1 and 2, both involving x, give currentEvaluation 3 and an
	 * evaluation of 3 for x. With weighting, every call first increments the weights of all
	 * falsified constraints, so two calls on the same state give different results.
	 */
	public void updateEvaluations() {
		currentEvaluation = 0;
		Arrays.fill(currentVariableEvaluations, 0);
		for (int i = 0; i < size; i++) {
			if (weighting) constraints[i].incrementWeightedDegree();
			currentEvaluation += constraints[i].getWeightedDegree();
			for (Variable variable : constraints[i].getInvolvedVariables())
				currentVariableEvaluations[variable.getId()] += constraints[i].getWeightedDegree();
		}
	}

	public int computeEvaluationOf(Variable variable) {
		int evaluation = 0;
		for (Constraint constraint : variable.getInvolvingConstraints())
			if (!constraint.checkCurrent())
				evaluation += constraint.getWeightedDegree();
		return evaluation;
	}

	/**
	 * Evaluates a candidate value by assigning it temporarily, then restoring the previous index.
	 */
	public int computeEvaluationOf(Variable variable, int index) {
		int currentIndex = variable.getDomain().getUniqueIndex();
		variable.getDomain().setUniqueIndex(index);
		int evaluation = computeEvaluationOf(variable);
		variable.getDomain().setUniqueIndex(currentIndex);
		return evaluation;
	}

	public int computeEvolutionOf(Variable variable, int index) {
		// A negative result means the move lowers the weighted conflicts around the variable. The
		// subtracted value comes from the last updateEvaluations.
		return computeEvaluationOf(variable, index) - getCurrentEvaluationOf(variable);
	}

	/**
	 * Stops summing once the result exceeds limit, so the value is exact only when it is at most
	 * limit. Example: current 5, limit 0, falsified weights 3 then 4 give -5+3=-2, then 2 > 0
	 * stops the loop and 2 is returned.
	 */
	public int computeEvolutionOfUpto(Variable variable, int index, int limit) {
		int currentIndex = variable.getDomain().getUniqueIndex();
		variable.getDomain().setUniqueIndex(index);
		int evaluation = -getCurrentEvaluationOf(variable);
		for (Constraint constraint : variable.getInvolvingConstraints()) {
			if (!constraint.checkCurrent())
				evaluation += constraint.getWeightedDegree();
			if (evaluation > limit)
				break;
		}
		variable.getDomain().setUniqueIndex(currentIndex);
		return evaluation;
	}

}
