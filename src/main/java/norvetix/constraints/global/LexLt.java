package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

import java.util.Arrays;

/**
 * The global constraint lexLt: the vector formed by a first list of variables must be lexicographically strictly less than the
 * vector formed by a second list of variables (of the same length). The two lists may share variables.
 */
public class LexLt extends Constraint {

	/**
	 * For each rank i, the positions (in the scope) of the i-th variable of the first list and of the second list.
	 */
	protected int[] positions1, positions2;

	/**
	 * Indicates if the two vectors must differ (strictly less) or may be equal (less than or equal).
	 */
	protected boolean strict;

	/**
	 * The index assigned to each position while seeking a support (-1 if not assigned).
	 */
	private int[] assignment;

	/**
	 * Builds the constraint list1 <lex list2 (if strict) or list1 <=lex list2 (otherwise), on the specified scope, which must contain
	 * all the variables of the two lists.
	 */
	protected LexLt(Problem problem, Variable[] scope, Variable[] list1, Variable[] list2, boolean strict) {
		// Positions rather than variables are stored, so a variable shared by the two lists maps
		// to a single tuple slot.
		super(problem, scope);
		assert list1.length == list2.length;
		this.strict = strict;
		positions1 = new int[list1.length];
		positions2 = new int[list2.length];
		for (int i = 0; i < list1.length; i++) {
			positions1[i] = getPositionOf(list1[i]);
			positions2[i] = getPositionOf(list2[i]);
		}
		assignment = new int[scope.length];
	}

	@Override
	public boolean checkRealValues(int[] values) {
		// The first rank where the values differ decides. For example, (1,2) against (1,3) holds,
		// decided at rank 1.
		for (int i = 0; i < positions1.length; i++) {
			if (values[positions1[i]] < values[positions2[i]])
				return true;
			if (values[positions1[i]] > values[positions2[i]])
				return false;
		}
		// Equal vectors satisfy only the non-strict form.
		return !strict;
	}

	/**
	 * Seeks a support by following the ranks: at each rank, the tuple is completed at once if the first vector can be made less than
	 * the second one; otherwise each way of making them equal at this rank is tried. No position is fixed if position is -1.
	 */
	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		// The search below keeps one slot per position. With repeated variables the generic search
		// is used instead.
		if (tupleManager.hasRepeatedVariables())
			return position == -1 ? super.seekSupport() : super.seekSupport(position, index, tuple);
		Arrays.fill(assignment, -1);
		if (position != -1)
			assignment[position] = index;
		if (!seekFrom(0))
			return false;
		for (int i = 0; i < tuple.length; i++)
			tuple[i] = assignment[i] != -1 ? assignment[i] : involvedVariables[i].getDomain().getFirstValidIndex();
		boolean support = checkIndexes(tuple);
		assert support;
		return support;
	}

	@Override
	public boolean seekSupport() {
		return seekSupport(-1, -1, tupleManager.getLocalTuple());
	}

	private int valueAt(int position, int index) {
		return involvedVariables[position].getDomain().toValue(index);
	}

	private boolean seekFrom(int rank) {
		if (rank == positions1.length)
			return !strict;
		int p1 = positions1[rank], p2 = positions2[rank];
		// The same variable at both places of a rank always equals itself, so this rank cannot
		// decide.
		if (p1 == p2)
			return seekFrom(rank + 1);
		Domain d1 = involvedVariables[p1].getDomain(), d2 = involvedVariables[p2].getDomain();
		// the smallest possible value at p1 and the greatest one at p2 (domains are ordered by increasing values)
		int min1 = assignment[p1] != -1 ? assignment[p1] : d1.getFirstValidIndex();
		int max2 = assignment[p2] != -1 ? assignment[p2] : d2.getLastValidIndex();
		// -1 means no valid index is left, so no support exists.
		if (min1 == -1 || max2 == -1)
			return false;
		if (valueAt(p1, min1) < valueAt(p2, max2)) {
			assignment[p1] = min1;
			assignment[p2] = max2;
			return true;
		}
		// otherwise, both vectors must be equal at this rank
		boolean assigned1 = assignment[p1] != -1, assigned2 = assignment[p2] != -1;
		// An index fixed earlier is the only candidate. It may come from the seeked position or
		// from a shared variable at an earlier rank.
		for (int i1 = min1; i1 != -1; i1 = assigned1 ? -1 : d1.getNextValidIndexAfter(i1)) {
			int i2 = assigned2 ? assignment[p2] : d2.toIndex(valueAt(p1, i1));
			if (i2 < 0 || (!assigned2 && !d2.hasIndex(i2)) || valueAt(p2, i2) != valueAt(p1, i1))
				continue;
			assignment[p1] = i1;
			assignment[p2] = i2;
			if (seekFrom(rank + 1))
				return true;
			// Undo only what this rank assigned, so the next candidate and the caller see the
			// earlier state.
			if (!assigned1)
				assignment[p1] = -1;
			if (!assigned2)
				assignment[p2] = -1;
		}
		return false;
	}
}
