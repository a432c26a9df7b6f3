package norvetix.propagation.forward.sac.inferenceManagers;

import norvetix.constants.NorvetixConstants;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.sac.SingletonArcConsistencyWithDS;
import norvetix.propagation.forward.sac.inferenceManagers.inferenceUnits.InferenceUnit;
import norvetix.propagation.forward.sac.inferenceManagers.inferenceUnits.InferenceUnitBound;
import norvetix.solvers.Solver;
import norvetix.tools.elements.BoundedElements;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

/**
 * Keeps, for each variable and each of its two bounds, the first and last valid index of every
 * other domain seen when that bound was tested.
 */
public class InferenceManagerBound1 extends InferenceManager {

	/**
	 * The current minimal bounds of the variables
	 */
	protected int[] minBounds;

	/**
	 * The current maximal bounds of the variables
	 */
	protected int[] maxBounds;

	/**
	 * inferenceUnits[x][bound][y] is a structure on the domain of y, as a result of reducing the domain of x to a certain value (see <code>updateInferences(Variable x, int a)</code>)
	 */
	protected InferenceUnitBound[][][] inferenceUnits;
	/**
	 * The second parameter selects the bound slot (0 min, 1 max), not a value.
	 */
	public InferenceUnit getInferenceUnit(Variable x, int bound, Variable y){
		return inferenceUnits[x.getId()][bound][y.getId()];
	}

	public InferenceManagerBound1(SingletonArcConsistencyWithDS singletonArcConsistency) {
		super(singletonArcConsistency);
		Solver s = singletonArcConsistency.getSolver();
		int nbVariables = s.getNbVariables();

		// memory allocation
		inferenceUnits = new InferenceUnitBound[nbVariables][2][nbVariables];
		for (int i = 0; i < inferenceUnits.length; i++)
			for (int j = 0; j < inferenceUnits[i].length; j++)
				for (int k = 0; k < inferenceUnits[i][j].length; k++)
					inferenceUnits[i][j][k] = new InferenceUnitBound();

		minBounds = new int[nbVariables];
		maxBounds = new int[nbVariables];
		// -1 marks "no bound recorded"; whichBound relies on valid indexes being non-negative.
		Arrays.fill(minBounds, -1);
		Arrays.fill(maxBounds, -1);

	}

	/**
	 * Checks the bound (i.e., min, max, or none) associated with a variable-value pair.
	 * Returns <code>0</code> if <code>(x,a)</code> is a min bound,
	 * <code>1</code> if <code>(x,a)</code> is a max bound,
	 * <code>-1</code> otherwise.
	 */
	private int whichBound(Variable x, int a){
		// If the same index is both min and max, 0 is returned.
		if(minBounds[x.getId()] == a) return 0;
		if(maxBounds[x.getId()] == a) return 1;
		return -1;
	}

	/**
	 * Checks if all the consequence of an InferenceUnit is necessary
	 * For instance, values could have been removed (by other inferences)
	 * @param domain
	 * 		The domain of the concerned variable y
	 * @param inferenceUnit
	 * 		The inferenceUnitBound.
	 * @return
	 * 		The applicability of this InferenceUnit
	 */
	protected boolean mustConsider(Domain domain, InferenceUnitBound inferenceUnit) {
		// True when the recorded min or max index is no longer present, which is treated as a
		// modification of the domain.
		if(domain.hasIndex(inferenceUnit.getMin()) && domain.hasIndex(inferenceUnit.getMax()))
			return false;
		return true;
	}

	/**
	 * The first loop may empty the domain, but the second keeps at least one element.
	 */
	private void dealWithInferencesFor(Variable y, InferenceUnitBound inferenceUnit) {
		Domain domainOfY = y.getDomain();
		Elements elements = domainOfY.getElements();
		// Bounded elements are cut at the current depth in one step, and other representations are
		// reduced element by element.
		if(elements instanceof BoundedElements) {
			int depth = singletonArcConsistency.getSolver().getCurrentDepth();
			((BoundedElements) elements).removeUpTo(inferenceUnit.getMin(),depth);
			((BoundedElements) elements).removeDownTo(inferenceUnit.getMax(), depth);
		} else {
			// we remove the first values of the domain until the found index is a valid index according to inferenceUnit
			while(elements.getNbPresentElements() > 0 && inferenceUnit.isAbsent(elements.getFirstPresent()))
				domainOfY.removeElementAt(elements.getFirstPresent());
			// we remove the last values of the domain until the found index is a valid index according to inferenceUnit
			while(elements.getNbPresentElements() > 1 && inferenceUnit.isAbsent(elements.getLastPresent()))
				domainOfY.removeElementAt(elements.getLastPresent());
		}
		// If there are some modifications on the domain of y, we add it to the propagation set
		if(mustConsider(domainOfY, inferenceUnit))
			singletonArcConsistency.getPropagationSet().initAfterModificationOf(y);
	}

	/**
	 * This method implements SPAC optimization: the min (resp. max) bound of x is removed when it is current
	 * and the value of prevVar is absent from the inference unit of this bound.
	 */
	private void dealWithSpacInferencesFor(Variable x, Variable prevVar, int prevVal) {
		int currVar = x.getId();
		Domain domainOfX = x.getDomain();
		// The size before SPAC tells whether x must be added to the propagation set.
		int sizeOfXBeforeSPAC = domainOfX.getCurrentSize();

		// SPAC during the query of min(D(x))
		int min = minBounds[currVar];
		if(min != -1 && domainOfX.getFirstValidIndex() == min) { // min(D(x)) is a (local) min bound because prevVariable was instantiated to a min value
			// if there is bounded domain consistency on (x,min) w.r.t. prevVar, then it is SPAC.
			if(inferenceUnits[currVar][0][prevVar.getId()].isAbsent(prevVal))
				domainOfX.removeElementAt(min);
		}

		// symmetry, considering max(D(x))
		int max = maxBounds[currVar];
		if(max != -1 && domainOfX.getLastValidIndex() == max) { // max(D(x)) is a (local) max bound because prevVariable was instantiated to a max value
			// if there is bounded domain consistency on (x,max) w.r.t. prevVar, then it is SPAC.
			if(inferenceUnits[currVar][1][prevVar.getId()].isAbsent(prevVal))
				domainOfX.removeElementAt(max);
		}

		// If there are some modifications on the domain of x, we add it to the propagation set
		if(sizeOfXBeforeSPAC != domainOfX.getCurrentSize())
			singletonArcConsistency.getPropagationSet().initAfterModificationOf(x);
	}

	/**
	 *
	 * @param x The variable assigned
	 * @param a The value assigned
	 */
	public boolean exploitInferences(Variable x, int a){
		assert singletonArcConsistency.getPropagationSet().controlClear() && x.isAssigned();

		// does x=a has some information ?
		final int bound = whichBound(x, a);
		// With no stored bound, x is still queued.
		if(bound == -1) { //in this case, we are just interested in (strong) path inverse consistency
			// two cases exist:
			// - if there is not (strong) path inverse consistency, x is added to the propagation set
			// - otherwise, nothing has to be done, but frequently, there exists some other (future) variables that are min or max.
			// However, for these variables, no information is stored since there is not possible reductions potentially achievable
			singletonArcConsistency.getPropagationSet().initAfterModificationOf(x);

			// Without SPAC nothing more is inferred; with SPAC only the SPAC step runs below.
			if(!spac) return true;
		}
		//	Update the boundedDomain of variables
		Variable[] variables =  singletonArcConsistency.getSolver().getVariables();
		for (int i = 0; i < variables.length; i++) {
			Variable y = variables[i];
			if(!y.isAssigned()) {
				if(bound != -1)
					dealWithInferencesFor(y,inferenceUnits[x.getId()][bound][i]);

				if(spac) // SPAC
					dealWithSpacInferencesFor(y, x, a);

				// The propagation set is cleared on a wipeout so the next call's controlClear
				// assertion holds.
				if( variables[i].getDomain().isEmpty() ){
					singletonArcConsistency.getPropagationSet().clear();
					return false;
				}
			}
		}
		return true;
	}

	public void updateInferences(Variable x, int a) {
		final NorvetixConstants.MinMaxNo mode = singletonArcConsistency.getCurrentMinMaxNo();
		assert mode != NorvetixConstants.MinMaxNo.NO && x.isAssigned();

		final int bound = mode.isMin() ? 0 : 1; //0 if (x,a) is stored as a min bound
		// A new test of the same bound overwrites the previous index.
		if(bound == 0) minBounds[x.getId()] = a;
		else maxBounds[x.getId()] = a;

		//	Compute the boundedDomain of the other variables
		Variable[] variables =  singletonArcConsistency.getSolver().getVariables();
		for (int i = 0; i < variables.length; i++) {
			Variable y = variables[i];
			// Units of assigned variables keep their older contents.
			if( !y.isAssigned()){
				// computing the bounds of y
				Domain domainOfY = y.getDomain();
				// Snapshots the first and last valid index of y after x=a.
				inferenceUnits[x.getId()][bound][i].set(a,domainOfY.getFirstValidIndex(),domainOfY.getLastValidIndex() );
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
