package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.exceptions.MissingImplementationException;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * 
 * A support manager for the pair of (constraint,variable).
 * 
 */
public abstract class SupportUnit {

	/**
	 * 
	 * The manager that creates this unit.
	 * 
	 */
	protected SupportManager supportManager;

	/**
	 * 
	 * The constraint under control.
	 * 
	 */
	protected Constraint constraint;

	/**
	 * 
	 * The variable under control.
	 * 
	 */
	protected Variable variable;

	/**
	 * 
	 * The position of the variable in the constraint.
	 * 
	 */
	protected int variablePosition;
	
	/**
	 * 
	 * The position in the constraint of the brother variable.
	 * 
	 */
	protected int brotherPosition;
	
	/**
	 * 
	 * Gives the constraint corresponding to this unit.
	 * 
	 */
	public Constraint getConstraint() {
		return constraint;
	}

	/**
	 * 
	 * Gives the variable corresponding to this unit.
	 * 
	 */
	public Variable getVariable() {
		return variable;
	}

	/**
	 * 
	 * Builds a new support unit for the specified pair of constraint and
	 * variable.
	 * 
	 * @param supportManager
	 *            The support manager that is the originator of this unit.
	 * @param constraint
	 *            The constraint (one of the constraints involving the
	 *            specified variable).
	 * @param variable
	 *            The variable involved in the specified constraint.
	 * 
	 */
	public SupportUnit(SupportManager supportManager, Constraint constraint, Variable variable) {
		this.supportManager = supportManager;
		this.constraint = constraint;
		this.variable = variable;
		// The position is fixed here, so the variable must be involved in the constraint.
		this.variablePosition = constraint.getPositionOf(variable);
		// For an arity above 2 this is only the first other variable, not all of them.
		this.brotherPosition = constraint.getPositionOf(constraint.getFirstVariableDifferentFrom(variable));
		// Stacked supports are only handled for arity 2 or less; any larger arity is refused at
		// construction.
		if (supportManager.mustStackSupports() && constraint.getArity() > 2)
			throw new IncompatiblePropertiesException();
	}
	
	/**
	 * 
	 * Initializes the manager.
	 * 
	 */
	public abstract void initialize();
	
	/**
	 * 
	 * Seeks an arc-consistent support for the specified value index.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return <code>true</code> if a support (with depth 0) has been
	 *         found, <code>false</code> if there is no more support.
	 * 
	 */
	public abstract boolean getArcSupportOf(int index);
	
	/**
	 * 
	 * Seeks a path-consistent support for the specified value index.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return <code>true</code> if a support has been found,
	 *         <code>false</code> if there is no more support.
	 * 
	 */
	public abstract boolean getPathSupportOf(int index);	
	
	/**
	 * Returns the last support from the brother specified variable concerning
	 * the value with the specified index. (the value of the brother variable
	 * concerned is fixed by the <code>index</code> parameter).
	 * 
	 * @param index
	 *            index of value of the current variable concerned
	 * @return index of the value in brother variable which is the support (if
	 *         exists)
	 */
	public int getLastSupportFromBrotherOf(int index) {
		// The default always answers 0; subclasses that track supports on the brother side
		// override it.
		return 0;
	}
	
	/**
	 * Updates this support unit after the removal of the value with the
	 * specified index in the variable in control or in a brother one.
	 * 
	 * @param index
	 *            The index of the eliminated value.
	 */
	public void updateAfterRemovalOf(int index) {
		// Units that are notified of removals must override this; the default fails.
		throw new MissingImplementationException();
	}
	
	/**
	 * 
	 * Restores the arrays of this unit (if necessary) when starting a
	 * sub-problem.
	 * 
	 * @param depth
	 *            The depth for which the unit has to be restored.
	 * 
	 */
	public abstract void restore(int depth);

	/**
	 * Displays the main information related to this support unit.
	 */
	public void display() {
		System.out.println("SupportUnit of (" + constraint + "," + variable + ")" + " of class " + this.getClass().getName());
	}

	/**
	 * Check a posteriori some specific properties related to this support unit.
	 * 
	 * @return <code>true</code> if the controls were successfull,
	 *         <code>false</code> otherwise
	 */
	public boolean control() {
		// The default has nothing to check, so it always passes.
		return true;
	}

}
