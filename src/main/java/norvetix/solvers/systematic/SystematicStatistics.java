/*
 * Counts the work of a systematic solver and reports it as ordered string maps. Search-step
 * counters such as assignments and backtracks change through the increment, update and reset
 * methods. The check, propagation and revision counters are added in initializeAfterRun from the
 * problem and the search propagation technique. The overriding getters add the preprocessing part
 * kept by the parent to the search part, and getMapOfCumulatedAttributes reports those sums.
 * getMapOfSearchAttributes reports only the search part, plus depth, node and learning figures
 * read from the solver.
 */
package norvetix.solvers.systematic;

import norvetix.instance.Toolkit;
import norvetix.learning.ReductionOperator;
import norvetix.learning.StateEquivalenceManager;
import norvetix.learning.StateRecordingManager;
import norvetix.problem.Problem;
import norvetix.propagation.forward.ArcConsistency;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.Statistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *	This class extends <code>Statistics</code> which defines specific statistics for systematic solvers.
 */
public class SystematicStatistics extends Statistics
{
	/**
	 * nb of constraint checks done before search
	 */
	protected long nbBeforeSearchConstraintChecks;

	/**
	 * These and the search counters below are filled only in initializeAfterRun, by adding the
	 * figures read from the problem and the search propagation technique.
	 */
	protected long nbSearchConstraintChecks, nbSearchValidityChecks;
	
	protected long nbSearchRestorations;
	
	protected long nbSearchPropagations, nbSearchRevisions, nbSearchUselessRevisions, nbSearchSingletonTests, nbSearchEffectiveSingletonTests;

	/**
	 * Running totals of preprocessing plus search figures, added to in initializeAfterRun; the
	 * overriding getters compute their sums from the parts instead of reading these fields.
	 */
	protected long nbConstraintChecks, nbValidityChecks, nbPropagations, nbRevisions, nbUselessRevisions;
	
	/**
	 * number of assignments done during search
	 */
	protected long nbAssignments;
	
	protected long nbFailedAssignments;
	
	protected long nbBacktracks;
	
	/**
	 * Kept with its systematic type so the restarter, depths, nogood manager and state recording
	 * manager can be read without casts.
	 */
	protected SystematicSolver solver;
	
	public SystematicStatistics(SystematicSolver solver) {
		super(solver);
		this.solver = solver;		
	}

	/**
	 * Note that the nb of singleton tests is subtracted
	 */
	public long getNbAssignments() {
		// For example, 120 counted assignments and 20 singleton tests give 100.
		return nbAssignments - nbSearchSingletonTests;
	}
	
	public long getNbFailedAssignments() {
		return nbFailedAssignments;
	}
	
    public void resetNbFailedAssignments() {
		nbFailedAssignments = 0;
	}

	public long getNbBacktracks() {
		return nbBacktracks;
	}
	
	public void incrementNbAssignments() {
		nbAssignments++;
   	}
	
    public void updateNbAssignments(int offset) {
    	// The offset is signed, so a negative value takes assignments back off the count.
    	nbAssignments += offset;
    }
    
    public void incrementNbFailedAssignments() {
		nbFailedAssignments++;
	}
    
    public void incrementNbBacktracks() {
		nbBacktracks++;
	}
    
    public void resetNbBacktracks() {
		nbBacktracks = 0;
	}

    @Override
	public long getNbConstraintChecks() {
		// This sum has three parts: checks set before search through
		// setNbBeforeSearchConstraintChecks are counted too.
		return nbPreproConstraintChecks + nbBeforeSearchConstraintChecks + nbSearchConstraintChecks;
	}
    
    @Override
	public long getNbValidityChecks() {
		return nbPreproValidityChecks + nbSearchValidityChecks;
	}

    @Override
	public long getNbPropagations() {
		return nbPreproPropagations + nbSearchPropagations;
	}

    @Override
	public long getNbRevisions() {
		return nbPreproRevisions + nbSearchRevisions;
	}

    @Override
	public long getNbUselessRevisions() {
		return nbPreproUselessRevisions + nbSearchUselessRevisions;
	}
    
    public void setNbBeforeSearchConstraintChecks(long nb) {
    	nbBeforeSearchConstraintChecks = nb;
    }
    
    @Override
    protected void manageAfterPreprocessing(boolean preproConsistency) {
		super.manageAfterPreprocessing(preproConsistency);
		// Zeroing after the parent's handling means assignments made during preprocessing are left
		// out of the search count.
		nbAssignments = 0;
	}
    	
	@Override
	protected void initializeAfterRun() {
		Problem problem = solver.getProblem();
		// Times are taken from the stopwatch when the run ends; the search map divides them by
		// 1000.0.
		searchCpuTime = stopwatch.getCurrentCpuTime();
		searchWckTime = stopwatch.getCurrentWallClockTime();
		
		nbSearchConstraintChecks += problem.getNbConstraintChecks();
		nbSearchValidityChecks += problem.getNbValidityChecks();
		// Restorations are reached through the support manager, which this type provides, so other
		// techniques add none.
		if(problem.getSolver().getSearchPropagationTechnique() instanceof ForwardPropagationTechnique) {
			nbSearchRestorations += ((ForwardPropagationTechnique) problem.getSolver().getSearchPropagationTechnique()).getSupportManager().getNbEffectiveRestorations();
		}
		nbSearchPropagations += solver.getSearchPropagationTechnique().getNbPropagations();
		nbSearchRevisions += solver.getSearchPropagationTechnique().getNbRevisions();
		nbSearchUselessRevisions += solver.getSearchPropagationTechnique().getNbUselessRevisions();
		// Singleton counts are added only when tests were made.
		if(solver.getSearchPropagationTechnique().getNbSingletonTests() > 0) {
			nbSearchSingletonTests += solver.getSearchPropagationTechnique().getNbSingletonTests();
			nbSearchEffectiveSingletonTests += solver.getSearchPropagationTechnique().getNbEffectiveSingletonTests();
		}
			
		// Each call adds the current preprocessing and search sums to the running totals.
		nbConstraintChecks += nbPreproConstraintChecks + nbSearchConstraintChecks;
		nbValidityChecks += nbPreproValidityChecks + nbSearchValidityChecks;
		nbPropagations += nbPreproPropagations + nbSearchPropagations;
		nbRevisions += nbPreproRevisions + nbSearchRevisions;
		nbUselessRevisions += nbPreproUselessRevisions + nbSearchUselessRevisions;
	}
	
	public Map<String, String> getMapOfSearchAttributes() {
		// A LinkedHashMap keeps keys in the order they are put, so the report lists them in this
		// order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		int run = solver.getRestarter().getIdRun();
		map.put("run", ""+run);
		map.put("nbConstraintChecks", ""+nbSearchConstraintChecks);
		// Optional keys such as this one appear only when their value is nonzero, which keeps the
		// report short.
		if(nbSearchValidityChecks > 0)
			map.put("nbValidityChecks", ""+nbSearchValidityChecks);
		if(nbBeforeSearchConstraintChecks != 0)
			map.put("nbBeforeConstraintsChecks", ""+nbBeforeSearchConstraintChecks);
		map.put("minDepth", ""+solver.getMinDepth());
		map.put("maxDepth", ""+solver.getMaxDepth());
		map.put("nbPropagations", ""+nbSearchPropagations);
		map.put("nbRevisions", ""+nbSearchRevisions);
		map.put("nbUselessRevisions", ""+nbSearchUselessRevisions);
                if(nbSearchSingletonTests > 0) {
			map.put("nbSingletonTests", ""+nbSearchSingletonTests);
			map.put("nbEffectiveSingletonTests", ""+nbSearchEffectiveSingletonTests);
                }
		if(nbSearchRestorations > 0)
			map.put("nbRestorations", ""+nbSearchRestorations);
		map.put("nbAssignments", ""+getNbAssignments());
		map.put("nbFailedAssignments", ""+nbFailedAssignments);
		// Inferred backtracks come only from an ArcConsistency current technique and are shown
		// only if positive.
		if(solver.getCurrentPropagationTechnique() instanceof ArcConsistency) {
			int nbInferredBacktracks = ((ArcConsistency) solver.getCurrentPropagationTechnique()).getNbInferredBacktracks();
			if(nbInferredBacktracks > 0)
				map.put("nbInferredBacktracks", ""+nbInferredBacktracks);				
		}
		map.put("nbBacktracks", ""+nbBacktracks);
		map.put("nbVisitedNodes", ""+solver.getNbVisitedNodes());

		if(solver.getNogoodManager() != null) {
			map.put("nbRestartNogoods", ""+solver.getNogoodManager().getNbNogoods());
		}
		if(solver instanceof DecomposerSolver)
			map.put("nbPieces", ""+((DecomposerSolver) solver).getNbBuiltPieces());
		if(nbFoundSolutions > 0)
			map.put("nbFoundSolutions", ""+nbFoundSolutions);
		
		StateRecordingManager stateRecordingManager = solver.getStateRecordingManager();
		// Equivalence figures are reported only while the manager has not been stopped.
		if(stateRecordingManager != null && stateRecordingManager instanceof StateEquivalenceManager && stateRecordingManager.isStopped() == false) {
			StateEquivalenceManager em = (StateEquivalenceManager) stateRecordingManager;
			map.put("mapSize", ""+em.getMapSize());
			map.put("nbInferences", ""+em.getNbInferences());
			map.put("nbTooLargeKeys", ""+em.getNbTooLargeKeys());
		}
		
		if(stateRecordingManager != null) {
			ReductionOperator ro = stateRecordingManager.getReductionOperator();
			// Eliminable proportions are formatted with the inherited decimalFormat rather than
			// printed raw.
			map.put("nbSEliminables", ""+decimalFormat.format(ro.getProportionOfNbSEliminableVariables()));
			map.put("nbREliminables", ""+decimalFormat.format(ro.getProportionOfNbREliminableVariables()));
			map.put("nbIEliminables", ""+decimalFormat.format(ro.getProportionOfNbIEliminableVariables()));
			map.put("nbDEliminables", ""+decimalFormat.format(ro.getProportionOfNbDEliminableVariables()));
			map.put("nbPEliminables", ""+decimalFormat.format(ro.getProportionOfNbPEliminableVariables()));
		}
		
		// For example, a stored time of 2500 is reported as "2.5".
		map.put("wckTime", ""+(searchWckTime/1000.0));
		map.put("cpuTime", ""+(searchCpuTime/1000.0));
		map.put("mem", Toolkit.getFormattedUsedMemorySize());
		return map;
	}
	
	public Map<String, String> getMapOfCumulatedAttributes() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("nbConstraintChecks", ""+getNbConstraintChecks());
		if(getNbValidityChecks() > 0)
			map.put("nbValidityChecks", ""+getNbValidityChecks());
		if(getNbPropagations() > 0)
			map.put("nbPropagations", ""+getNbPropagations());
		// Useless revisions are reported only alongside a positive revision count.
		if(getNbRevisions() > 0) {
			map.put("nbRevisions", ""+getNbRevisions());
			map.put("nbUselessRevisions", ""+getNbUselessRevisions());
		}
		if(solver.getNogoodManager() != null) {
			map.put("nbRestartNogoods", ""+solver.getNogoodManager().getNbNogoods());
		}
		return map;
	}

}
