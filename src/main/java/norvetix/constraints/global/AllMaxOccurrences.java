package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

import java.util.Arrays;

/**
 * The global constraint allMaxOccurrences: each counted item may occur at most a given number of times among the values taken by
 * the involved variables (which must have the same domain). By default, the items are the values themselves (counters are indexed
 * by the indexes of the domain of the first variable); subclasses may count other items (for instance the teams of a match) by
 * redefining updateCountersFor.
 */
public class AllMaxOccurrences extends Constraint {

	/**
	 * The maximum number of occurrences of each item.
	 */
	protected int maxOccurrences;

	/**
	 * The number of occurrences of each item, for the tuple being checked.
	 */
	protected int[] counters;

	/**
	 * Copies of the counters, one per position, used when seeking supports.
	 */
	private int[][] savedCounters;

	/**
	 * counterIndexes[p][i] is the index, in the domain of the first involved variable, of the value at index i of the domain at
	 * position p (negative if this value is not in the domain of the first variable).
	 */
	private int[][] counterIndexes;

	/**
	 * Builds the constraint.
	 * 
	 * @param maxOccurrences
	 *            the maximum number of occurrences of each item
	 * @param nbCounters
	 *            the number of items (counters)
	 */
	public AllMaxOccurrences(Problem problem, Variable[] involvedVariables, int maxOccurrences, int nbCounters) {
		super(problem, involvedVariables);
		this.maxOccurrences = maxOccurrences;
		this.counters = new int[nbCounters];
		// One copy per depth, so each level of extend can undo its own update.
		this.savedCounters = new int[involvedVariables.length][nbCounters];
		this.counterIndexes = new int[involvedVariables.length][];
		for (int p = 0; p < involvedVariables.length; p++) {
			Domain domain = involvedVariables[p].getDomain();
			counterIndexes[p] = new int[domain.getMaximumSize()];
			for (int i = 0; i < counterIndexes[p].length; i++)
				counterIndexes[p][i] = toCounterIndex(domain.toValue(i));
		}
	}

	/**
	 * Updates the counters with the value at the specified index (of the domain of the first involved variable).
	 * 
	 * @return false if an item then exceeds its maximum number of occurrences (counters may then be partially updated)
	 */
	protected boolean updateCountersFor(int index) {
		// A counter is raised only while below the maximum. Example: with a maximum of 2, a
		// counter already at 2 refuses the value.
		if (counters[index] == maxOccurrences)
			return false;
		counters[index]++;
		return true;
	}

	/**
	 * @return the index, in the domain of the first involved variable, of the specified value (negative if it is not in this
	 *         domain)
	 */
	private int toCounterIndex(int value) {
		// Counters follow the domain of the first variable; a value outside it cannot be counted,
		// so any tuple holding it is rejected.
		return involvedVariables[0].getDomain().toIndex(value);
	}

	@Override
	public boolean checkRealValues(int[] values) {
		Arrays.fill(counters, 0);
		for (int value : values) {
			int index = toCounterIndex(value);
			if (index < 0 || !updateCountersFor(index))
				return false;
		}
		return true;
	}

	/**
	 * Seeks a support by a depth-first search over the positions, where counters are updated incrementally: a partial tuple
	 * exceeding a maximum number of occurrences is not extended. The values of the fixed position and of the singleton domains
	 * are counted before the search, so that the search does not run through the partial tuples they forbid. No position is
	 * fixed if position is -1.
	 */
	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		// The depth-first search treats positions as independent, so with repeated variables the
		// inherited search is used; position -1 asks for any support.
		if (tupleManager.hasRepeatedVariables())
			return position == -1 ? super.seekSupport() : super.seekSupport(position, index, tuple);
		Arrays.fill(counters, 0);
		for (int p = 0; p < involvedVariables.length; p++) { // fixed values are counted first (extend skips them)
			Domain domain = involvedVariables[p].getDomain();
			// The fixed index, else the only index of a singleton domain, else nothing to count
			// before the search.
			int i = p == position ? index : domain.getCurrentSize() == 1 ? domain.getFirstValidIndex() : -1;
			if (i != -1 && (counterIndexes[p][i] < 0 || !updateCountersFor(counterIndexes[p][i])))
				return false;
		}
		if (!extend(0, position, index, tuple))
			return false;
		boolean support = checkIndexes(tuple);
		assert support;
		return support;
	}

	@Override
	public boolean seekSupport() {
		return seekSupport(-1, -1, tupleManager.getLocalTuple());
	}

	/**
	 * Tries to extend the current partial tuple (positions before depth) to a full tuple.
	 */
	private boolean extend(int depth, int position, int index, int[] tuple) {
		if (depth == involvedVariables.length)
			return true;
		Domain domain = involvedVariables[depth].getDomain();
		int first = depth == position ? index : domain.getFirstValidIndex();
		// At the fixed position, only its index is tried.
		for (int i = first; i != -1; i = depth == position ? -1 : domain.getNextValidIndexAfter(i)) {
			int counterIndex = counterIndexes[depth][i];
			if (counterIndex < 0)
				continue;
			// Counters are saved before the update so that a failed branch is undone exactly.
			System.arraycopy(counters, 0, savedCounters[depth], 0, counters.length);
			tuple[depth] = i;
			// Values counted before the search, at the fixed position and in singleton domains,
			// are not counted again here.
			if ((depth == position || domain.getCurrentSize() == 1 || updateCountersFor(counterIndex)) && extend(depth + 1, position, index, tuple))
				return true;
			System.arraycopy(savedCounters[depth], 0, counters, 0, counters.length);
		}
		return false;
	}

	/**
	 * @return the first future variable of the scope if the specified variable is not future (past variables are considered to
	 *         precede future ones), otherwise the next future variable of the scope after it; null if there is none
	 */
	public Variable getNextFutureVariableAfter(Variable variable) {
		// Past variables come first, so from a past variable the scan starts again at position 0.
		int start = variable.isFuture() ? getPositionOf(variable) + 1 : 0;
		for (int i = start; i < involvedVariables.length; i++)
			if (involvedVariables[i].isFuture() && involvedVariables[i] != variable)
				return involvedVariables[i];
		return null;
	}

	/**
	 * Performs a specific filtering: the counters are computed from the variables with a singleton domain and the values of
	 * the future variables that would exceed a maximum number of occurrences are removed.
	 * 
	 * @return a variable whose domain becomes empty (Variable.TAG if the singleton domains already exceed a maximum), null if
	 *         no inconsistency is detected
	 */
	public Variable isSpecificIncoherent() {
		Arrays.fill(counters, 0);
		int[] fixedCounters = new int[counters.length];
		for (Variable variable : involvedVariables)
			if (variable.getDomain().getCurrentSize() == 1) {
				int counterIndex = toCounterIndex(variable.getDomain().getUniqueValue());
				if (counterIndex < 0 || !updateCountersFor(counterIndex))
					return Variable.TAG;
			}
		// Snapshot of the counts of singleton domains; each candidate value is then tested alone
		// against it.
		System.arraycopy(counters, 0, fixedCounters, 0, counters.length);
		for (Variable variable : involvedVariables) {
			Domain domain = variable.getDomain();
			// Past variables are skipped, and singleton domains are already counted in the
			// snapshot.
			if (!variable.isFuture() || domain.getCurrentSize() == 1)
				continue;
			for (int i = domain.getFirstValidIndex(); i != -1; i = domain.getNextValidIndexAfter(i)) {
				// Restored before each value, so values of one domain never count against each
				// other.
				System.arraycopy(fixedCounters, 0, counters, 0, counters.length);
				int counterIndex = toCounterIndex(domain.toValue(i));
				if (counterIndex < 0 || !updateCountersFor(counterIndex))
					domain.removeElementAt(i, this);
			}
			if (domain.isEmpty())
				return variable;
		}
		return null;
	}
}
