package norvetix.constraints.global;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * The global constraint allDifferentEternity, for edge-matching (Eternity) puzzles: each value codes a piece and one of its four
 * rotations (value = piece * 4 + rotation), and all involved variables must take different pieces.
 */
public class AllDifferentEternity extends AllDifferent {

	/**
	 * The number of rotations of a piece.
	 */
	public static final int NB_ROTATIONS = 4;

	public AllDifferentEternity(Problem problem, Variable[] involvedVariables) {
		super(problem, involvedVariables);
	}

	/**
	 * @return the piece coded by the specified value
	 */
	@Override
	protected int getKeyOf(int value) {
		// Integer division drops the rotation. Example: values 8 to 11 all give piece 2, so two
		// rotations of one piece clash.
		return value / NB_ROTATIONS;
	}

	@Override
	protected String getGlobalName() {
		return "global:allDifferentEternity";
	}
}
