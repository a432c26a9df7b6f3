package norvetix.heuristics.values;

import norvetix.problem.Variable;

/**
 * The value selected is the one given by the variable heuristic RWDegOnDom (the value with the best
 * ratio of violations), when it is present; otherwise, the value with the smallest present index is
 * selected.
 */
public class RWDeg extends ValueOrderingHeuristic {

	/** The index of the best value found by the last scan of the variable heuristic, or -1. */
	private static int bestIndex = -1;

	public static void setBestIndex(int index) {
		bestIndex = index;
	}

	@Override
	public int getBestIndexFor(Variable variable) {
		// The index is shared by all instances and may come from another variable, so its range
		// and presence are checked first.
		if (bestIndex >= 0 && bestIndex < variable.getDomain().getMaximumSize() && variable.getDomain().hasIndex(bestIndex))
			return bestIndex;
		return variable.getDomain().getFirstValidIndex();
	}
}
