package norvetix.constraints.extension;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.structures.ExtensionStructure;
import norvetix.constraints.extension.structures.TuplesList;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.PropagationTechnique;
import norvetix.solvers.systematic.SystematicSolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint
////////////////////////////////////////////////////////////////////////////

/**
 * A constraint whose relation is given by a table of tuples (setSupports): the allowed tuples (supports) or the disallowed
 * ones (conflicts). The tuples are given as real values; they are recorded, as tuples of indexes, in an extension
 * structure. Constraints built with the same key (see setKey, which must be called before setSupports) over domains of the
 * same sizes share their structure. Supports are sought, as for any constraint, by iterating over the valid tuples and
 * checking them against the structure; subclasses seek them in other ways.
 */
public class ExtensionConstraint extends Constraint {

	// ************************************************************************
	// ***** Shared structures
	// ************************************************************************

	/**
	 * The structures already built, by key (relation key, class of the constraint, semantics, and positions and sizes of the
	 * domains).
	 */
	private static Map<String, ExtensionStructure> structures = new HashMap<String, ExtensionStructure>();

	/**
	 * Forgets the structures already built: the constraints built afterwards do not share them.
	 */
	public static void clear() {
		// The map is static, so structures persist from one problem to the next until this is
		// called.
		structures.clear();
	}

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/**
	 * The structure holding the tuples (of indexes) of the relation.
	 */
	protected ExtensionStructure extensionStructure;

	/**
	 * Indicates if the tuples given to setSupports are the allowed ones (supports) or the disallowed ones (conflicts).
	 */
	protected boolean supports;

	/**
	 * The number of removals of values made by the constraint when filtering by itself (see isConsistent).
	 */
	protected long nbEffectiveRevisions;

	/**
	 * A tuple of indexes used when checking tuples of real values.
	 */
	private int[] indexes;

	/**
	 * A tuple smaller than any tuple of indexes (built when first needed by seekSupportAlongList).
	 */
	private int[] minimalTuple;

	// ************************************************************************
	// ***** Constructor and structure
	// ************************************************************************

	public ExtensionConstraint(Problem problem, Variable[] variables) {
		super(problem, variables);
		// One buffer for each constraint, reused by every call to checkRealValues.
		indexes = new int[variables.length];
	}

	/**
	 * @return a new (empty) structure of the type used by the constraint
	 */
	protected ExtensionStructure buildExtensionStructure() {
		return new TuplesList(this);
	}

	/**
	 * @return the key under which the structure of the constraint is shared, null if it must not be shared
	 */
	@Override
	protected String getKeyOfStructure() {
		// Without a key, setSupports never shares: it always builds and fills a new structure.
		if (getKey() == null)
			return null;
		// The semantics and the class name are part of the key. A supports table and a conflicts
		// table with the same key never share, and neither do constraints building different
		// structure types (TuplesList, Bits).
		StringBuffer sb = new StringBuffer(getKey()).append('|').append(getClass().getName()).append('|').append(supports);
		for (int i = 0; i < involvedVariables.length; i++) {
			Domain domain = involvedVariables[i].getDomain();
			// The first position separates scopes where a variable repeats. For key R, supports,
			// and two distinct variables over 1..3, the key is "R|<class>|true|0 3 1 3|1 3 1 3".
			sb.append('|').append(tupleManager.getFirstPositionOf(i)).append(' ').append(domain.getMaximumSize());
			// An empty domain has no value to give toValue.
			if (domain.getMaximumSize() > 0)
				sb.append(' ').append(domain.toValue(0)).append(' ').append(domain.toValue(domain.getMaximumSize() - 1));
		}
		return sb.toString();
	}

	/**
	 * @return the tuples of indexes corresponding to the given tuples of real values; a tuple with a value outside the domain of its
	 *         variable, or with different values for the same variable, is discarded
	 */
	private int[][] toIndexes(int[][] tuples) {
		List<int[]> list = new ArrayList<int[]>(tuples.length);
		for (int[] tuple : tuples) {
			int[] t = new int[involvedVariables.length];
			boolean valid = true;
			for (int i = 0; valid && i < t.length; i++) {
				// toIndex returns a negative index for a value outside the domain, and the loop
				// stops at the first such value.
				t[i] = involvedVariables[i].getDomain().toIndex(tuple[i]);
				valid = t[i] >= 0;
			}
			// Rejects tuples giving different indexes to positions holding the same variable.
			if (valid && tupleManager.isCoherent(t))
				list.add(t);
		}
		return list.toArray(new int[list.size()][]);
	}

	/**
	 * Sets the relation of the constraint.
	 * 
	 * @param tuples
	 *            tuples of real values (one value per position of the scope)
	 * @param supports
	 *            true if the tuples are the allowed ones, false if they are the disallowed ones
	 */
	public void setSupports(int[][] tuples, boolean supports) {
		this.supports = supports;
		// The old structure is released first, so its count covers only constraints still using
		// it.
		if (extensionStructure != null)
			extensionStructure.decrementNbConstraints();
		// The key is computed after supports is set, because the key includes it.
		String keyOfStructure = getKeyOfStructure();
		ExtensionStructure structure = keyOfStructure == null ? null : structures.get(keyOfStructure);
		// A shared structure is reused as it is: the tuples given here are then never read.
		if (structure != null)
			problem.incrementNbSharedExtensionStructures();
		else {
			structure = buildExtensionStructure();
			structure.setTuples(toIndexes(tuples), supports);
			problem.incrementNbExtensionStructures();
			if (keyOfStructure != null)
				structures.put(keyOfStructure, structure);
		}
		// Done on both paths. ownStructure relies on this count to know whether the structure is
		// shared.
		structure.incrementNbConstraints();
		extensionStructure = structure;
	}

	/**
	 * Gives the constraint a structure of its own (equal to the current one) if its current structure is shared, so that it can be
	 * modified. The tuples are copied from a list, or else enumerated over the initial domains. A structure of its own is no more offered to the constraints
	 * built afterwards.
	 */
	private void ownStructure() {
		// The sole user already owns its structure. Removing it from the map stops later
		// constraints from sharing a structure about to be modified.
		if (extensionStructure.getNbConstraints() <= 1) {
			structures.values().remove(extensionStructure);
			return;
		}
		int[][] tuples;
		if (extensionStructure instanceof TuplesList)
			tuples = ((TuplesList) extensionStructure).getTuples();
		else {
			List<int[]> list = new ArrayList<int[]>();
			int[] tuple = new int[involvedVariables.length];
			// Other structures are rebuilt by enumerating the coherent tuples of the initial
			// domains. Keeping the tuples whose check equals supports preserves the semantics:
			// with conflicts, the rejected tuples are kept.
			for (boolean found = setFirstTupleOfInitialDomains(tuple); found; found = setNextTupleOfInitialDomains(tuple))
				if (tupleManager.isCoherent(tuple) && extensionStructure.checkIndexes(tuple) == supports)
					list.add(tuple.clone());
			tuples = list.toArray(new int[list.size()][]);
		}
		ExtensionStructure structure = buildExtensionStructure();
		structure.setTuples(tuples, supports);
		structure.incrementNbConstraints();
		// The old structure stays in the map for the constraints still sharing it.
		extensionStructure.decrementNbConstraints();
		extensionStructure = structure;
		problem.decrementNbSharedExtensionStructures();
		problem.incrementNbExtensionStructures();
	}

	// ************************************************************************
	// ***** Checks
	// ************************************************************************

	/**
	 * A tuple of real values is allowed iff the corresponding tuple of indexes is allowed; a value outside the domain of its
	 * variable does not occur in the table.
	 */
	@Override
	public boolean checkRealValues(int[] values) {
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = involvedVariables[i].getDomain().toIndex(values[i]);
			// A value outside the domain is in no table. The tuple is therefore rejected with
			// supports and allowed with conflicts.
			if (indexes[i] < 0)
				return !supports;
		}
		return extensionStructure.checkIndexes(indexes);
	}

	/**
	 * The tuple of indexes is directly checked against the structure.
	 */
	@Override
	public boolean checkIndexes(int[] indexes) {
		// Only this path counts a check. checkRealValues queries the structure directly without
		// counting.
		problem.incrementNbConstraintChecks();
		return extensionStructure.checkIndexes(indexes);
	}

	/**
	 * @return true if every index of the given tuple is present in the current domain of the corresponding variable
	 */
	public boolean checkValidityOf(int[] tuple) {
		problem.incrementNbValidityChecks();
		// The tuple must have one index for each position of the scope.
		for (int i = 0; i < tuple.length; i++)
			if (!involvedVariables[i].getDomain().hasIndex(tuple[i]))
				return false;
		return true;
	}

	/**
	 * Unless only conflicts structures are concerned, the structure of the constraint is no more shared.
	 */
	@Override
	public void cloneStructures(boolean onlyConflictsStructure) {
		super.cloneStructures(onlyConflictsStructure);
		// When only conflicts structures are concerned, the extension structure stays shared.
		if (!onlyConflictsStructure)
			ownStructure();
	}

	/**
	 * The tuple is removed from the structure of the constraint (which is no more shared).
	 */
	@Override
	public boolean removeTuple(int[] tuple) {
		// The structure is owned before the removal, so the constraints sharing it keep the tuple.
		ownStructure();
		return extensionStructure.removeTuple(tuple);
	}

	/**
	 * The tuples where the value of variable1 is greater than the value of variable2 are removed from the structure of the constraint
	 * (which is no more shared).
	 */
	public void updateWithLessThanOrEqual(Variable variable1, Variable variable2) {
		// Real values are compared, not indexes.
		int position1 = getPositionOf(variable1), position2 = getPositionOf(variable2);
		Domain domain1 = variable1.getDomain(), domain2 = variable2.getDomain();
		// Owned first, so removals never reach the other constraints sharing the structure.
		ownStructure();
		int[] tuple = new int[involvedVariables.length];
		// The initial domains are enumerated, so tuples are removed whatever the current domains
		// are.
		for (boolean found = setFirstTupleOfInitialDomains(tuple); found; found = setNextTupleOfInitialDomains(tuple))
			if (tupleManager.isCoherent(tuple) && domain1.toValue(tuple[position1]) > domain2.toValue(tuple[position2]))
				extensionStructure.removeTuple(tuple);
	}

	// ************************************************************************
	// ***** Future variables and filtering
	// ************************************************************************

	/**
	 * @return the first future variable of the scope, null if there is none
	 */
	public Variable getFirstFutureVariable() {
		return getFutureVariableFrom(0);
	}

	/**
	 * @return the first future variable of the scope after the given one (variables are taken in the order of their first position),
	 *         null if there is none
	 */
	public Variable getNextFutureVariableAfter(Variable variable) {
		return getFutureVariableFrom(getPositionOf(variable) + 1);
	}

	private Variable getFutureVariableFrom(int position) {
		for (int i = position; i < involvedVariables.length; i++)
			if (involvedVariables[i].isFuture() && tupleManager.getFirstPositionOf(i) == i)
				return involvedVariables[i];
		return null;
	}

	public void incrementNbEffectiveRevisionsOf(int nbRemovals) {
		nbEffectiveRevisions += nbRemovals;
	}

	/**
	 * Makes the constraint consistent after a modification of the domain of the given variable: every other future variable is
	 * revised against the constraint by the current propagation technique.
	 * 
	 * @return false if a domain becomes empty
	 */
	public boolean isConsistent(Variable eventVariable) {
		// The solver of the problem must be a SystematicSolver, or the cast throws
		// ClassCastException.
		PropagationTechnique propagationTechnique = ((SystematicSolver) problem.getSolver()).getCurrentPropagationTechnique();
		for (Variable variable = getFirstFutureVariable(); variable != null; variable = getNextFutureVariableAfter(variable))
			if (variable != eventVariable && !propagationTechnique.isConsistent(this, variable))
				return false;
		return true;
	}

	// ************************************************************************
	// ***** Valid tuples (for subclasses)
	// ************************************************************************

	/**
	 * @return the index that the variable at position i must take, given the index of the variable at the fixed position and the
	 *         indexes of the tuple at the positions before i; -1 if the variable at position i is free
	 */
	private int getDeterminedIndex(int i, int[] tuple, int fixedPosition, int fixedIndex) {
		// For scope (x, y, x), position 2 has first position 0, so its index must equal tuple[0].
		// Any position holding the variable of fixedPosition must take fixedIndex.
		int first = tupleManager.getFirstPositionOf(i);
		if (first == tupleManager.getFirstPositionOf(fixedPosition))
			return fixedIndex;
		return first < i ? tuple[first] : -1;
	}

	/**
	 * @return the smallest index strictly greater than the given one in the current domain, -1 if there is none
	 */
	private static int getNextPresentIndex(Domain domain, int index) {
		// Math.max makes a negative index, such as the -1 of minimalTuple, start the scan at 0.
		for (int i = Math.max(index + 1, 0); i < domain.getMaximumSize(); i++)
			if (domain.hasIndex(i))
				return i;
		return -1;
	}

	/**
	 * Sets the tuple t to the smallest (in lexicographic order) valid tuple with the given index at the given position that is
	 * greater than or equal to (strictly greater than, if strict) the tuple from. Valid means that every index is present in the
	 * current domain (except at the given position, whose index is imposed) and that positions holding the same variable hold the
	 * same index. The tuple from need not be valid; it is not modified (it must not be t).
	 * 
	 * @return false if there is no such tuple
	 */
	protected boolean setValidTupleFrom(int[] from, boolean strict, int position, int index, int[] t) {
		int arity = involvedVariables.length;
		// from may hold -1 or out-of-range indexes. The checks below catch these before hasIndex
		// is called.
		int length = 0; // the length of the longest valid prefix of from
		while (length < arity) {
			int determined = getDeterminedIndex(length, from, position, index);
			Domain domain = involvedVariables[length].getDomain();
			if (determined >= 0 ? from[length] != determined : from[length] < 0 || from[length] >= domain.getMaximumSize() || !domain.hasIndex(from[length]))
				break;
			length++;
		}
		// If from is entirely valid and strictness is not required, from itself is the answer.
		if (length == arity && !strict) {
			System.arraycopy(from, 0, t, 0, arity);
			return true;
		}
		// the tuple must differ from from at a position i <= length, where its index is greater than the one of from
		for (int i = Math.min(length, arity - 1); i >= 0; i--) {
			int determined = getDeterminedIndex(i, from, position, index);
			// A determined index can only be used if it exceeds from[i]. Otherwise this position
			// cannot grow.
			int candidate = determined >= 0 ? (determined > from[i] ? determined : -1) : getNextPresentIndex(involvedVariables[i].getDomain(), from[i]);
			if (candidate == -1)
				continue;
			// The prefix is kept and the suffix is filled with the smallest admissible indexes.
			// For example, arity 2, from (-1,-1) and index 2 imposed at position 0 give (2, first
			// valid index of y).
			System.arraycopy(from, 0, t, 0, i);
			t[i] = candidate;
			for (int j = i + 1; j < arity; j++) {
				determined = getDeterminedIndex(j, t, position, index);
				t[j] = determined >= 0 ? determined : involvedVariables[j].getDomain().getFirstValidIndex();
				// A free position with an empty current domain leaves no valid tuple.
				if (t[j] == -1)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Seeks a support by alternating between the valid tuples and the sorted list of the relation: from the first valid tuple with
	 * the given index at the given position, the first listed tuple that is not smaller is found by binary search. With supports,
	 * the valid tuple is a support if it is listed, otherwise the search goes on from the smallest valid tuple that is not smaller
	 * than the listed one; with conflicts, it is a support if it is not listed, otherwise the search goes on from the next valid
	 * tuple after this conflict.
	 */
	protected boolean seekSupportAlongList(int position, int index, int[] tuple) {
		// This requires a TuplesList structure whose list is sorted for the binary search.
		TuplesList list = (TuplesList) extensionStructure;
		int[][] tuples = list.getTuples();
		// Built lazily with all entries -1, which is smaller than any tuple of indexes, so the
		// first call to setValidTupleFrom yields the smallest valid tuple.
		if (minimalTuple == null) {
			minimalTuple = new int[tuple.length];
			Arrays.fill(minimalTuple, -1);
		}
		if (!setValidTupleFrom(minimalTuple, false, position, index, tuple))
			return false;
		// tuple only grows, so each search starts from k. With conflicts, k moves past the
		// conflict just matched.
		for (int k = 0;; k += supports ? 0 : 1) {
			problem.incrementNbConstraintChecks();
			k = list.getPositionOfFirstTupleGreaterThanOrEqualTo(tuple, k);
			// A listed tuple is a support with supports. An unlisted one (including the case k ==
			// tuples.length) is a support with conflicts.
			if ((k < tuples.length && Arrays.equals(tuples[k], tuple)) == supports)
				return true;
			// With supports, the search resumes at the smallest valid tuple not smaller than
			// tuples[k]. With conflicts, tuples[k] equals tuple, so the next tuple must be
			// strictly greater.
			if (k == tuples.length || !setValidTupleFrom(tuples[k], !supports, position, index, tuple))
				return false;
		}
	}
}
