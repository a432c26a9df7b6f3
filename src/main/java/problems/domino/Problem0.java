package problems.domino;

import norvetix.constraints.binary.BinaryConstraint;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

/**
 * A chain of nbDominos variables over 0..nbValues-1. Neighbours must be equal, and a closing rule
 * links the first and the last. Once all values are equal, x + 1 == x never holds, so the only
 * solution sets every variable to nbValues-1.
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
		return "Domino";
	}

	/**
	 * Return the description of the instance.
	 */
	@Override
	public String getDescription() {
		int nbDominos = ((Parameters)parameters).nbDominos;
		int nbValues = ((Parameters)parameters).nbValues;
		return new StringBuilder("This is the domino problem with ").append(nbDominos).append(" dominos, each one with ").append(nbValues).append(" values.").toString();
	}

	/**
	 * Return a instance name for this instance.
	 */
	@Override
	public String getInstanceName() {
		return "domino-" + ((Parameters)parameters).nbDominos + "-" + ((Parameters)parameters).nbValues;
	}

	//****************************************************************************************
	// ***** Methods (to avoid)
	//****************************************************************************************

	/**
	 * Set the parameters of the instance.
	 */
	@Override
	protected void setParametersOfInstance(int numInstance) {
		this.parameters = new Parameters(numInstance);
	}

	//****************************************************************************************
	// ***** Part dedicated to the parameters
	//****************************************************************************************

	/**
	 * This class allow to collect the parameters of the problem (for the instance we are solving).
	 */
	class Parameters implements IParameters {

		/** The number of dominos. */
		int nbDominos;
		
		/** The number of values on a domino. */
		int nbValues;

		/** Build the parameters of the n-th instances of the problem. */
		Parameters(int numInstance) {
			// Read within 1..10000; the instance number is added afterwards, so the stored count
			// may exceed 10000.
			nbDominos = ArgumentsManager.getIntParameter("nbDominos", "Nb of dominos : ", 1, 10000);
			nbDominos += numInstance; // this parameter is offset by the number of the instance
			nbValues = ArgumentsManager.getIntParameter("nbValues", "Nb of values : ", 1, 10000);
		}
	}

	//****************************************************************************************
	// ***** Part dedicated to the constraints
	//****************************************************************************************

	class TriggerConstraint extends BinaryConstraint {
		
		/**
		 * The one value both variables may share; any other pair must step up by exactly one. With
		 * maximum 4, (2,3) and (4,4) pass but (3,3) fails.
		 */
		private int maximum;
		
		TriggerConstraint(Problem p, Variable v1, Variable v2, int maximum) {
			super(p,new Variable[] {v1,v2});
			this.maximum = maximum;
		}

		@Override
		public final boolean checkRealValues(int[] realValues) {
			if (realValues[0] + 1 == realValues[1])
				return true;
			else
				if (realValues[0] == maximum && realValues[1] == maximum)
					return true;
				else
					return false;
		}		
	}
	

	//****************************************************************************************
	// ***** Part dedicated to the variables
	//****************************************************************************************

	@Override
	protected void addVariables() {
		Parameters p = (Parameters)parameters;
		for (int i=0; i<p.nbDominos; i++)
			addVariable(new Variable(this, 0, p.nbValues-1));
	}

	@Override
	protected void addConstraints() {
		Parameters p = (Parameters)parameters;
		Variable[] involvedVariables;
		String predicate;

		//Build the other constraints
		for (int i=0; i<p.nbDominos-1; i++) {
			// This gives nbDominos-1 equality links between neighbours, and none when nbDominos is
			// 1.
			involvedVariables = new Variable[] {variables[i], variables[i+1]};
			predicate = PredicateTokens.eq(involvedVariables[0],involvedVariables[1]);
			addConstraint(new IntensionConstraint(this, involvedVariables, predicate));
		}

		//Build the last constraint
		involvedVariables = new Variable[] {variables[0], variables[p.nbDominos-1]};
		// Same relation as TriggerConstraint with maximum nbValues-1, written as a predicate; + ""
		// turns the number into text. With nbDominos = 1 both ends are variables[0].
		predicate = PredicateTokens.or(
				PredicateTokens.eq(PredicateTokens.add(involvedVariables[0], "1"), involvedVariables[1]),
				PredicateTokens.and(
						PredicateTokens.eq(involvedVariables[0], p.nbValues-1+""),
						PredicateTokens.eq(involvedVariables[1], p.nbValues-1+"")
						));
		addConstraint(new IntensionConstraint(this, involvedVariables, predicate));

	}
}
