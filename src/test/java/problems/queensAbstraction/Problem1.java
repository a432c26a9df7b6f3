package problems.queensAbstraction;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

/**
 * The abstract problem (level 1): the queens are only on distinct columns (the diagonals are forgotten), so that each solution of
 * the concrete problem is a solution of this one.
 */
public class Problem1 extends Problem {

	class Parameters implements IParameters {
		/**
		 * Read from the arguments, within 1..1000.
		 */
		int chessboardSize = ArgumentsManager.getIntParameter("chessboardSize", "Chessboard size : ", 1, 1000);
	}

	@Override
	protected void setParametersOfInstance(int instanceNumber) {
		parameters = new Parameters();
	}

	@Override
	protected void addVariables() {
		int size = ((Parameters) parameters).chessboardSize;
		// One variable per row, valued by its column in 0..size-1.
		for (int i = 0; i < size; i++)
			addVariable(new Variable(this, "A" + i, 0, size - 1));
	}

	@Override
	protected void addConstraints() {
		// Pairwise differences only: with no diagonal constraint, every concrete solution stays a
		// solution here, and size 6 has 6! = 720 of them.
		for (int i = 0; i < variables.length; i++)
			for (int j = i + 1; j < variables.length; j++)
				addConstraint(new IntensionConstraint(this, new Variable[] { variables[i], variables[j] }, PredicateTokens.ne(variables[i], variables[j])));
	}
}
