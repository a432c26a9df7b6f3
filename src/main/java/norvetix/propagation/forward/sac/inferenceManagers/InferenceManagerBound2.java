/*
 * Records and applies bound inferences like its parent, but uses each unit's modified flag to
 * decide whether a variable is re-propagated. The extra update takes the min/max mode as an
 * argument. Under SPAC it also narrows stored units of other variables whose remembered bound
 * value is gone, and queues those pairs. This requires the attached consistency object to be a
 * SingletonArcConsistencySDS.
 */
package norvetix.propagation.forward.sac.inferenceManagers;

import norvetix.constants.NorvetixConstants;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.sac.SingletonArcConsistencySDS;
import norvetix.propagation.forward.sac.SingletonArcConsistencyWithDS;
import norvetix.propagation.forward.sac.inferenceManagers.inferenceUnits.InferenceUnitBound;

public class InferenceManagerBound2 extends InferenceManagerBound1 {

	public InferenceManagerBound2(SingletonArcConsistencyWithDS singletonArcConsistency) {
		super(singletonArcConsistency);
	}

	@Override
	protected boolean mustConsider(Domain domain, InferenceUnitBound inferenceUnit) {
		// Replaces the parent's domain-membership test, so y is queued only when its unit was
		// flagged modified since the last update.
		return inferenceUnit.isModified();
	}

	public void updateInferences(Variable x, int a, NorvetixConstants.MinMaxNo mode) {
		assert mode != NorvetixConstants.MinMaxNo.NO && x.isAssigned();
		int bound = mode.isMin()? 0:1; // 0 if (x,a) is stored as a min bound (in minBounds[])
		if(bound == 0) minBounds[x.getId()] = a;
		else maxBounds[x.getId()] = a;

		// x is assigned and skipped by the loop below, so its own unit's flag is reset here.
		inferenceUnits[x.getId()][bound][x.getId()].setModified(false);

		Variable[] variables =  singletonArcConsistency.getSolver().getVariables();
		for (int i = 0; i < variables.length; i++) {
			Variable y = variables[i];
			if( !y.isAssigned()){
				Domain domain = y.getDomain();
				inferenceUnits[x.getId()][bound][i].set(a,domain.getFirstValidIndex(),domain.getLastValidIndex());
				inferenceUnits[x.getId()][bound][i].setModified(false);

				if(spac) // SPAC
					if(minBounds[i] != -1 && !domain.hasIndex(minBounds[i])) {
						InferenceUnitBound iub = inferenceUnits[i][0][x.getId()];
						// Only when a is that unit's lowest index for x is the edge moved up by
						// one; the max case below mirrors this downward.
						if(iub.getMin() == a) {
							iub.incrementMin();
							// we add <y,c> to the queue movements (to propagate the change)
							((SingletonArcConsistencySDS) singletonArcConsistency).getQueue().add(variables[i],minBounds[i]);
						}
					}
				if(spac) // SPAC
					if(maxBounds[i] != -1 && !domain.hasIndex(maxBounds[i])) {
						InferenceUnitBound iub = inferenceUnits[i][1][x.getId()];
						if(iub.getMax() == a) {
							iub.decrementMax();
							// we add <y,d> to the queue movements (to propagate the change)
							((SingletonArcConsistencySDS) singletonArcConsistency).getQueue().add(variables[i],maxBounds[i]);
						}
					}
			}
		}
	}
}
