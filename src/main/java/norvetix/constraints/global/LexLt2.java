package norvetix.constraints.global;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * A lexicographic constraint breaking a symmetry of the problem: given a bijection between variables (pairs x -> s(x), ordered by
 * their first variables), the vector of the variables x must be lexicographically less than or equal to the vector of their
 * images s(x). So, among the solutions that the symmetry maps to each other, one is kept.
 */
public class LexLt2 extends LexLt {

	/**
	 * Column j of the pairs: 0 gives the variables x, and 1 gives their images s(x).
	 */
	private static Variable[] column(Variable[][] bijection, int j) {
		Variable[] list = new Variable[bijection.length];
		for (int i = 0; i < list.length; i++)
			list[i] = bijection[i][j];
		return list;
	}

	/**
	 * @param involvedVariables
	 *            the variables moved by the symmetry
	 * @param bijection
	 *            the pairs (x, s(x)) of the symmetry
	 */
	public LexLt2(Problem problem, Variable[] involvedVariables, Variable[][] bijection) {
		// Non-strict, since a solution mapped to itself has equal vectors and must be kept.
		super(problem, involvedVariables, column(bijection, 0), column(bijection, 1), false);
	}
}
