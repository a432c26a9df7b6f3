package norvetix.propagation.forward.sac.inferenceManagers;

import norvetix.constants.NorvetixConstants;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.sac.SingletonArcConsistencyWithDS;
import norvetix.propagation.forward.sac.inferenceManagers.inferenceUnits.InferenceUnit;
import norvetix.propagation.forward.sac.inferenceManagers.inferenceUnits.InferenceUnitFull;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

/**
 * Keeps the full set of absent indexes of every future variable for each tested bound, not only
 * the two ends.
 */
public class InferenceManagerBoundFull extends InferenceManager {

	/**
	 * The current minimal bounds of the variables
	 */
	protected int[] minBounds;

	/**
	 * The current maximal bounds of the variables
	 */
	protected int[] maxBounds;

	/**
	 * For each variable x, inferenceUnits[x][bound][y] is a structure on the domain of y, as a result of reducing the domain of x to a certain value (see <code>updateInferences(Variable x, int a)</code>)
	 * The value of bound is 0 if <code>(x,a)</code> is a min bound, 1 if it is a max bound.
	 */
	protected InferenceUnitFull[][][] inferenceUnits;

	/**
	 * The second parameter selects the bound slot (0 min, 1 max).
	 */
	public InferenceUnit getInferenceUnit(Variable x, int bound, Variable y){
		return inferenceUnits[x.getId()][bound][y.getId()];
	}

	public InferenceManagerBoundFull(SingletonArcConsistencyWithDS singletonArcConsistency) {
		super(singletonArcConsistency);

		Variable[] variables =  singletonArcConsistency.getSolver().getVariables();
		int nbVariables = variables.length;

		// memory allocation
		inferenceUnits = new InferenceUnitFull[nbVariables][2][nbVariables];
		for (int i = 0; i < inferenceUnits.length; i++)
			for (int j = 0; j < inferenceUnits[i].length; j++)
				for (int k = 0; k < inferenceUnits[i][j].length; k++)
					inferenceUnits[i][j][k] = new InferenceUnitFull(variables[k].getDomain().getElements().getMaximumSize());

		minBounds = new int[nbVariables];
		maxBounds = new int[nbVariables];
		Arrays.fill(minBounds, -1);
		Arrays.fill(maxBounds, -1);
	}

	/**
	 * Checks the bound (i.e., min, max, or none) associated with a variable-value pair.
	 * Returns <code>0</code> if <code>(x,a)</code> is a min bound,
	 * <code>1</code> if <code>(x,a)</code> is a max bound,
	 * <code>-1</code> otherwise.
	 */
	public int whichBound(Variable x, int a){
		if(minBounds[x.getId()] == a) return 0;
		if(maxBounds[x.getId()] == a) return 1;
		return -1;
	}

	public boolean exploitInferences(Variable x, int a){
		assert x.isAssigned() && singletonArcConsistency.getPropagationSet().controlClear();

		final int bound = whichBound(x, a);
		// Unlike the bound-only manager, no SPAC step is done here.
		if(bound == -1) { //in this case, we are just interested in (strong) path inverse consistency
			singletonArcConsistency.getPropagationSet().initAfterModificationOf(x);
			return true;
		}

		//	Update the boundedDomain of variables
		if(inferenceUnits[x.getId()][bound][x.getId()].isModified())
			singletonArcConsistency.getPropagationSet().initAfterModificationOf(x);

		VariableManager variableManager = singletonArcConsistency.getSolver().getVariableManager();
		for(Variable variableToRevise = variableManager.getFirstFutureVariable(); variableToRevise != null; variableToRevise = variableManager.getNextFutureVariableAfter(variableToRevise)) {
			InferenceUnitFull inferenceUnit = inferenceUnits[x.getId()][bound][variableToRevise.getId()];
			Domain domain = variableToRevise.getDomain();
			Elements elements = domain.getElements();
			int currentIndex = elements.getFirstPresent();
			while(currentIndex != -1) {
				if(inferenceUnit.isAbsent(currentIndex)) {
					domain.removeElementAt(currentIndex);
				}
				currentIndex = elements.getNextPresent(currentIndex);
			}
			// The propagation set is cleared on a wipeout so the set is empty when false is
			// returned.
			if( domain.isEmpty()) {
				singletonArcConsistency.getPropagationSet().clear();
				return false;
			}
			// A variable is queued only when its unit is flagged modified.
			if( inferenceUnit.isModified())
				singletonArcConsistency.getPropagationSet().initAfterModificationOf(variableToRevise);
		}
		return true;
	}

	public void updateInferences(Variable x, int a) {
		final NorvetixConstants.MinMaxNo mode = singletonArcConsistency.getCurrentMinMaxNo();
		assert mode != NorvetixConstants.MinMaxNo.NO && x.isAssigned();

		final int bound = mode.isMin() ? 0 : 1; //0 if (x,a) is stored as a min bound
		if(bound == 0) minBounds[x.getId()] = a;
		else maxBounds[x.getId()] = a;

		// first, we collect possible inferences (absent values) for all future variables
		VariableManager variableManager = singletonArcConsistency.getSolver().getVariableManager();
		for(Variable y = variableManager.getFirstFutureVariable(); y != null; y = variableManager.getNextFutureVariableAfter(y)) {
			InferenceUnitFull inferenceUnit = inferenceUnits[x.getId()][bound][y.getId()];

			// The unit is cleared first so absents from an earlier test of this bound do not
			// persist.
			inferenceUnit.clear(x.getId(),a,y.getId());
			Domain domain = y.getDomain();
			Elements elements = domain.getElements();

			// Records every currently absent index, including those removed before x=a was tested.
			int currentIndex = elements.getLastAbsent();
			while(currentIndex != -1) {
				inferenceUnit.addAbsent(currentIndex);
				currentIndex = elements.getPrevAbsent(currentIndex);
			}
		}
	}

	public void removeInferences() {
		for (int i = 0; i < inferenceUnits.length; i++)
			for (int j = 0; j < inferenceUnits[i].length; j++)
				for (int k = 0; k < inferenceUnits[i][j].length; k++)
					inferenceUnits[i][j][k].clear(i,j,k);

		// Resets the bounds so whichBound returns -1 until new inferences are recorded.
		Arrays.fill(minBounds, -1);
		Arrays.fill(maxBounds, -1);
	}
}
