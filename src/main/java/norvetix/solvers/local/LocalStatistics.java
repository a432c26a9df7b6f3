package norvetix.solvers.local;

import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.solvers.Solver;
import norvetix.solvers.Statistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistics for local search. Search counters add up over runs, prepro counters come from the
 * parent class, and the cumulative fields grow after each run.
 */
public class LocalStatistics extends Statistics {

	/**
	 * The number of times constraint-checks have been performed during the consistency checking before search starts.
	 */
	protected long nbInitialSearchConstraintChecks;

	/**************************************************************************************
	 * Complementary information used in search
	 *************************************************************************************/
	
	/**
	 * The number of times constraint-checks have been performed during search.
	 */
	protected long nbSearchConstraintChecks;

	/**
	 * The number of times validity-checks have been performed during search.
	 */
	protected long nbSearchValidityChecks;

	/**
	 * The number of times propagations have been performed during search.
	 */
	protected long nbSearchPropagations;

	/**
	 * The number of times constraints have been revised during search.
	 */
	protected long nbSearchRevisions;

	/**
	 * The number of times constraints have been useless revised during search.
	 */
	protected long nbSearchUselessRevisions;

	/**************************************************************************************
	 * Cumulative information
	 *************************************************************************************/

	/**
	 * The number of times constraint-checks have been performed where cumulation is done on all runs.
	 */
	protected long nbConstraintChecks;

	/**
	 * The number of times validity-checks have been performed where cumulation is done on all runs.
	 */
	protected long nbValidityChecks;

	/**
	 * The number of times propagations have been performed where cumulation is done on all runs.
	 */
	protected long nbPropagations;

	/**
	 * The number of times constraints have been revised where cumulation is done on all runs.
	 */
	protected long nbRevisions;

	/**
	 * The number of times constraints have been useless revised where cumulation is done on all runs.
	 */
	protected long nbUselessRevisions;

	/**
	 * The number of assignments.
	 */
	protected long nbAssignments;

	/**
	 * The number of failed assignments.
	 */
	protected long nbFailedAssignments;

	/**
	 * The number of backtracks.
	 */
	protected long nbBacktracks;

	/**
	 * Builds the statistics manager.
	 * 
	 * @param solver
	 *            The solver to which is attached the statistics manager.
	 */
	public LocalStatistics(Solver solver) {
		super(solver);
	}



	/**
	 * @return The number of assignments that have been performed.
	 */
	@Override
	public long getNbAssignments() {
		// Counts steps reported through incrementNbAssignments, restarting from zero after
		// preprocessing.
		return nbAssignments;
	}

	/**
	 * @return The number of failed assignments that have been performed.
	 */
	public long getNbFailedAssignments() {
		return nbFailedAssignments;
	}

	/**
	 * Reset the number of failed assignments
	 */
	public void resetNbFailedAssignments() {
		// Only the failed count is reset; nbAssignments keeps growing.
		nbFailedAssignments = 0;
	}

	
	/**
	 * @return The number of backtracks that have been performed.
	 */
	public long getNbBacktracks() {
		return nbBacktracks;
	}

	/**************************************************************************************
	 * Increment / decrement tool for statistics
	 *************************************************************************************/

	/**
	 * Increment the number of assignments.
	 */
	public void incrementNbAssignments() {
		nbAssignments++;
	}

	/**
	 * Decrement the number of assignments.
	 */
	public void decrementNbAssignments() {
		nbAssignments--;
	}
	
	/**
	 * Increment the number of failed assignments.
	 */
	public void incrementNbFailedAssignments() {
		nbFailedAssignments++;
	}

	/**
	 * Increment the number of backtracks.
	 */
	public void incrementNbBacktracks() {
		nbBacktracks++;
	}

	/**************************************************************************************
	 * Basic Methods
	 *************************************************************************************/

	/**
	 * @see norvetix.solvers.Statistics#getNbConstraintChecks()
	 */
	@Override
	public long getNbConstraintChecks() {
		// Sums prepro and search counts. It does not read the cumulative field nbConstraintChecks.
		return nbPreproConstraintChecks + nbSearchConstraintChecks;
	}

	/**
	 * @see norvetix.solvers.Statistics#getNbValidityChecks()
	 */
	@Override
	public long getNbValidityChecks() {
		return nbPreproValidityChecks + nbSearchValidityChecks;
	}

	/**
	 * @see norvetix.solvers.Statistics#getNbPropagations()
	 */
	@Override
	public long getNbPropagations() {
		// Only the constraint-check and validity-check search counters are increased in this
		// class, so here this returns the prepro count unless nbSearchPropagations is set
		// elsewhere.
		return nbPreproPropagations + nbSearchPropagations;
	}

	/**
	 * @see norvetix.solvers.Statistics#getNbRevisions()
	 */
	@Override
	public long getNbRevisions() {
		return nbPreproRevisions + nbSearchRevisions;
	}

	/**
	 * @see norvetix.solvers.Statistics#getNbUselessRevisions()
	 */
	@Override
	public long getNbUselessRevisions() {
		return nbPreproUselessRevisions + nbSearchUselessRevisions;
	}

	
	public void setInitialSearchConstraintChecks(long nbChecks) {
		nbInitialSearchConstraintChecks = nbChecks;
	}
	
	
	/**************************************************************************************
	 * Listener
	 *************************************************************************************/

	/**
	 * Manages what is needed just after the consistency checking preprocessing.
	 * 
	 * @param preproConsistency
	 *            true if the problem is (currently detected to be) consistent.
	 */
	@Override
	protected void manageAfterPreprocessing(boolean preproConsistency) {
		super.manageAfterPreprocessing(preproConsistency);
		// Assignments restart from zero once preprocessing ends, so only search steps are counted.
		nbAssignments = 0l;
	}

	/**
	 * Manages what is needed (to be) done just after the run.
	 */
	@Override
	protected void initializeAfterRun() {
		Problem problem = solver.getProblem();
		// Times come from the inherited stopwatch; the trace divides them by 1000.0.
		searchCpuTime = stopwatch.getCurrentCpuTime();
		searchWckTime = stopwatch.getCurrentWallClockTime();
		// The problem's check counts go into the search totals before the cumulative sums, so
		// those sums include this run.
		nbSearchConstraintChecks += problem.getNbConstraintChecks();
		nbSearchValidityChecks += problem.getNbValidityChecks();
		nbConstraintChecks += nbPreproConstraintChecks + nbSearchConstraintChecks;
		nbValidityChecks += nbPreproValidityChecks + nbSearchValidityChecks;
		nbPropagations += nbPreproPropagations + nbSearchPropagations;
		nbRevisions += nbPreproRevisions + nbSearchRevisions;
		nbUselessRevisions += nbPreproUselessRevisions + nbSearchUselessRevisions;
	}

	/**************************************************************************************
	 * Trace
	 *************************************************************************************/

	@Override
	public Map<String,String> getMapOfSearchAttributes() {
		// LinkedHashMap keeps insertion order, so attributes appear in the trace in the order they
		// are put.
		Map<String, String> map = new LinkedHashMap<String,String>();
		int run = solver.getRestarter().getIdRun();
		// A run id of -1 is reported as "all".
		map.put("run", (run == -1) ? "all" : "" + run);			
		map.put("nbConstraintChecks", ""+nbSearchConstraintChecks);
		// Emitted only when setInitialSearchConstraintChecks stored a non-zero count.
		if(nbInitialSearchConstraintChecks != 0)
			map.put("nbBeforeConstraintsChecks", ""+ nbInitialSearchConstraintChecks);
		map.put("nbAssignments", "" + nbAssignments);		
		map.put("wckTime", "" + (searchWckTime / 1000.0));
		map.put("cpuTime", "" + (searchCpuTime / 1000.0));
		map.put("mem", Toolkit.getFormattedUsedMemorySize());
		return map;
	}
	
	@Override
	public Map<String,String> getMapOfCumulatedAttributes() {
		Map<String, String> map = new LinkedHashMap<String,String>();
		// Uses the getters (prepro plus search), not the cumulative fields such as
		// nbConstraintChecks.
		map.put("nbConstraintChecks", ""+getNbConstraintChecks());
		map.put("nbValidityChecks", ""+getNbValidityChecks());
		map.put("nbPropagations", ""+getNbPropagations());
		map.put("nbRevisions", ""+getNbRevisions());
		map.put("nbUselessRevisions", ""+getNbUselessRevisions());
		return map;
	}

}
