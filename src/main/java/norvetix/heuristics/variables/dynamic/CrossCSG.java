package norvetix.heuristics.variables.dynamic;

import norvetix.heuristics.variables.statc.StaticVariableOrderingHeuristic;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.SystematicSolver;

/**
 * This heuristic was defined for the Cross Crypto Puzzle : a variable is valued according to its distance with the start of the cross,
 * i.e. the cell in the first row and the first column
 */
public class CrossCSG extends StaticVariableOrderingHeuristic {
	/**
	 * The number of rows in the cross
	 */
	private int nbRows;
	/**
	 * The number of columns in the cross
	 */
	private int nbColumns;

	@Override
	public void attachTo(SystematicSolver solver) {
		// Row and column counts come from the min and max constraint arity, as in CrossCID.
		super.attachTo(solver);
		this.nbRows = solver.getProblem().getMinConstraintArity();
		this.nbColumns = solver.getProblem().getMaxConstraintArity();
	}

	@Override
	protected Variable getNextUnpriorityVariable() {
		Variable variable;
		// The first future variable in the precomputed static order is returned, or null if there
		// is none.
		for (int i = 0; i < this.order.length; i++) {
			variable = this.order[i];
			if (variable.isFuture())
				return variable;
		}
		return null;
	}

	@Override
	protected double evaluate(Variable variable) {
		// Both distances are negative or zero, but squaring removes the sign. Example with 4
		// columns, id 5: both distances are -1, so the value is sqrt(2).
		int rowDistance = 1 - ((variable.getId() / this.nbColumns) + 1);
		int columnDistance = 1 - ((variable.getId() % this.nbColumns) + 1);
		return Math.sqrt((rowDistance * rowDistance) + (columnDistance * columnDistance));
	}
}
