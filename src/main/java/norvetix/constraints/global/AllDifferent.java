package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The global constraint allDifferent: all involved variables must take different values. A support is sought by a matching
 * between the variables and the values of their current domains, so that the support seeking is polynomial.
 */
public class AllDifferent extends Constraint implements GlobalConstraint {

	/**
	 * keyNumbers[p][i] is the number of the key (see getKeyOf) of the value at index i of the domain at position p; keys are
	 * numbered from 0 in increasing order.
	 */
	private int[][] keyNumbers;

	/**
	 * The position matched with each key number (-1 if none). The matching found when seeking a support is kept, so that the next
	 * seeking only has to repair it.
	 */
	private int[] positionsOfKeys;

	/**
	 * The index matched with each position (-1 if the position is not matched).
	 */
	private int[] matchedIndexes;

	/**
	 * Marks of the positions fixed by the current seeking of a support (their index cannot be changed).
	 */
	private boolean[] fixed;

	/**
	 * Marks of the positions visited during the search of an augmenting path.
	 */
	private int[] visited;

	private int visitStamp;

	/**
	 * The keys of the checked values (used by checkRealValues).
	 */
	private int[] keys;

	public AllDifferent(Problem problem, Variable[] involvedVariables) {
		super(problem, involvedVariables);
		// Keys of all initial values are gathered in sorted order so that each distinct key gets a
		// dense number from 0. Example: values 3, 7, 7, 9 get key numbers 0, 1, 1, 2.
		java.util.TreeSet<Integer> set = new java.util.TreeSet<Integer>();
		for (Variable variable : involvedVariables)
			for (int i = 0; i < variable.getDomain().getMaximumSize(); i++)
				set.add(getKeyOf(variable.getDomain().toValue(i)));
		java.util.Map<Integer, Integer> numbers = new java.util.HashMap<Integer, Integer>();
		for (Integer key : set)
			numbers.put(key, numbers.size());
		keyNumbers = new int[involvedVariables.length][];
		for (int p = 0; p < involvedVariables.length; p++) {
			Domain domain = involvedVariables[p].getDomain();
			keyNumbers[p] = new int[domain.getMaximumSize()];
			for (int i = 0; i < keyNumbers[p].length; i++)
				keyNumbers[p][i] = numbers.get(getKeyOf(domain.toValue(i)));
		}
		positionsOfKeys = new int[numbers.size()];
		java.util.Arrays.fill(positionsOfKeys, -1);
		matchedIndexes = new int[involvedVariables.length];
		java.util.Arrays.fill(matchedIndexes, -1);
		fixed = new boolean[involvedVariables.length];
		visited = new int[involvedVariables.length];
		keys = new int[involvedVariables.length];
	}

	/**
	 * @return the key of the specified real value: two values with the same key are considered as equal by the constraint
	 */
	protected int getKeyOf(int value) {
		// The identity: two values clash only when they are equal.
		return value;
	}

	@Override
	public boolean checkRealValues(int[] values) {
		// A quadratic scan over the positions. keys is a field, so no array is allocated per
		// check.
		for (int i = 0; i < values.length; i++) {
			keys[i] = getKeyOf(values[i]);
			for (int j = 0; j < i; j++)
				if (keys[i] == keys[j])
					return false;
		}
		return true;
	}

	private void unmatch(int position) {
		// The position must be matched, or matchedIndexes[position] is -1 and the lookup fails.
		positionsOfKeys[keyNumbers[position][matchedIndexes[position]]] = -1;
		matchedIndexes[position] = -1;
	}

	/**
	 * Matches the specified position with the specified index, the position holding the same key (if any) being unmatched.
	 * 
	 * @return false if the key is held by another fixed position
	 */
	private boolean fix(int position, int index) {
		int key = keyNumbers[position][index];
		int other = positionsOfKeys[key];
		// A key is matched to at most one position, so its current holder gives way unless it is
		// fixed.
		if (other != -1) {
			if (fixed[other])
				return false;
			unmatch(other);
		}
		positionsOfKeys[key] = position;
		matchedIndexes[position] = index;
		fixed[position] = true;
		return true;
	}

	/**
	 * Tries to match the specified position with the key of a present index of its domain, moving other matched positions if
	 * necessary (augmenting path).
	 */
	private boolean augment(int position) {
		visited[position] = visitStamp;
		Domain domain = involvedVariables[position].getDomain();
		for (int index = domain.getFirstValidIndex(); index != -1; index = domain.getNextValidIndexAfter(index)) {
			int key = keyNumbers[position][index];
			int other = positionsOfKeys[key];
			// Fixed positions and positions already visited in this search are not moved. The
			// stamp spares clearing visited between searches.
			if (other == -1 || (!fixed[other] && visited[other] != visitStamp && augment(other))) {
				positionsOfKeys[key] = position;
				matchedIndexes[position] = index;
				return true;
			}
		}
		return false;
	}

	/**
	 * Seeks a support where index1 is at position1 and, if position2 is not -1, index2 is at position2: a matching of the other
	 * positions to different keys of present indexes. The matching of the previous seeking is repaired.
	 */
	private boolean seekMatching(int position1, int index1, int position2, int index2, int[] tuple) {
		if (tupleManager.hasRepeatedVariables())
			return false; // a variable would take two different values
		// Before the repair, pairs that cannot be kept are dropped: the requested positions and
		// positions whose index left their domain.
		for (int i = 0; i < involvedVariables.length; i++)
			if (matchedIndexes[i] != -1 && (i == position1 || i == position2 || !involvedVariables[i].getDomain().hasIndex(matchedIndexes[i])))
				unmatch(i);
		// The requested indexes are fixed before any augmenting path, so no path can move them;
		// fix fails when both need one key.
		boolean found = (position1 == -1 || fix(position1, index1)) && (position2 == -1 || fix(position2, index2));
		// Each free position gets a fresh stamp and one augmenting path; the loop stops at the
		// first position that cannot be matched.
		for (int i = 0; found && i < involvedVariables.length; i++)
			if (matchedIndexes[i] == -1) {
				visitStamp++;
				found = augment(i);
			}
		// Fixed marks are cleared whatever the outcome, so the kept matching can be repaired by
		// the next seeking.
		java.util.Arrays.fill(fixed, false);
		if (!found)
			return false;
		// A complete matching gives every position a present index with a distinct key.
		System.arraycopy(matchedIndexes, 0, tuple, 0, tuple.length);
		boolean support = checkIndexes(tuple);
		assert support;
		return support;
	}

	/**
	 * A support of (position, index) is a matching of the other positions to the keys of their current domains, the key of the
	 * specified index being taken.
	 */
	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		return seekMatching(position, index, -1, -1, tuple);
	}

	@Override
	public boolean seekSupport() {
		return seekMatching(-1, -1, -1, -1, tupleManager.getLocalTuple());
	}

	@Override
	public boolean seekSupport(int position1, int index1, int position2, int index2, int[] tuple) {
		// One position cannot hold two different indexes.
		if (position1 == position2)
			return index1 == index2 && seekMatching(position1, index1, -1, -1, tuple);
		return seekMatching(position1, index1, position2, index2, tuple);
	}

	/**
	 * @return the name of the global constraint in XML instances
	 */
	protected String getGlobalName() {
		return "global:allDifferent";
	}

	public void updateElement(Document document, Element element, boolean canonicalForm) {
		element.setAttribute("reference", getGlobalName());
		Element parameters = document.createElement("parameters");
		parameters.setTextContent("[ " + getStringListOfVariables(canonicalForm) + " ]");
		element.appendChild(parameters);
	}
}
