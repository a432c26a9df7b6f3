package norvetix.heuristics.values.statc;

import norvetix.heuristics.values.ValueOrderingHeuristic;
import norvetix.problem.Variable;

/**
 * The value with the smallest present index is selected.
 */
public class RawLexico extends ValueOrderingHeuristic {

	@Override
	public int getBestIndexFor(Variable variable) {
		// The choice depends on the current domain only, never on the solver.
		return variable.getDomain().getFirstValidIndex();
	}
}
