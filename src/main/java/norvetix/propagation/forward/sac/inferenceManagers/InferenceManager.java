package norvetix.propagation.forward.sac.inferenceManagers;

import norvetix.exceptions.MissingImplementationException;
import norvetix.problem.Variable;
import norvetix.propagation.forward.sac.SingletonArcConsistencyWithDS;
import norvetix.propagation.forward.sac.inferenceManagers.inferenceUnits.InferenceUnit;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * Stores what a singleton test of <x,a> inferred on the other variables, and reapplies it later.
 */
public abstract class InferenceManager {

	/**
	 * The singleton arc consistency attached to this inference manager
	 */
	protected SingletonArcConsistencyWithDS singletonArcConsistency;

	/**
	 * Indicates if Strong Path Arc Consistency (SPAC) is maintained/exploited by this inference manager.
	 */
	protected boolean spac;

	public InferenceManager(SingletonArcConsistencyWithDS singletonArcConsistency) {
		this.singletonArcConsistency = singletonArcConsistency;
		// Reads attribute "spac" of key "<phase>/propagationTechnique" at the level of the
		// attached singleton arc consistency.
		this.spac= ConfigurationManager.getBoolean(singletonArcConsistency.getLevel(), singletonArcConsistency.getPhase()+"/"+"propagationTechnique", "spac");
	}

	/**
	 * @return The object encoding the information associated with the variable-value pair &lt;x,a&gt; and the variable y.
	 */
	public InferenceUnit getInferenceUnit(Variable x, int a, Variable y) {
		// Default throws; only managers that store units override it.
		throw new MissingImplementationException();
	}

	/**
	 * Used to exploit the information of &lt;x,a&gt; on the domains of the other variables
	 * @return <code>false</code> if a domain becomes empty, <code>true</code> otherwise
	 */
	public abstract boolean exploitInferences(Variable x, int a);

	/**
	 * Updates the inferences for variable x assigned to a
	 */
	public abstract void updateInferences(Variable x, int a);

	/**
	 * Remove all the inference stored in this inference manager
	 */
	public abstract void removeInferences();
}
