package norvetix.propagation.forward.sac.zov;

import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

public class SetOfValues {
	
	protected PropagationTechnique propagationTechnique;

	/***********************************************************************
	 * Subclasses
	 ************************************************************************/

	/**
	 * To keep all the values for a variable. A queue is used for each variable (to have an iterator).
	 */
	class ValueSet {
		
		/**
		 * The variable concerned by the queue.
		 */
		Variable variable;
		
		/**
		 * Maps a value index to its slot in the circular array indexes, or -1 when the value is
		 * absent; this gives constant-time membership tests and removal.
		 */
		int[] positionOfElements;
		
		int[] indexes;
		
		int size;
		
		int head;
		
		int capacity;
		
		public ValueSet(Variable variable) {
			this.variable = variable;
			positionOfElements = new int[variable.getDomain().getMaximumSize()];
			indexes = new int[variable.getDomain().getMaximumSize()];
			capacity = indexes.length;
			clear();
		}

		public void clear() {
			// Resetting only the position map and size is enough, since slots in indexes are read
			// only through present positions; head keeps its old value.
			Arrays.fill(positionOfElements, -1);
			size = 0;
		}

		public void fill() {
			Elements elements = variable.getDomain().getElements();
			int index = elements.getFirstPresent();
			while (index != -1) {
				if (positionOfElements[index] == -1)
					add(index);
				index = elements.getNextPresent(index);
			}
		}

		
		public void add(int index) {
			if (positionOfElements[index] != -1)
				return;
			
			// Capacity equals the maximum domain size and duplicates return early, so the ring can
			// never overflow.
			int firstFreePosition = (head + size) % capacity; 
			positionOfElements[index] = firstFreePosition;
			indexes[firstFreePosition] = index;
			size++;
			// The outer total is kept in step with every per-variable size change.
			SetOfValues.this.size++;
		}
		
		public void remove(int index) {
			if (positionOfElements[index] == -1)
				return;
			
			int position = positionOfElements[index];
			
			// Removing the head only advances it; for example, with capacity 5, head 4 and size 3,
			// head becomes 0.
			if (position == head)
				head = (head + 1) % capacity;
			else {
				int lastPosition = (head + size - 1) % capacity;
				if (position != lastPosition) {
					// A middle element is overwritten by the last one, so the ring stays
					// contiguous from head; queue order is not preserved for that element.
					int lastIndex = getLastIndex();
					indexes[position] = lastIndex;
					positionOfElements[lastIndex] = position;
				} 
			}
			
			positionOfElements[index] = -1;
			size--;
			SetOfValues.this.size--;
		}

		public boolean isPresent(int index) {
			if (positionOfElements[index] != -1)
				return true;
			return false;
		}

		public int getFirstIndex() {
			assert size > 0;
			return indexes[head];
		}

		/**
		 * i is an offset from head, valid for 0 to size - 1.
		 */
		public int getIndex(int i) {
			return indexes[(head + i) % capacity];
		}

		public int getLastIndex() {
			assert size > 0;
			return indexes[(head + size - 1) % capacity];
		}

	}
	
	/************************************************************************
	 * Fields
	 ************************************************************************/

	/**
	 * The queue of values (stored by indexes) for each variable
	 */
	protected ValueSet[] sets;


	/************************************************************************
	 * Public methods
	 ************************************************************************/

	/**
	 * The size, that is, the number of values in the queues
	 */
	protected int size;
	
	public int size() {
		return size;
	}
	
	/**
	 * Builds the queue
	 */
	public SetOfValues(PropagationTechnique propagationTechnique) {
		this.propagationTechnique = propagationTechnique;
		Variable[] variables = propagationTechnique.getSolver().getProblem().getVariables();  
		sets = new ValueSet[variables.length];
		for (Variable variable : variables)
			sets[variable.getId()] = new ValueSet(variable);
		clear();
	}


	Variable variable;
	int index;
	
	public boolean setSelected(Variable variable, int index) {
		// A preferred value is kept only while it is still queued; otherwise the first queued
		// value of a future variable is taken.
		if (variable != null && isPresent(variable, index)) {
			this.variable = variable;
			this.index = index;
			return true;
		}
		return setSelected();
	}
	
	/**
	 * Sets the attributes named 'variable' and 'index' with a value of the set
	 * @return <b>true</b> if a value has been selected, <b>false</b> if set is empty
	 */
	public boolean setSelected() {
		int cpt = size;
		VariableManager variableManager = propagationTechnique.getSolver().getVariableManager();
		Variable x = variableManager.getFirstFutureVariable();
		while (x != null) {
			ValueSet set = sets[x.getId()];
			if (set.size != 0) {
				Elements elements = x.getDomain().getElements();
				// The shorter of the two sets is scanned: the domain when it has fewer present
				// values than queued ones, the queue otherwise.
				if (elements.getNbPresentElements() < set.size) {
					for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index))
						if (set.isPresent(index)) {
							this.variable = x;
							this.index = index;
							return true;
						}
				} else
					for (int i = 0; i < set.size; i++) {
						// Queued values no longer in the domain are skipped but stay queued.
						if (elements.isPresent(set.getIndex(i))) {
							this.variable = x;
							this.index = set.getIndex(i);
							return true;
						}
					}
			}
			x = variableManager.getNextFutureVariableAfter(x);
		}
		return false;
	}
	
	/**
	 * Clear the queue (set the size to 0)
	 */
	public void clear() {
		for (ValueSet set : sets)
			set.clear();
		size = 0;
	}

	/**
	 * Adds the values from the domains of all current future variables
	 */
	public void fill() {
		VariableManager variableManager = propagationTechnique.getSolver().getVariableManager();
		Variable x = variableManager.getFirstFutureVariable();
		while (x != null) {
			sets[x.getId()].fill();
			x = variableManager.getNextFutureVariableAfter(x);
		}
	}
	
	/**
	 * Adds the specified value
	 * @param x a variable (that must not be assigned)
	 * @param index the index of the value; nothing is done if it is already in the queue
	 */
	public void add(Variable x, int index) {
		assert !x.isAssigned() && x.getDomain().hasIndex(index);
		sets[x.getId()].add(index);
	}

	/**
	 * Removes the specified value
	 * @param x a variable
	 * @param index the index of the value; nothing is done if it is not in the queue
	 */
	public void remove(Variable x, int index) {
		sets[x.getId()].remove(index);
	}
	
	public boolean isPresent(Variable x, int index) {
		return sets[x.getId()].isPresent(index);
	}
	
	public boolean isPresent(Variable x) {
		if (sets[x.getId()].size > 0)
			return true;
		return false;
	}

	public int getFirstIndexOf(Variable x) {
		return sets[x.getId()].getFirstIndex();
	}

}
