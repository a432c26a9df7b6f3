package norvetix.solvers;

import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * This class manages the runs of a solver. The configuration (search/restarts) gives the number of
 * runs (a negative number means no limit) and the cutoff of the first run (-1 means no cutoff); when
 * the configuration offers a factor, the cutoff is multiplied by it at each new run. The counter
 * compared with the cutoff is given by the solver (see Solver.getRestartCounter). The last allowed run
 * has no cutoff, so that a search with a limited number of runs remains complete.
 */
public class Restarter {

	private Solver solver;

	/** The number of runs to be performed. */
	private int nbRuns;

	/** The number of runs given by the configuration, brought back by reset. */
	private int configuredNbRuns;

	/** The cutoff of the first run (-1 for none). */
	private long cutoff;

	/** The factor applied to the cutoff at each new run. */
	private double factor;

	/** The kind of counter compared with the cutoff. */
	private int mode;

	/** The cutoff of the current run (-1 for none). */
	private long currentCutoff;

	/** The number of the current run (-1 before the first one). */
	private int idRun = -1;

	public Restarter(Solver solver) {
		this.solver = solver;
		int level = solver.getLevelInResolution();
		nbRuns = configuredNbRuns = ConfigurationManager.getInt(level, "search/restarts", "nbRuns");
		cutoff = ConfigurationManager.getInt(level, "search/restarts", "cutoff");
		factor = Solver.getDouble(level, "search/restarts", "factor", 1.0);
		mode = Solver.getInt(level, "search/restarts", "mode", 0);
		currentCutoff = cutoff;
	}

	/** Returns the number of the current run (-1 before the first one). */
	public int getIdRun() {
		return idRun;
	}

	/** Sets the number of runs to be performed (0 stops the resolution after the current run). */
	public void setNbRuns(int nbRuns) {
		this.nbRuns = nbRuns;
	}

	/** Sets the cutoff of the current run (-1 for none). */
	public void setCurrentCutoff(long currentCutoff) {
		this.currentCutoff = currentCutoff;
	}

	/** Prepares the restarter for a new sequence of runs (the number of runs is the configured one again). */
	public void reset() {
		nbRuns = configuredNbRuns;
		// With -1, the next startNewRun gives run 0, which keeps the configured cutoff.
		idRun = -1;
		currentCutoff = cutoff;
	}

	/** Returns true if another run is allowed. */
	public boolean hasNextRun() {
		// A negative number of runs means no limit. Otherwise idRun takes the values 0 to nbRuns -
		// 1, so 3 runs allow 0, 1 and 2, and 0 runs allow none.
		return nbRuns < 0 || idRun + 1 < nbRuns;
	}

	/** Starts a new run; the cutoff grows by the factor from the second run on. */
	public void startNewRun() {
		idRun++;
		// The first run keeps the configured cutoff, and a cutoff of 0 or -1 never grows. Rounding
		// up makes a small cutoff still grow: 10 with factor 1.5 gives 15, then 23 (22.5), then 35
		// (34.5).
		if (idRun > 0 && currentCutoff > 0)
			currentCutoff = (long) Math.ceil(currentCutoff * factor);
	}

	private boolean isLastRun() {
		// This is never true when the number of runs is negative (no limit).
		return nbRuns >= 0 && idRun == nbRuns - 1;
	}

	/** Returns true if the current run must be stopped because its cutoff has been reached. */
	public boolean isCurrentRunToBeStopped() {
		// The last allowed run is never stopped, so a search with a limited number of runs stays
		// complete.
		if (currentCutoff < 0 || isLastRun())
			return false;
		return solver.getRestartCounter(mode) >= currentCutoff;
	}
}
