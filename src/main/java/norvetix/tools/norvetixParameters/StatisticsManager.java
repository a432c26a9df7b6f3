package norvetix.tools.norvetixParameters;

import norvetix.Resolution;
import norvetix.constants.XMLResults;
import norvetix.solvers.Solver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class gathers global statistics when several instances are solved: the numbers of
 * satisfiable, unsatisfiable, unknown, expired and crashed instances, the median CPU time of the
 * instances that did not crash, and the number of instances proved inconsistent by preprocessing.
 */
public class StatisticsManager {

	private Resolution resolution;

	private int nbSat, nbUnsat, nbUnknown, nbExpired, nbCrashed, nbAll, nbPreproInconsistencies;

	/** The CPU times (in ms) of the instances that did not crash. */
	private List<Long> cpuTimes = new ArrayList<Long>();

	public StatisticsManager(Resolution resolution) {
		this.resolution = resolution;
	}

	/** Updates the statistics with the instance that has just been solved (or that has crashed). */
	public void update(boolean crashed) {
		// A crashed instance is counted in nbAll but gets no CPU time and no outcome, so nbAll is
		// the sum of the five outcome counts.
		nbAll++;
		if (crashed) {
			nbCrashed++;
			return;
		}
		cpuTimes.add(resolution.getCurrentInstanceStopwatch().getCurrentCpuTime());
		Solver solver = resolution.getTopSolver();
		// The order matters: an instance with a solution counts as satisfiable even if the
		// exploration was full or the time expired, and as unsatisfiable only when fully explored
		// without a solution.
		if (solver.getStatistics().getNbFoundSolutions() > 0)
			nbSat++;
		else if (solver.isFullExploration())
			nbUnsat++;
		else if (resolution.isTimeExpired())
			nbExpired++;
		else
			nbUnknown++;
		// Counted on its own, whatever the outcome of the instance.
		if (!solver.getStatistics().getPreproConsistency())
			nbPreproInconsistencies++;
	}

	/** Returns the median of the CPU times (in seconds) of the instances that did not crash, 0 if none. */
	private double getMedianCpuTime() {
		if (cpuTimes.size() == 0)
			return 0;
		List<Long> times = new ArrayList<Long>(cpuTimes);
		Collections.sort(times);
		int n = times.size();
		// With an even count, the mean of the two middle times, e.g. {1000, 3000} ms gives 2000
		// ms, returned as 2.0 s.
		double median = n % 2 == 1 ? times.get(n / 2) : (times.get(n / 2 - 1) + times.get(n / 2)) / 2.0;
		return median / 1000.0;
	}

	/** Outputs the global statistics in the results document. */
	public void outputGlobalStatistics() {
		// A LinkedHashMap keeps the entries in the order in which they are put.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put(XMLResults.SAT, "" + nbSat);
		map.put(XMLResults.UNSAT, "" + nbUnsat);
		map.put(XMLResults.UNKNOWN, "" + nbUnknown);
		map.put(XMLResults.EXPIRED, "" + nbExpired);
		map.put(XMLResults.CRASHED, "" + nbCrashed);
		map.put(XMLResults.ALL, "" + nbAll);
		map.put(XMLResults.MEDIAN_CPU_TIME, "" + getMedianCpuTime());
		map.put(XMLResults.NB_PREPRO_INCONSISTENCIES, "" + nbPreproInconsistencies);
		resolution.getOutputManager().outputMap(XMLResults.GLOBAL, map, 0);
	}
}
