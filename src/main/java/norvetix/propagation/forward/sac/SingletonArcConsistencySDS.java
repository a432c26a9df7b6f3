package norvetix.propagation.forward.sac;

import norvetix.constants.NorvetixConstants;
import norvetix.problem.Variable;
import norvetix.propagation.forward.sac.inferenceManagers.InferenceManager;
import norvetix.propagation.forward.sac.inferenceManagers.InferenceManagerBound2;
import norvetix.propagation.propagationSets.Queue;
import norvetix.solvers.Solver;
import norvetix.tools.elements.Elements;

/**
 * Bound singleton arc consistency with storage of the inferences (InferenceManagerBound2), driven by a queue of the
 * values to be tested: initially the bounds of all future variables; after the removal of a value, the bounds again;
 * with the setting spac, the values whose stored inferences have been tightened by a test (they are added by the
 * inference manager).
 */
public class SingletonArcConsistencySDS extends SingletonArcConsistencyWithDS {

	/** The queue of the values to be tested. */
	private Queue queue;

	public Queue getQueue() {
		return queue;
	}

	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		queue = new Queue();
		queue.attachTo(this);
	}

	@Override
	protected InferenceManager buildInferenceManager() {
		return new InferenceManagerBound2(this);
	}

	@Override
	protected void updateInferences(Variable x, int a) {
		((InferenceManagerBound2) inferenceManager).updateInferences(x, a, currentMinMaxNo);
	}

	@Override
	protected boolean makeBoundSAC() {
		// Filled with the bounds of the future variables, following the class description.
		queue.fill(true);
		while (queue.size() > 0) {
			Variable x = queue.getVariable(0);
			int a = queue.getIndex(0);
			queue.remove(0);
			// Entries can be stale: the variable may have been assigned, or the value removed,
			// since it was queued.
			if (x.isAssigned() || !x.getDomain().hasIndex(a))
				continue;
			Elements elements = x.getDomain().getElements();
			// Only bounds are tested; a value that is no longer a bound is skipped.
			if (a != elements.getFirstPresent() && a != elements.getLastPresent())
				continue;
			// In a single-value domain the first and last values coincide, and MIN is chosen.
			NorvetixConstants.MinMaxNo bound = a == elements.getFirstPresent() ? NorvetixConstants.MinMaxNo.MIN : NorvetixConstants.MinMaxNo.MAX;
			if (singletonTest(x, a, bound))
				continue;
			// A false result means the removal emptied the domain.
			if (!removeSingletonArcInconsistentValue(x, a))
				return false;
			// The removal changed the bounds, so the queue is filled again.
			queue.fill(true);
		}
		return true;
	}
}
