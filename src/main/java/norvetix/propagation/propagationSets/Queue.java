package norvetix.propagation.propagationSets;

import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.tools.elements.Elements;

/**
 * A queue of values, that is pairs (variable,index), each one present at most once, kept in the order of their
 * insertion (first in, first out). Each possible pair has a fixed absolute position (the positions of the indexes of
 * a variable follow each other), while relative positions give the rank of a pair in the queue.
 */
public class Queue {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/** The variables of the problem, indexed by their ids. */
	private Variable[] variables;

	/** offsets[id] is the absolute position of the pair (variable with this id, index 0). */
	private int[] offsets;

	/** For each absolute position, the id of the variable of the pair. */
	private int[] variableIds;

	/** For each absolute position, the next (resp. previous) absolute position in the queue, -1 if none. */
	private int[] nexts, prevs;

	/** For each absolute position, true if the pair is in the queue. */
	private boolean[] present;

	/** The first and last absolute positions of the queue (-1 if the queue is empty). */
	private int first = -1, last = -1;

	/** The number of pairs in the queue. */
	private int size;

	/** The absolute position of the pair to be taken first for the next assignment, -1 if none. */
	private int priorityAbsolutePosition = -1;

	// ************************************************************************
	// ***** Methods
	// ************************************************************************

	/**
	 * Builds the structures for the variables of the solver of the given technique (its solver must be set).
	 */
	public void attachTo(PropagationTechnique propagationTechnique) {
		variables = propagationTechnique.getSolver().getVariables();
		offsets = new int[variables.length];
		int nbPairs = 0;
		for (int i = 0; i < variables.length; i++) {
			offsets[i] = nbPairs;
			nbPairs += variables[i].getDomain().getMaximumSize();
		}
		variableIds = new int[nbPairs];
		for (int i = 0; i < variables.length; i++)
			for (int j = 0; j < variables[i].getDomain().getMaximumSize(); j++)
				variableIds[offsets[i] + j] = i;
		nexts = new int[nbPairs];
		prevs = new int[nbPairs];
		present = new boolean[nbPairs];
	}

	private int getAbsolutePositionOf(Variable variable, int index) {
		return offsets[variable.getId()] + index;
	}

	/**
	 * @return the absolute position of the pair at the given relative position (rank) in the queue
	 */
	private int getAbsolutePositionAt(int relativePosition) {
		int position = first;
		for (int i = 0; i < relativePosition; i++)
			position = nexts[position];
		return position;
	}

	public int size() {
		return size;
	}

	/**
	 * Adds the given pair at the end of the queue (if not already present).
	 */
	public void add(Variable variable, int index) {
		int position = getAbsolutePositionOf(variable, index);
		if (present[position])
			return;
		present[position] = true;
		prevs[position] = last;
		nexts[position] = -1;
		if (last == -1)
			first = position;
		else
			nexts[last] = position;
		last = position;
		size++;
	}

	public void removeAbsolute(int absolutePosition) {
		if (!present[absolutePosition])
			return;
		present[absolutePosition] = false;
		int prev = prevs[absolutePosition], next = nexts[absolutePosition];
		if (prev == -1)
			first = next;
		else
			nexts[prev] = next;
		if (next == -1)
			last = prev;
		else
			prevs[next] = prev;
		size--;
		if (priorityAbsolutePosition == absolutePosition)
			priorityAbsolutePosition = -1;
	}

	public void remove(Variable variable, int index) {
		removeAbsolute(getAbsolutePositionOf(variable, index));
	}

	/**
	 * Removes the pair at the given relative position.
	 */
	public void remove(int relativePosition) {
		removeAbsolute(getAbsolutePositionAt(relativePosition));
	}

	public void clear() {
		while (first != -1)
			removeAbsolute(first);
		priorityAbsolutePosition = -1;
	}

	/**
	 * Empties the queue and then puts into it every value of every future variable (only the smallest and the greatest
	 * ones if onlyBounds is true).
	 */
	public void fill(boolean onlyBounds) {
		clear();
		for (Variable variable : variables) {
			if (variable.isAssigned())
				continue;
			Elements elements = variable.getDomain().getElements();
			if (onlyBounds) {
				if (elements.getNbPresentElements() == 0)
					continue;
				add(variable, elements.getFirstPresent());
				add(variable, elements.getLastPresent());
			} else
				for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index))
					add(variable, index);
		}
	}

	public boolean isPresent(Variable variable, int index) {
		return present[getAbsolutePositionOf(variable, index)];
	}

	public Variable getVariable(int relativePosition) {
		return getVariableAtAbsolutePosition(getAbsolutePositionAt(relativePosition));
	}

	public int getIndex(int relativePosition) {
		return getIndexAtAbsolutePosition(getAbsolutePositionAt(relativePosition));
	}

	public Variable getVariableAtAbsolutePosition(int absolutePosition) {
		return variables[variableIds[absolutePosition]];
	}

	public int getIndexAtAbsolutePosition(int absolutePosition) {
		return absolutePosition - offsets[variableIds[absolutePosition]];
	}

	/**
	 * The given pair (which must be in the queue) will be the next one returned by
	 * getAbsolutePositionInQueueOfNextAssignment (if it can then be assigned).
	 */
	public void setPriorityAbsolutePosition(Variable variable, int index) {
		priorityAbsolutePosition = getAbsolutePositionOf(variable, index);
	}

	/**
	 * @return true if the pair at the given absolute position can be assigned now: its variable is future and the index
	 *         is still in its domain
	 */
	private boolean isAssignable(int absolutePosition) {
		Variable variable = getVariableAtAbsolutePosition(absolutePosition);
		return !variable.isAssigned() && variable.getDomain().hasIndex(getIndexAtAbsolutePosition(absolutePosition));
	}

	/**
	 * @return the absolute position of the next pair to be assigned: the priority pair if any and assignable, otherwise
	 *         the first assignable pair of the queue, -1 if there is none
	 */
	public int getAbsolutePositionInQueueOfNextAssignment() {
		int priority = priorityAbsolutePosition;
		priorityAbsolutePosition = -1;
		if (priority != -1 && present[priority] && isAssignable(priority))
			return priority;
		for (int position = first; position != -1; position = nexts[position])
			if (isAssignable(position))
				return position;
		return -1;
	}
}
