package norvetix.constraints;

import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

/**
 * The tuple manager of a constraint: it holds a reusable local tuple, the current tuple (the one read by
 * Constraint.checkCurrentTupleOfAssistant) and iterates, in lexicographic order, the valid tuples of the constraint, i.e.
 * the tuples of indexes present in the current domains. Some positions can be fixed to a given index (this index need not
 * be present). Positions holding the same variable always hold the same index: only the first of them is iterated.
 */
public class TupleManager {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/**
	 * The domains of the involved variables (one per position).
	 */
	private Domain[] domains;

	/**
	 * firstPositions[i] is the first position holding the same variable as position i.
	 */
	private int[] firstPositions;

	/**
	 * Indicates if the scope contains (at least) one variable twice.
	 */
	private boolean repeatedVariables;

	/**
	 * A tuple that can be used by anyone (reused, never reallocated).
	 */
	private int[] localTuple;

	/**
	 * The tuple considered as the current one.
	 */
	private int[] currentTuple;

	/**
	 * The tuple currently iterated.
	 */
	private int[] tuple;

	/**
	 * The positions iterated (first positions of variables that are not fixed), in increasing order.
	 */
	private int[] freePositions;

	private int nbFreePositions;

	/**
	 * fixed[i] is true if the variable at position i is fixed for the current iteration.
	 */
	private boolean[] fixed;

	// ************************************************************************
	// ***** Constructor and accessors
	// ************************************************************************

	public TupleManager(Variable[] involvedVariables) {
		int arity = involvedVariables.length;
		domains = new Domain[arity];
		firstPositions = new int[arity];
		for (int i = 0; i < arity; i++) {
			domains[i] = involvedVariables[i].getDomain();
			firstPositions[i] = i;
			// With scope (x, y, x), firstPositions is (0, 1, 0).
			for (int j = 0; j < i; j++)
				if (involvedVariables[j] == involvedVariables[i]) {
					firstPositions[i] = j;
					repeatedVariables = true;
					break;
				}
		}
		localTuple = new int[arity];
		// Until setCurrentTuple is called, the current tuple is the local tuple itself, so writing
		// into one changes the other.
		currentTuple = localTuple;
		freePositions = new int[arity];
		fixed = new boolean[arity];
	}

	/**
	 * @return a tuple (of size the arity of the constraint) that can be freely used; the same array is always returned
	 */
	public int[] getLocalTuple() {
		return localTuple;
	}

	public void setCurrentTuple(int[] currentTuple) {
		this.currentTuple = currentTuple;
	}

	public int[] getCurrentTuple() {
		return currentTuple;
	}

	/**
	 * @return the first position holding the same variable as the specified position
	 */
	public int getFirstPositionOf(int position) {
		return firstPositions[position];
	}

	public boolean hasRepeatedVariables() {
		return repeatedVariables;
	}

	/**
	 * @return true if, in the given tuple, positions holding the same variable hold the same index
	 */
	public boolean isCoherent(int[] tuple) {
		if (repeatedVariables)
			for (int i = 0; i < tuple.length; i++)
				if (tuple[i] != tuple[firstPositions[i]])
					return false;
		return true;
	}

	// ************************************************************************
	// ***** Iteration
	// ************************************************************************

	/**
	 * Prepares an iteration over the specified tuple. The variable at position1 (if not -1) is fixed to index1 and the variable at
	 * position2 (if not -1) is fixed to index2; the corresponding positions of the tuple are set.
	 * 
	 * @return false if the two fixed positions hold the same variable with different indexes (then there is no tuple to iterate)
	 */
	public boolean initIteration(int[] tuple, int position1, int index1, int position2, int index2) {
		this.tuple = tuple;
		java.util.Arrays.fill(fixed, false);
		if (position1 != -1)
			fixed[firstPositions[position1]] = true;
		if (position2 != -1) {
			// The same variable cannot be fixed to two different indexes.
			if (position1 != -1 && firstPositions[position1] == firstPositions[position2] && index1 != index2)
				return false;
			fixed[firstPositions[position2]] = true;
		}
		nbFreePositions = 0;
		for (int i = 0; i < tuple.length; i++) {
			if (fixed[firstPositions[i]]) {
				// Every position of a fixed variable receives its index. If both fixed positions
				// share a variable, index1 equals index2 by the check above.
				tuple[i] = (position1 != -1 && firstPositions[i] == firstPositions[position1]) ? index1 : index2;
			} else if (firstPositions[i] == i)
				freePositions[nbFreePositions++] = i;
		}
		return true;
	}

	/**
	 * Copies the index of each first position to the other positions holding the same variable.
	 */
	private void copyRepeatedPositions() {
		if (repeatedVariables)
			for (int i = 0; i < tuple.length; i++)
				tuple[i] = tuple[firstPositions[i]];
	}

	/**
	 * Sets to the first present index every free position after the k-th free one.
	 */
	private boolean setFirstIndexesFrom(int k) {
		for (int j = k; j < nbFreePositions; j++) {
			int position = freePositions[j];
			tuple[position] = domains[position].getFirstValidIndex();
			// -1 means an empty domain, so no tuple can be completed.
			if (tuple[position] == -1)
				return false;
		}
		// Repeats are copied after all free positions are set, keeping the tuple coherent.
		copyRepeatedPositions();
		return true;
	}

	/**
	 * Sets the tuple (given to initIteration) to the first valid tuple (in lexicographic order).
	 * 
	 * @return false if there is no valid tuple
	 */
	public boolean setFirstTuple() {
		return setFirstIndexesFrom(0);
	}

	/**
	 * Sets the tuple (given to initIteration) to the smallest valid tuple that is strictly greater (in lexicographic order) than it.
	 * The tuple may hold absent indexes: then the smallest valid tuple greater than it is computed.
	 * 
	 * @return false if there is no such tuple
	 */
	public boolean setNextTuple() {
		// With every position fixed, the only tuple is the one set by setFirstTuple, and it has no
		// successor.
		if (nbFreePositions == 0)
			return false;
		// the first free position whose index is not present (if any) is where the tuple must be advanced
		int k = 0;
		while (k < nbFreePositions && tuple[freePositions[k]] >= 0 && domains[freePositions[k]].hasIndex(tuple[freePositions[k]]))
			k++;
		// If every free index is present, the tuple is valid and is advanced at its last free
		// position.
		if (k == nbFreePositions)
			k = nbFreePositions - 1;
		for (; k >= 0; k--) {
			int position = freePositions[k];
			// A negative index (never set) restarts at the first valid index.
			int index = tuple[position] < 0 ? domains[position].getFirstValidIndex() : domains[position].getNextValidIndexAfter(tuple[position]);
			if (index != -1) {
				tuple[position] = index;
				// the domains of the free positions after k are not empty since the tuple was valid there, or they are checked
				return setFirstIndexesFrom(k + 1);
			}
		}
		return false;
	}
}
