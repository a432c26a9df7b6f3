package norvetix.constraints.binary;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * Base for binary constraints that carry two integer constants, which subclasses use in checkRealValues.
 */
public abstract class BinaryConstraintWithTwoIntegers extends BinaryConstraint {

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	protected int value0;

	/**
	 * Both constants are fixed at construction. getNamesOfConstants prints them unless mode is 3.
	 */
	protected int value1;

	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs a constraint.
	 * 
	 * @param problem
	 *            The problem containing the constraint.
	 * @param scp
	 *            The array of variables involved in this constraint.
	 * @param value0
	 *            The first constant value (integer).
	 * @param value1
	 *            The second constant value (integer).
	 */
	public BinaryConstraintWithTwoIntegers(Problem problem, Variable[] scp, int value0, int value1) {
		super(problem, scp);
		// These fields are assigned only after super returns. Any overridden method the Constraint
		// constructor calls therefore reads 0 for both constants.
		this.value0 = value0;
		this.value1 = value1;
	}

	// ************************************************************************
	// ***** Values
	// ************************************************************************

	/**
	 * Returns the real values of the checked tuple. checkRealValues receives the real values already (checkIndexes converts the
	 * indexes into the field values before calling it), so the given tuple is returned as it is.
	 * 
	 * @param tuple
	 *            the tuple given to checkRealValues
	 * @return the real values of the checked tuple
	 */
	protected int[] toValues(int[] tuple) {
		// The argument array itself is returned, not a copy, so writing into the result writes
		// into the tuple given by the caller.
		return tuple;
	}

	// ************************************************************************
	// ***** Names
	// ************************************************************************

	@Override
	public String[] getNamesOfConstants(int mode) {
		// mode 3 uses symbolic constant names instead of the actual values
		return (mode == 3) ? new String[] { "c0", "c1" } : new String[] { value0 + "", value1 + "" };
	}
}
