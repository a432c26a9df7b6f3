package problems.dubois;

import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

/**
 * The Dubois problem.
 */
public class Problem0 extends Problem {

	//****************************************************************************************
	// ***** Methods
	//****************************************************************************************

	/**
	 * Return the name of the problem.
	 */
	@Override
	public String getName() {
		return "Dubois";
	}

	/**
	 * Return a instance name for this instance.
	 */
	@Override
	public String getInstanceName() {
		return "dubois-" + ((Parameters)parameters).p;
	}

	/**
	 * Return the description of the instance.
	 */
	@Override
	public String getDescription() {
		return "This is a Dubois instance";
	}

	//****************************************************************************************
	// ***** Methods (to avoid)
	//****************************************************************************************

	/**
	 * Set the parameters of the instance; p is offset by the number of the instance.
	 */
	@Override
	protected void setParametersOfInstance(int numInstance) {
		// Parameters reads p first and the instance number is added after, so the instance name
		// shows the offset value.
		parameters = new Parameters();
		((Parameters)parameters).p += numInstance;
	}

	//****************************************************************************************
	// ***** Part dedicated to the parameters
	//****************************************************************************************

	/**
	 * This class allow to collect the parameters of the problem (for the instance we are solving).
	 */
	class Parameters implements IParameters {

		/** The size parameter of the instance. */
		int p = ArgumentsManager.getIntParameter("p", "p : ", 2, 5000);
	}

	//****************************************************************************************
	// ***** Part dedicated to the variables
	//****************************************************************************************

	@Override
	protected void addVariables() {
		int p =((Parameters)parameters).p;
		for (int i=0; i<p*3; i++)
			addVariable(new Variable(this,0,1));
	}

	//****************************************************************************************
	// ***** Part dedicated to the constraints
	//****************************************************************************************

	@Override
	protected void addConstraints() {
		// There are 3p boolean variables and 2p ternary parity constraints: 2p-1 require an odd
		// number of ones, the last an even number. Every variable occurs in exactly two
		// constraints. Summing all of them modulo 2 gives 0 on the left and 1 on the right, so no
		// assignment satisfies them all.
		int p = ((Parameters)parameters).p;

		int[][] rel0 = { {0,0,1}, {0,1,0}, {1,0,0}, {1,1,1}}; // odd number of ones
		int[][] rel1 = { {0,0,0}, {0,1,1}, {1,0,1}, {1,1,0}}; // even number of ones

		ExtensionConstraint constraint;

		//constraint 1
		Variable[] involvedVariables = {getVariable(2*p-2), getVariable(2*p-1), getVariable(0)};
		// With p = 2 the scopes are (2,3,0), (0,4,5), (1,4,5) and (2,3,1).
		constraint = new ExtensionConstraint(this, involvedVariables);
		constraint.setSupports(rel0, true);
		addConstraint(constraint);
		//constraints 2 to p-2
		for (int i=0; i<p-2; i++) {
			involvedVariables = new Variable[] {getVariable(i), getVariable(2*p+i), getVariable(i+1)};
			constraint = new ExtensionConstraint(this, involvedVariables);
			constraint.setSupports(rel0, true);
			addConstraint(constraint);
		}
		//constraints p-1
		involvedVariables = new Variable[] {getVariable(p-2), getVariable(3*p-2), getVariable(3*p-1)};
		constraint = new ExtensionConstraint(this, involvedVariables);
		constraint.setSupports(rel0, true);
		addConstraint(constraint);
		//constraint p
		involvedVariables = new Variable[] {getVariable(p-1), getVariable(3*p-2), getVariable(3*p-1)};
		constraint = new ExtensionConstraint(this, involvedVariables);
		constraint.setSupports(rel0, true);
		addConstraint(constraint);
		//constraints p+1 to 2p-2
		int j=3*p-3;
		for (int i=p; i<2*p-2; i++) {
			involvedVariables = new Variable[] {getVariable(i), getVariable(j--), getVariable(i-1)};
			constraint = new ExtensionConstraint(this, involvedVariables);
			constraint.setSupports(rel0, true);
			addConstraint(constraint);
		}
		//last constraint
		involvedVariables = new Variable[] {getVariable(2*p-2), getVariable(2*p-1), getVariable(2*p-3)};
		constraint = new ExtensionConstraint(this, involvedVariables);
		constraint.setSupports(rel1, true);
		addConstraint(constraint);

	}
}
