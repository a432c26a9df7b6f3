package norvetix.constraints;

import java.util.ArrayList;
import java.util.List;

/**
 * The conflicts structure of a constraint: for each position and each index, the number of conflicts, i.e. the number of valid
 * tuples (over the domains when the structure is built or updated) holding this index at this position that the constraint
 * rejects. As current domains only shrink below these domains, an index whose number of conflicts is less than the number of
 * current valid tuples holding it has surely a support. The structure may be shared by several constraints (with the same
 * relation over the same kind of domains).
 */
public class ConflictsStructure {

	/**
	 * The constraints sharing this structure.
	 */
	private List<Constraint> associatedConstraints = new ArrayList<Constraint>();

	/**
	 * nbConflicts[i][j] is the number of conflicts of the index j at position i.
	 */
	private int[][] nbConflicts;

	/**
	 * Builds the conflicts structure of the specified constraint, counting conflicts over the current domains. The number of valid
	 * tuples of the constraint should be reasonable (see Problem.SIZE_LIMIT).
	 */
	public ConflictsStructure(Constraint constraint) {
		associatedConstraints.add(constraint);
		nbConflicts = new int[constraint.getArity()][];
		for (int i = 0; i < nbConflicts.length; i++)
			nbConflicts[i] = new int[constraint.getInvolvedVariable(i).getDomain().getMaximumSize()];
		count(constraint);
	}

	/**
	 * Builds a copy of the specified structure, associated with the specified constraint only.
	 */
	private ConflictsStructure(ConflictsStructure conflictsStructure, Constraint constraint) {
		associatedConstraints.add(constraint);
		nbConflicts = new int[conflictsStructure.nbConflicts.length][];
		for (int i = 0; i < nbConflicts.length; i++)
			nbConflicts[i] = conflictsStructure.nbConflicts[i].clone();
	}

	private void count(Constraint constraint) {
		// Counters are reset first so that update recounts from zero instead of adding to the
		// previous counts.
		for (int[] t : nbConflicts)
			java.util.Arrays.fill(t, 0);
		TupleManager tupleManager = constraint.getTupleManager();
		int[] tuple = new int[constraint.getArity()];
		// No position is fixed, so every valid tuple is iterated; if there is none, all counters
		// stay at zero.
		if (!tupleManager.initIteration(tuple, -1, -1, -1, -1) || !tupleManager.setFirstTuple())
			return;
		do {
			// A rejected tuple adds one conflict to the index at each position; with a repeated
			// variable, each of its positions is charged.
			if (!constraint.checkIndexes(tuple))
				for (int i = 0; i < tuple.length; i++)
					nbConflicts[i][tuple[i]]++;
		} while (tupleManager.setNextTuple());
	}

	public List<Constraint> getAssociatedConstraints() {
		return associatedConstraints;
	}

	public Constraint getFirstAssociatedConstraint() {
		return associatedConstraints.get(0);
	}

	/**
	 * @return true if the index at the specified position surely has a support, as it has less conflicts than the number of current
	 *         valid tuples holding it
	 */
	public boolean isSurelySupported(Constraint constraint, int position, int index) {
		// With 3 and 4 current values at the other positions, 12 valid tuples hold the index, so
		// fewer than 12 conflicts leaves at least one accepted tuple. Current domains only shrink,
		// so current conflicts never exceed the recorded ones.
		return nbConflicts[position][index] < constraint.getDomainManager().getDCurrentDomainSizeExcluding(position);
	}

	/**
	 * Detaches the specified constraint from this structure and returns a copy of it that is associated with this constraint only.
	 * If the constraint is the only one associated with this structure, the structure itself is returned.
	 */
	public ConflictsStructure cloneFor(Constraint constraint) {
		// An exclusive structure is returned as is, leaving the problem counters unchanged.
		if (associatedConstraints.size() == 1 && associatedConstraints.get(0) == constraint)
			return this;
		associatedConstraints.remove(constraint);
		// One structure moves from the shared count to the own count, matching the copy built
		// below.
		constraint.getProblem().decrementNbSharedConflictStructures();
		constraint.getProblem().incrementNbConflictsStructures();
		return new ConflictsStructure(this, constraint);
	}

	/**
	 * Counts again the conflicts over the current domains (which may have been reduced, e.g. after preprocessing). The structure
	 * must not be shared.
	 */
	public void update(Constraint constraint) {
		// Recounting a shared structure would also change the counts seen by the other associated
		// constraints.
		assert associatedConstraints.size() == 1;
		count(constraint);
	}
}
