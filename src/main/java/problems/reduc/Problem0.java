/*
 * Builds a fixed instance with one variable created with bounds 0 and 2 and 100 variables created
 * with bounds 0 and 20, then links them so the first two variables differ and every later
 * neighbour pair is equal.
 */
package problems.reduc;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;

public class Problem0 extends Problem {

	@Override
	public String getName() {
		return "Reduc";
	}

	@Override
	public String getInstanceName() {
		return "reduc";
	}

	@Override
	public String getDescription() {
		return "T";
	}

	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters();
	}

	/** The parameters of this instance. */
	class Parameters implements IParameters {
	}

	@Override
	protected void addVariables() {
		addVariable(new Variable(this, 0, 2));
		// The loop adds 100 variables after the first, so the variables array holds 101 entries,
		// indexes 0 to 100.
		for (int i = 0; i < 100; i++) {
			addVariable(new Variable(this, 0, 20));

		}

	}

	@Override
	protected void addConstraints() {
		addConstraint(new IntensionConstraint(this, new Variable[] { variables[0], variables[1] },
				PredicateTokens.ne(variables[0], variables[1])));

		// Chains equalities from index 1 to the last index, so variables 1 through 100 must all
		// take one common value.
		for (int i = 1; i < variables.length - 1; i++) {
			addConstraint(new IntensionConstraint(this, new Variable[] { variables[i], variables[i + 1] },
					PredicateTokens.eq(variables[i], variables[i + 1])));

		}

	}

}
