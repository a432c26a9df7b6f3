package norvetix.heuristics.variables.dynamic;

import norvetix.heuristics.variables.statc.StaticVariableOrderingHeuristic;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * This heuristic was defined for the Cross Crypto Puzzle : a variable is valued according to its distance with the end of the cross,
 * i.e. the cell in the last row and the last column
 */
public class CrossCID extends StaticVariableOrderingHeuristic {
	/**
	 * The number of rows in the cross
	 */
	private int nbRows;
	/**
	 * The number of columns in the cross
	 */
	private int nbColumns;
	/**
	 * The mode for last conflict
	 */
	private int lastMode;
	
	@Override
	public void attachTo(SystematicSolver solver) {
		// Row and column counts are read from the smallest and largest constraint arity, so the
		// cross is assumed to be nbRows by nbColumns.
		super.attachTo(solver);
		this.nbRows = solver.getProblem().getMinConstraintArity();
		this.nbColumns = solver.getProblem().getMaxConstraintArity();
		// A positive "last" setting lets the last-conflict variable take precedence over the
		// static order.
		this.lastMode = ConfigurationManager.getInt(solver.getLevelInResolution(), "search/variableHeuristic", "last");
	}
	
	@Override
	protected Variable getNextUnpriorityVariable() {
		assert solver.getVariableManager().getNbFutureVariables() > 0;
		Variable variable;
		if (this.lastMode > 0) {
			// A null result means there is no pending last-conflict variable, so the static order
			// is used.
			variable = solver.getLastConflictReasoner().getLastConflictPriorityVariable();
			if (variable != null)
				return variable;
		}
		// The order is fixed once, so the first future variable in it is the choice; the result is
		// null only if no variable is future.
		for (int i = 0; i < this.order.length; i++) {
			variable = this.order[i];
			if (variable.isFuture())
				return variable;
		}
		return null;
	}
	
	@Override
	protected double evaluate(Variable variable) {
		// Ids are read row-major with nbColumns per row. Example with 3 rows and 4 columns, id 5:
		// row 1 and column 1 give distances 1 and 2, so the value is sqrt(5), about 2.24.
		int rowDistance = this.nbRows - ((variable.getId() / this.nbColumns) + 1);
		int columnDistance = this.nbColumns - ((variable.getId() % this.nbColumns) + 1);
		return Math.sqrt((rowDistance * rowDistance) + (columnDistance * columnDistance));
	}
}
