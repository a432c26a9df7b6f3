package norvetix.propagation.supportManagers;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit3;

/**
 * The support manager of AC3: supports are sought with residues (see SupportManager), and the units (SupportUnit3)
 * seek path supports from scratch.
 */
public class SupportManager3 extends SupportManager {

	@Override
	protected SupportUnit buildSupportUnit(Constraint constraint, Variable variable) {
		// Called only for constraints involving another variable, so each unit built here has at
		// least one variable besides the given one.
		return new SupportUnit3(this, constraint, variable);
	}
}
