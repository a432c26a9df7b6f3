package norvetix.propagation.forward.sac;

import norvetix.problem.Variable;
import norvetix.solvers.Solver;

/**
 * A branch built by a singleton arc consistency technique: the sequence of assignments (variable,index) made one after
 * the other (each followed by arc consistency) from the current node, each variable appearing at most once.
 */
public class Branch {

	/** The variables of the branch, in the order of their assignments. */
	private Variable[] variables;

	/** The indexes assigned to the variables of the branch. */
	private int[] indexes;

	/** positions[id] is the position in the branch of the variable with this id, -1 if it does not belong to it. */
	private int[] positions;

	/** The number of assignments of the branch. */
	private int currentSize;

	public Branch(Solver solver) {
		int nbVariables = solver.getNbVariables();
		// The arrays are sized to the number of variables, since each variable appears at most
		// once in the branch.
		variables = new Variable[nbVariables];
		indexes = new int[nbVariables];
		positions = new int[nbVariables];
		// -1 marks a variable absent from the branch; clear must restore it.
		java.util.Arrays.fill(positions, -1);
	}

	public int getCurrentSize() {
		return currentSize;
	}

	public Variable getVariable(int position) {
		return variables[position];
	}

	/**
	 * @return <code>true</code> if the given variable is assigned in the branch
	 */
	public boolean has(Variable variable) {
		return positions[variable.getId()] != -1;
	}

	/**
	 * Extends the branch with the assignment of the given index to the given variable.
	 */
	public void add(Variable variable, int index) {
		// A variable may be added only once, otherwise positions would lose its earlier slot.
		assert !has(variable);
		positions[variable.getId()] = currentSize;
		variables[currentSize] = variable;
		indexes[currentSize++] = index;
	}

	/**
	 * Empties the branch.
	 */
	public void clear() {
		// Only the entries of the branch variables are reset, which costs the branch size and not
		// the number of variables. Stale slots beyond currentSize are never read.
		for (int i = 0; i < currentSize; i++)
			positions[variables[i].getId()] = -1;
		currentSize = 0;
	}
}
