package norvetix.propagation.propagationSets;

import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;

/**
 * A propagation set for arc-based filtering (AC3 oriented variables): it holds the variables whose domain has been
 * reduced, each one at most once, in the order they have been recorded (first in, first out). Picking a variable
 * revises, for each constraint involving it, the other future variables of the constraint.
 */
public class PropagationSetOfArcs extends PropagationSet {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The ids of the variables in the set, stored in a circular array. */
	private int[] queue;

	/** The position in queue of the first variable of the set. */
	private int head;

	/** The number of variables in the set. */
	private int size;

	/** present[id] indicates if the variable with this id is in the set. */
	private boolean[] present;

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	@Override
	public void attachTo(PropagationTechnique propagationTechnique) {
		super.attachTo(propagationTechnique);
		queue = new int[variables.length];
		present = new boolean[variables.length];
	}

	@Override
	public void clear() {
		while (size > 0) {
			present[queue[head]] = false;
			head = (head + 1) % queue.length;
			size--;
		}
		head = 0;
	}

	@Override
	public boolean controlClear() {
		if (size != 0)
			return false;
		for (int i = 0; i < present.length; i++)
			if (present[i])
				return false;
		return true;
	}

	@Override
	public void fill() {
		for (Variable variable : variables)
			initAfterModificationOf(variable);
	}

	@Override
	public void initAfterModificationOf(Variable variable) {
		int id = variable.getId();
		if (present[id])
			return;
		present[id] = true;
		queue[(head + size) % queue.length] = id;
		size++;
	}

	@Override
	public boolean pickElementAndCheckConsistency() {
		int id = queue[head];
		head = (head + 1) % queue.length;
		size--;
		present[id] = false;
		return checkConsistencyAround(variables[id]);
	}

	@Override
	public int size() {
		return size;
	}
}
