package norvetix.abstraction;

import norvetix.Resolution;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;

import java.util.Collection;
import java.util.LinkedList;

/**
 * This class allows to manage an abstraction run. It allows to:<br>
 * 1) have access to the concrete problem,<br>
 * 2) have access to the abstract problem,<br>
 * 3) add approximation relations between concrete and abstract domains,
 * especially; one have access to the concrete solver and we can more or less
 * guide it; the second aspect is the use of a concretizator to retrieve
 * elements in the concrete domains from their abstract counterparts. Note that
 * a concretizator needs to be associated to each concrete domain on which it is
 * applied.
 */
public abstract class AbstractionManager {

	/****************************************************************************
	 * Resolution
	 ***************************************************************************/

	private Resolution resolution;

	public Resolution getResolution() {
		return resolution;
	}

	/**
	 * The concrete problem and solver sit at this level of the resolution, and the abstract ones
	 * at the next level (levelInResolution + 1).
	 */
	private int levelInResolution;

	/**
	 * @return the level of the current resolution at which this manager is
	 *         attached
	 */
	public int getLevelInResolution() {
		return levelInResolution;
	}

	/****************************************************************************
	 * Approximation relations
	 ***************************************************************************/

	private ApproximationRelation[] approximationRelations;

	public ApproximationRelation[] getApproximationRelations() {
		return approximationRelations;
	}

	/****************************************************************************
	 * Concrete and abstract problems
	 ***************************************************************************/

	/**
	 * @return the problem in the current resolution corresponding to the level
	 *         of the concrete resolution
	 */
	protected Problem getConcreteProblem() {
		return resolution.getProblem(levelInResolution);
	}

	/**
	 * @return the problem in the current resolution corresponding to the level
	 *         of the abstract resolution
	 */
	protected Problem getAbstractProblem() {
		return resolution.getProblem(levelInResolution + 1);
	}

	/**
	 * Allows to have access to the concrete solver associated with the concrete
	 * problem
	 */
	public Solver getConcreteSolver() {
		return resolution.getSolver(levelInResolution);
	}

	/**
	 * Allows to have access to the abstract solver associated with the abstract
	 * problem.
	 */
	protected Solver getAbstractSolver() {
		return resolution.getSolver(levelInResolution + 1);
	}

	/****************************************************************************
	 * Concretizators
	 ***************************************************************************/

	/** An array with all the concretizators */
	private Concretizator[] concretizators;

	/**
	 * @param concreteVariableId
	 *            the id of a concrete variable, which is the same as its domain
	 *            id
	 * @return the concretizator associated with the specified concrete variable
	 *         id
	 */
	protected Concretizator getConcretizator(int concreteVariableId) {
		// Indexed by concrete variable id. attachTo fills the array in the order of
		// getVariables(), so a variable's id must equal its position there. The array is null
		// until attachTo has run.
		return concretizators[concreteVariableId];
	}

	/****************************************************************************
	 * Adding and managing approximation relations
	 ***************************************************************************/

	protected abstract void addApproximationRelations();

	/**
	 * Relations get their id in the order they are added, so after attachTo each id equals its
	 * position in approximationRelations.
	 */
	private Collection<ApproximationRelation> collectedRelations = new LinkedList<ApproximationRelation>();

	public final void addApproximationRelation(ApproximationRelation approxRel) {
		// The id is the size before adding, so the first relation gets 0, the second 1, and so on.
		approxRel.setId(collectedRelations.size());
		collectedRelations.add(approxRel);
	}

	/****************************************************************************
	 * Running this manager for its corresponding resolution
	 ***************************************************************************/

	public void attachTo(Resolution resolution, int levelInCurrentResolution) {
		// Must be called before any other method: every getter and runConcreteSolver depend on
		// resolution, the level and the arrays built here. Relations added after this call are not
		// copied into approximationRelations.
		this.resolution = resolution;
		this.levelInResolution = levelInCurrentResolution;

		// One concretizator per concrete variable, each wrapping that variable's domain.
		Variable[] concreteVariables = getConcreteProblem().getVariables();
		concretizators = new Concretizator[concreteVariables.length];
		for (int i = 0; i < concretizators.length; i++)
			concretizators[i] = new Concretizator(this, concreteVariables[i].getDomain());

		// we add all approximation relations (from concrete towards abstract)
		addApproximationRelations();

		// and update this.approximationRelations
		approximationRelations = collectedRelations.toArray(new ApproximationRelation[0]);
	}

	/**
	 * Requires attachTo. The order matters: flags are cleared so the first relation touching a
	 * domain overwrites it instead of intersecting with stale marks. Then untouched domains are
	 * reset, and only then are domains initialized.
	 */
	public void runConcreteSolver() {
		// 1) we set all concretizator to the state : not started yet
		for (int i = 0; i < concretizators.length; i++)
			concretizators[i].setStartedConcretization(false);

		// 2) then, we ask each abstract relation to update its concrete problem
		for (int i = 0; i < approximationRelations.length; i++)
			approximationRelations[i].updateConcreteProblem();

		// 3) domains untouched by every relation keep all their elements, then
		// each domain is initialized, stopping at the first empty one
		boolean emptyDomain = false;
		// Stops at the first domain whose initialization yields 0. Later domains are then not
		// initialized for this run, and the solver is not called.
		for (int i = 0; !emptyDomain && i < concretizators.length; i++) {
			// A domain no relation touched may still hold marks from a previous run, so it is
			// reset to all present.
			if (!concretizators[i].isStartedConcretization())
				concretizators[i].setElementsTo(true); // keeps all elements
				// in the domain

			emptyDomain = concretizators[i].finishInitialization() == 0;
		}

		// 4) at last, we run the concrete solver (but only in case of no empty
		// domains at this point)
		if (!emptyDomain)
			getConcreteSolver().solve();
	}

	/****************************************************************************
	 * Display
	 ***************************************************************************/

	public void display() {
		// Requires attachTo; before it the array is null.
		for (int i = 0; i < approximationRelations.length; i++)
			approximationRelations[i].display();
	}
}
