package norvetix.constraints;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * Builds small problems (variables only) for the tests of constraints.
 */
public class ModelTestSupport {

	public static Problem newProblem() {
		ConfigurationManager.loadConfigurationFile("configurations/default.xml");
		// The building hooks are left empty; tests add their variables through newVariable.
		return new Problem() {
			protected void setParametersOfInstance(int instanceNumber) {
			}

			protected void addVariables() {
			}

			protected void addConstraints() {
			}
		};
	}

	public static Variable newVariable(Problem problem, int min, int max) {
		// The range is inclusive: 10 to 13 gives four values at indexes 0 to 3.
		Variable variable = new Variable(problem, min, max);
		problem.addVariable(variable);
		return variable;
	}

	/**
	 * Removes the index from the domain of the variable, at the specified level.
	 */
	public static void remove(Variable variable, int index, int level) {
		// The removal is recorded at the given level, so restoring elements at levels greater than
		// or equal to it brings it back.
		variable.getDomain().getElements().remove(index, level);
	}
}
