package norvetix.heuristics.variables.statc;

import norvetix.heuristics.variables.VariableOrderingHeuristic;
import norvetix.problem.Variable;

import java.util.Arrays;
import java.util.Comparator;

/**
 * This class must be the super class of every static variable ordering heuristic. The order of the
 * variables (decreasing evaluations, ties broken by ids) is computed once, when it is first needed.
 */
public abstract class StaticVariableOrderingHeuristic extends VariableOrderingHeuristic {

	/** The static order of the variables. */
	protected Variable[] order;

	/** Computes the static order if not done yet. */
	private void computeOrderIfNeeded() {
		if (order != null)
			return;
		// Sorting a clone leaves the solver's own array in its order.
		Variable[] variables = solver.getVariables().clone();
		final double[] evaluations = new double[variables.length];
		for (Variable variable : variables)
			evaluations[variable.getId()] = evaluate(variable);
		// Arrays.sort on objects is stable: equal evaluations keep the order of the solver's
		// array.
		Arrays.sort(variables, new Comparator<Variable>() {
			public int compare(Variable x, Variable y) {
				// y before x gives decreasing evaluations.
				return Double.compare(evaluations[y.getId()], evaluations[x.getId()]);
			}
		});
		order = variables;
	}

	@Override
	public void initializeBeforeRun() {
		// Computed once; later runs reuse the same order and never call evaluate again.
		computeOrderIfNeeded();
	}

	@Override
	public Variable getNextVariable() {
		computeOrderIfNeeded();
		return super.getNextVariable();
	}

	/** Returns the first future variable of the static order. */
	@Override
	protected Variable getNextUnpriorityVariable() {
		for (Variable variable : order)
			if (variable.isFuture())
				return variable;
		// Only when every variable is assigned.
		return null;
	}
}
