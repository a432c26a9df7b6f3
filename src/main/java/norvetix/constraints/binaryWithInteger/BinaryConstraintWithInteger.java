package norvetix.constraints.binaryWithInteger;

import norvetix.constraints.binary.BinaryConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * Base for binary constraints that carry one integer constant, which subclasses compare against in
 * checkRealValues.
 */
public abstract class BinaryConstraintWithInteger extends BinaryConstraint {
	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	protected int value;

	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Constructs a constraint.
	 * @param problem		The problem containing the constraint.
	 * @param scp			The array of variables involved in this constraint.
	 * @param value			The constant value (integer).
	 */
	public BinaryConstraintWithInteger(Problem problem, Variable[] scp, int value) {
		super(problem, scp);
		// Stored as given with no range check, so negative and zero constants are accepted.
		this.value = value;
	}
	
	// ************************************************************************
	// ***** Names
	// ************************************************************************
	
	@Override
	public String[] getNamesOfConstants(int mode) {
		// Always a single-element array, because these constraints carry exactly one constant.
		String[] constants = new String[1];
		// mode 3 uses a symbolic constant name instead of the actual value
		constants[0] = (mode == 3) ? "c" : value + "";
		return constants;
	}
}
