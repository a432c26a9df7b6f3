package problems.hanoi;

import norvetix.constraints.binary.BinaryConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.math.BasisConvertor;

import java.util.Arrays;

public class HanoiConstraint extends BinaryConstraint {
	
	/**
     * Creates a new Hanoi binary constraint with the specified xy involved
     * variables.
     *
     * @param problem The problem to which this constraint belongs.
     * @param varXY The xy involved variables.
     */
    public HanoiConstraint(Problem problem, Variable[] varXY) {
        super(problem, varXY);        
    }

	/**
	 * Values are read as base-3 digit strings, one digit per disc naming its tower.
	 */
	public static final int NB_TOWERS = 3;

	private boolean[] frozenTowers;

	private int[] state0;

	private int[] state1;

	/**
	 * The arrays are shared scratch buffers owned by the problem; every constraint overwrites them
	 * on each check, so checks must not run concurrently.
	 */
	public void setDataStructures(boolean frozenTowers[], int[] state0, int[] state1) {
		this.frozenTowers = frozenTowers;
		this.state0 = state0;
		this.state1 = state1;
	}

	public boolean checkRealValues(int[] tuple) {
		// Get the values
		BasisConvertor.getValueFor(values[0], state0, NB_TOWERS);
		BasisConvertor.getValueFor(values[1], state1, NB_TOWERS);

		// Computation of the first non common tower
		Arrays.fill(frozenTowers, false);
		int i;
		// Scans discs from the last index down; each tower holding a disc that stays put is
		// frozen, since a smaller moved disc cannot land on or leave it.
		for(i = state0.length - 1;i >= 0;i--) {
			if (state0[i] != state1[i]) {
				break;
			}
			frozenTowers[state0[i]] = true;
		}
		// Identical states are not a legal step, so two equal values never satisfy the constraint.
		if (i < 0)
			return false;

		// Test if the disc is movable
		if (frozenTowers[state0[i]] || frozenTowers[state1[i]])
			return false;

		// Tests that no other disc moves
		for(int j = i - 1;j >= 0;j--)
			if (state0[j] != state1[j])
				return false;
		// Exactly one disc differs, and it moves between two towers holding no unchanged disc at a
		// higher index.
		return true;
	}

    
    public boolean canBeDefinedByAPredicate() {
		return false;
	}
    
}
