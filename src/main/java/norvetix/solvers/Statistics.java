package norvetix.solvers;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.tools.Stopwatch;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This is the root class of the statistics of a solver. It gathers the counters of the
 * preprocessing stage; subclasses gather the counters of search.
 */
public abstract class Statistics {

	/** The format used to write decimal numbers in results. */
	public static DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

	/** The solver to which the statistics are attached. */
	protected Solver solver;

	/** The stopwatch started when the statistics are built, and restarted when search starts. */
	protected Stopwatch stopwatch;

	/** The number of solutions found so far. */
	protected int nbFoundSolutions;

	/** Indicates if the problem has not been proved inconsistent by preprocessing. */
	protected boolean preproConsistency = true;

	protected long nbPreproConstraintChecks, nbPreproValidityChecks;

	protected long nbPreproPropagations, nbPreproRevisions, nbPreproUselessRevisions;

	/** The number of values in the domains when the statistics are built, and the number removed by preprocessing. */
	protected long nbInitialValues, nbPreproRemovedValues;

	protected double preproCpuTime, preproWckTime;

	protected double searchCpuTime, searchWckTime;

	public Statistics(Solver solver) {
		this.solver = solver;
		this.stopwatch = new Stopwatch();
		// This is counted when the statistics are built, so the solver's variables must already be
		// set. Removed values are measured from this moment.
		this.nbInitialValues = countValues();
	}

	/** Returns the number of values currently in the domains of the variables of the solver. */
	private long countValues() {
		long nb = 0;
		for (Variable variable : solver.getVariables())
			nb += variable.getCurrentDomainSize();
		return nb;
	}

	public int getNbFoundSolutions() {
		return nbFoundSolutions;
	}

	/** Sets the number of solutions found (solutions found by bounded searches at preprocessing are not kept). */
	public void setNbFoundSolutions(int nbFoundSolutions) {
		this.nbFoundSolutions = nbFoundSolutions;
	}

	/** Returns false if the problem has been proved inconsistent by preprocessing. */
	public boolean getPreproConsistency() {
		return preproConsistency;
	}

	public abstract long getNbAssignments();

	public abstract long getNbConstraintChecks();

	public abstract long getNbValidityChecks();

	public abstract long getNbPropagations();

	public abstract long getNbRevisions();

	public abstract long getNbUselessRevisions();

	/**
	 * Manages what is needed just after the preprocessing: the counters of the problem and of the
	 * preprocessing technique are recorded (and reset), and the stopwatch is restarted for search.
	 * 
	 * @param preproConsistency
	 *            true if the problem is (currently detected to be) consistent.
	 */
	protected void manageAfterPreprocessing(boolean preproConsistency) {
		this.preproConsistency = preproConsistency;
		// Times are read first, so recording the counters below does not count toward
		// preprocessing.
		preproCpuTime = stopwatch.getCurrentCpuTime();
		preproWckTime = stopwatch.getCurrentWallClockTime();
		// With 100 values at construction and 80 now, 20 values were removed.
		nbPreproRemovedValues = nbInitialValues - countValues();
		Problem problem = solver.getProblem();
		nbPreproConstraintChecks = problem.getNbConstraintChecks();
		nbPreproValidityChecks = problem.getNbValidityChecks();
		// The problem counters are reset only after they are read, so search counters start from
		// zero and exclude preprocessing.
		problem.resetCounters();
		PropagationTechnique technique = solver.getPreproPropagationTechnique();
		if (technique != null) {
			nbPreproPropagations = technique.getNbPropagations();
			nbPreproRevisions = technique.getNbRevisions();
			nbPreproUselessRevisions = technique.getNbUselessRevisions();
			// The technique counters are likewise read before being reset.
			technique.resetCounters();
		}
		// The stopwatch is restarted last, so search time excludes preprocessing and this
		// bookkeeping.
		stopwatch.start();
	}

	/** Manages what is needed just after each run. */
	protected abstract void initializeAfterRun();

	/** Returns the attributes of the preprocessing stage, to be written in the results document. */
	public Map<String, String> getMapOfPreproAttributes() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("nbConstraintChecks", "" + nbPreproConstraintChecks);
		// The validity check count is written only when it is positive.
		if (nbPreproValidityChecks > 0)
			map.put("nbValidityChecks", "" + nbPreproValidityChecks);
		map.put("nbPropagations", "" + nbPreproPropagations);
		map.put("nbRevisions", "" + nbPreproRevisions);
		map.put("nbUselessRevisions", "" + nbPreproUselessRevisions);
		map.put("nbRemovedValues", "" + nbPreproRemovedValues);
		map.put("detectedInconsistency", "" + !preproConsistency);
		// Times are divided by 1000, so 2500 is written "2.5".
		map.put("wckTime", "" + (preproWckTime / 1000.0));
		map.put("cpuTime", "" + (preproCpuTime / 1000.0));
		return map;
	}

	/** Returns the attributes of the current run, to be written in the results document. */
	public abstract Map<String, String> getMapOfSearchAttributes();

	/** Returns the cumulated attributes (preprocessing and all runs), to be written in the results document. */
	public abstract Map<String, String> getMapOfCumulatedAttributes();
}
