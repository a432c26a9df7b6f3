package norvetix.propagation.propagationSets;

import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;

/**
 * A propagation set of variables which keeps its content from one use to another (SDC3 associates one with each
 * value). Besides the variables added explicitly, a variable belongs to the set when its domain has become smaller
 * than the size recorded by the last call to updateCounters, so that reductions made directly on domains, without
 * notifying the set, are also propagated.
 */
public class NewPropagationSet extends PropagationSet {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The ids of the variables added explicitly, stored in a circular array. */
	private int[] queue;

	/** The position in queue of the first variable added explicitly. */
	private int head;

	/** The number of variables added explicitly. */
	private int nbAdded;

	/** added[id] indicates if the variable with this id has been added explicitly. */
	private boolean[] added;

	/** counters[id] is the domain size of the variable with this id when counters were last updated. */
	private int[] counters;

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	@Override
	public void attachTo(PropagationTechnique propagationTechnique) {
		super.attachTo(propagationTechnique);
		queue = new int[variables.length];
		added = new boolean[variables.length];
		counters = new int[variables.length];
		updateCounters();
	}

	/**
	 * Records the current domain sizes: from now on, a variable whose domain becomes smaller belongs to the set.
	 */
	public void updateCounters() {
		for (int i = 0; i < variables.length; i++)
			counters[i] = variables[i].getCurrentDomainSize();
	}

	/**
	 * @return true if the domain of the variable with the given id is smaller than its recorded size
	 */
	private boolean isReduced(int id) {
		return variables[id].getCurrentDomainSize() < counters[id];
	}

	/**
	 * Adds explicitly the given variable (if not already added).
	 */
	public void add(Variable variable) {
		int id = variable.getId();
		if (added[id])
			return;
		added[id] = true;
		queue[(head + nbAdded) % queue.length] = id;
		nbAdded++;
	}

	/**
	 * @return true if the given variable has been added explicitly
	 */
	public boolean isPresent(Variable variable) {
		return added[variable.getId()];
	}

	@Override
	public void clear() {
		while (nbAdded > 0) {
			added[queue[head]] = false;
			head = (head + 1) % queue.length;
			nbAdded--;
		}
		head = 0;
		updateCounters();
	}

	/**
	 * Only the variables added explicitly are controlled: the domains reduced since the counters were recorded (e.g.
	 * by another technique) are taken into account when the set is next drained.
	 */
	@Override
	public boolean controlClear() {
		return nbAdded == 0;
	}

	@Override
	public void fill() {
		for (Variable variable : variables)
			add(variable);
	}

	@Override
	public void initAfterModificationOf(Variable variable) {
		add(variable);
	}

	@Override
	public boolean pickElementAndCheckConsistency() {
		int id = -1;
		if (nbAdded > 0) {
			id = queue[head];
			head = (head + 1) % queue.length;
			nbAdded--;
			added[id] = false;
		} else {
			for (int i = 0; id == -1 && i < variables.length; i++)
				if (isReduced(i))
					id = i;
		}
		// the current reduction of the picked variable is now taken into account
		counters[id] = variables[id].getCurrentDomainSize();
		return checkConsistencyAround(variables[id]);
	}

	@Override
	public int size() {
		int cnt = nbAdded;
		for (int i = 0; i < variables.length; i++)
			if (!added[i] && isReduced(i))
				cnt++;
		return cnt;
	}
}
