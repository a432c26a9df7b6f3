package problems.pseudo;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A pseudo-Boolean constraint: the sum of the coefficients times the values of the involved variables must be greater than or
 * equal to the limit (or equal to it, for an equality). For example, the coefficients 1 2 and the limit 2 over x1 x2 give
 * x1 + 2 x2 >= 2. The reader gives the coefficients in ascending order.
 */
public class PseudoConstraint extends Constraint {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/**
	 * The coefficient of each involved variable (at the same position).
	 */
	private int[] coefficients;

	/**
	 * The right-hand side of the constraint.
	 */
	private int limit;

	/**
	 * Indicates if the sum must be equal to the limit (and not only greater than or equal to it). The reader posts an equality as
	 * two "greater than or equal" constraints, so it always gives false.
	 */
	private boolean equality;

	/**
	 * Indicates if the involved variables are all different; supports are then built directly (else they are enumerated).
	 */
	private boolean distinctVariables;

	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Builds the constraint sum(coefficients[i] * involvedVariables[i]) >= limit (= limit if equality).
	 */
	public PseudoConstraint(Problem problem, Variable[] involvedVariables, int[] coefficients, int limit, boolean equality) {
		super(problem, involvedVariables);
		this.coefficients = coefficients;
		this.limit = limit;
		this.equality = equality;
		// A repeated variable makes the position-by-position construction of seekSupport unusable,
		// since both of its positions would need the same index. The set counts each variable
		// once.
		this.distinctVariables = new HashSet<Variable>(Arrays.asList(involvedVariables)).size() == involvedVariables.length;
	}

	// ************************************************************************
	// ***** Checking and seeking supports
	// ************************************************************************

	@Override
	public boolean checkRealValues(int[] values) {
		// The products are computed in long, so large coefficients cannot overflow the int range
		// before the comparison with the limit.
		long sum = 0;
		for (int i = 0; i < values.length; i++)
			sum += (long) coefficients[i] * values[i];
		return equality ? sum == limit : sum >= limit;
	}

	/**
	 * Returns the greatest term that the variable at the specified position can give with its current domain.
	 */
	private long getGreatestTermAt(int position) {
		Domain domain = involvedVariables[position].getDomain();
		// This stays Long.MIN_VALUE only when the domain has no valid index; seekSupport reads
		// that as an empty domain.
		long greatest = Long.MIN_VALUE;
		for (int index = domain.getFirstValidIndex(); index != -1; index = domain.getNextValidIndexAfter(index))
			greatest = Math.max(greatest, (long) coefficients[position] * domain.toValue(index));
		return greatest;
	}

	/**
	 * Seeks the first (in lexicographic order) valid tuple with the specified index at the specified position whose sum reaches
	 * the limit. For a "greater than or equal" constraint over distinct variables, the tuple is built position after position:
	 * the smallest index is kept that still lets the greatest terms of the next positions reach the limit. Otherwise, tuples are
	 * enumerated.
	 */
	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		// The greedy construction only works for "greater than or equal" over distinct variables,
		// so every other case falls back to the generic enumeration.
		if (equality || !distinctVariables)
			return super.seekSupport(position, index, tuple);
		int arity = involvedVariables.length;
		// greatestSums[i] is the greatest sum of the terms at positions i and after
		long[] greatestSums = new long[arity + 1];
		for (int i = arity - 1; i >= 0; i--) {
			// At the given position the term is fixed by the given index instead of being the
			// greatest one.
			long term = (i == position) ? (long) coefficients[i] * involvedVariables[i].getDomain().toValue(index) : getGreatestTermAt(i);
			if (term == Long.MIN_VALUE)
				return false; // an empty domain
			// greatestSums[arity] keeps its default 0, so these are suffix sums. For coefficients
			// 1 2 over domains {0, 1} with nothing fixed, greatestSums is 3 2 0.
			greatestSums[i] = greatestSums[i + 1] + term;
		}
		// Even the greatest terms miss the limit, so no tuple can reach it.
		if (greatestSums[0] < limit)
			return false;
		long sum = 0;
		for (int i = 0; i < arity; i++) {
			Domain domain = involvedVariables[i].getDomain();
			if (i == position)
				tuple[i] = index;
			else
				for (tuple[i] = domain.getFirstValidIndex(); sum + (long) coefficients[i] * domain.toValue(tuple[i]) + greatestSums[i + 1] < limit; tuple[i] = domain.getNextValidIndexAfter(tuple[i]))
					;
			sum += (long) coefficients[i] * domain.toValue(tuple[i]);
		}
		// Each position keeps its smallest index that still works, which gives the first tuple in
		// lexicographic order.
		return true;
	}
}
