package norvetix;

import norvetix.abstraction.AbstractionManager;
import norvetix.constants.NorvetixConstants;
import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.constraints.extension.structures.Bits;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.heuristics.values.statc.RawLexico;
import norvetix.instance.ReflectionManager;
import norvetix.instance.Toolkit;
import norvetix.learning.NogoodManager.NogoodConfiguration;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.forward.maxCSP.MaxCSPPropagationTechnique;
import norvetix.propagation.revisionManagers.RevisionManager0;
import norvetix.propagation.supportManagers.SupportManager3;
import norvetix.solvers.Solver;
import norvetix.solvers.local.LocalSearchSolver;
import norvetix.solvers.systematic.ExtractionSolver;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.Stopwatch;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.norvetixParameters.StatisticsManager;
import norvetix.xml.OutputManager;

import java.util.LinkedHashMap;
import java.util.Random;

/**
 * This class makes solving constraint problems on specified problem instance(s) possible. It
 * provides the entry point of the entire library.
 */
public class Resolution {

	/** The stopwatch which is reset before solving all instances. */
	private static Stopwatch resolutionStopwatch;

    public static Stopwatch getResolutionStopwatch() {
		return resolutionStopwatch;
	}

	/** The stopwatch which is started before solving each instance. */
    private static Stopwatch instanceStopwatch = new Stopwatch();
    
    public static Stopwatch getInstanceStopwatch() {
		return instanceStopwatch;
	}

    /** The problems of the resolution. */
    protected Problem[] problems;

    /** The solvers of the resolution. */
    protected Solver[] solvers;

    /** The managers in charge of adaptations and transfer of information between the concrete problems and the abstract ones. */
    protected AbstractionManager[] managers;
    
    /** Number of solutions to be found. */
    protected int nbSearchedSolutions;

    /** Time limit in milliseconds. */
    protected long timeLimit;

    /** True if solutions must be recorded. */
    protected boolean recordSolutions;

    /**
	 * The boolean that is true when the resolution has been successful (this does not mean it has
	 * terminated, since a timeout could have occurred).
	 */
    protected boolean successful;

    // display parameters
    protected int displayMode;
	protected boolean conciseResults;

	/** A stopwatch that is used for computing the required time to generate and save instances. */
	private Stopwatch buildingPhaseStopwatch = new Stopwatch();

	/** The random generator, seeded with the number of each solved instance. */
    protected Random random = new Random();


    // ************************************************************************
	// ***** Details
	// ************************************************************************

	public String getName() {
        return getNbAbstractionLevels() == 0 ? "classical resolution" : "hybrid resolution with " + getNbAbstractionLevels() + " level(s)";
    }

    public int getNbAbstractionLevels() {
        return managers.length;
    }

    public Problem getProblem(int level) {
        return problems[level];
    }

    public Solver getSolver(int level) {
        return solvers[level];
    }

    public AbstractionManager getManager(int level) {
        return managers[level];
    }

	/** Returns the solver which is searching the concrete solution. */
    public Solver getTopSolver() {
        return solvers[solvers.length - 1];
    }

	/** Returns the number of solutions required for the search. */
	public int getNbSearchedSolutions() {
		return nbSearchedSolutions;
	}

	public boolean isCompetition() {
		return competition;
	}

    public Stopwatch getCurrentInstanceStopwatch() {
		return instanceStopwatch;
	}

    public Stopwatch getBuildingStopwatch() {
		return buildingPhaseStopwatch;
	}

    public Random getRandom() {
		return random;
	}

	public boolean getRecordSolutions() {
		return recordSolutions;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public boolean getConciseResults() {
		return conciseResults;
	}

	/**
	 * Returns true if the time is expired. The time of execution which is considered is the CPU
	 * time of the current instance.
	 */
	public boolean isTimeExpired() {
		// A timeLimit of zero or less means no limit. Otherwise time expires once the CPU time of
		// the instance reaches the limit.
		if (timeLimit <= 0 || timeLimit > instanceStopwatch.getCurrentCpuTime()) return false;
		return true;
	}

	/**
	 * The boolean is true if the resolution has been successful (this does not mean it has terminated,
	 * since a timeout could have occurred).
	 */
	public void setSuccessful(boolean b) {
		successful = b;
	}

	public boolean isSuccessful() {
		return successful;
	}

	/** Returns true if the search is finished i.e. if the resolution has been successful or the time is exhausted. */
	public boolean isFinished() {
		if (isSuccessful() || isTimeExpired()) return true;
		return false;
	}

	// ************************************************************************
	// ***** XCSP
	// ************************************************************************

	protected static OutputManager outputManager;

	/**
	 * Returns the object used to deal with XML outputs. As this is a static attribute, there is a
	 * single global XML manager for all instances.
	 */
	public OutputManager getOutputManager() {
	    return outputManager;
	}

	private double versionXCSP;

	/** Returns the version of XCSP used. */
	public double getVersionXCSP() {
	    return versionXCSP;
	}

	// ************************************************************************
	// ***** Construction and solving
    // ************************************************************************

	/** Builds a resolution with all necessary information. */
	public Resolution() {
		int nbAbstractionLevels = ConfigurationManager.getInt("//nbAbstractionLevels", "value");
		// Level 0 is the most abstract, and level nbAbstractionLevels is the concrete problem
		// solved by getTopSolver(). Each of the nbAbstractionLevels managers sits between two
		// adjacent levels.
		problems = new Problem[nbAbstractionLevels + 1];
		solvers = new Solver[nbAbstractionLevels + 1];
		managers = new AbstractionManager[nbAbstractionLevels];

		nbSearchedSolutions = ConfigurationManager.getInt("//nbSearchedSolutions", "value");
		// The timeout is configured in seconds and stored in milliseconds, for example 60 gives
		// 60000. The product is computed in int arithmetic before widening.
		timeLimit = ConfigurationManager.getInt("//timeout", "value") * 1000;
		recordSolutions = ConfigurationManager.getBoolean("//recordSolutions", "value");
		displayMode = ConfigurationManager.getInt("//displayMode", "value");
		conciseResults = ConfigurationManager.getBoolean("//conciseResults", "value");
        competition = ConfigurationManager.getBoolean("//competition", "value");
        versionXCSP = ConfigurationManager.getDouble("//XCSP", "version");
        // Global statistics are kept only when several instances are solved. Otherwise
        // statisticsManager stays null.
        if (ArgumentsManager.getNbInstances() > 1) statisticsManager = new StatisticsManager(this);
	}
    
    protected Problem buildProblemInstance(int level, int instanceNumber) {
    	Stopwatch stopwatch = new Stopwatch();
		// The class is looked up by reflection, using a name built from the package argument and
		// the level, for example "problems.<package>.Problem0".
		String className = "problems." + ArgumentsManager.getPackageName() + ".Problem" + level;

		Problem problem;
		
		problem = (Problem) ReflectionManager.getInstanceOf(className);
		problem.attachTo(this, level, instanceNumber);
    	problem.setDurationToBeBuilt(stopwatch.getCurrentWallClockTime());
    	return problem;
    }

    protected Solver buildSolverInstance(int level) {
		Stopwatch stopwatch = new Stopwatch();
		String solverClassName = ConfigurationManager.getString(level, "solver", "class");

		System.out.println(OutputManager.COMMENT_PREFIX);
		System.out.println(OutputManager.COMMENT_PREFIX + "solver " + solverClassName + " being built... ");

		Solver solver;
		
		solver = (Solver) ReflectionManager.getInstanceOf(solverClassName, Solver.class);
		solver.attachTo(this, level);

		solver.setDurationToBeBuilt(stopwatch.getCurrentWallClockTime());
		// An ExtractionSolver can only run inside an ExtractionResolution.
		if (solver instanceof ExtractionSolver && !(this instanceof ExtractionResolution))
			throw new IncompatiblePropertiesException();
		outputManager.outputMap("solver", solver.getMapOfAttributes(), 1);
		return solver;
    }
    
    /** Builds an abstraction manager. */
    protected AbstractionManager buildManagerInstance(int level) {
    	String s = "problems." + ArgumentsManager.getPackageName() + ".Manager" + level;
    	AbstractionManager manager = (AbstractionManager) ReflectionManager.getInstanceOf(s);
    	manager.attachTo(this, level);
		return manager;
    }

	/** To be redefined in subclasses if required. */
	protected void updateGlobalStatistics(boolean crashed) {
		if (statisticsManager != null) statisticsManager.update(crashed);
	}

	/** To be redefined in subclasses if required. */
	protected void displayGlobalStatistics() {
		if (statisticsManager != null) statisticsManager.outputGlobalStatistics();
	}
    
	protected StatisticsManager statisticsManager;

//	************************************************************************
	// ***** Backjumping strictly improving
    // ************************************************************************
	private boolean backPruning = false;

	/** The underlying CSP problem used to implement the Backjumping strictly improving routines */
	private norvetix.problem.Problem auxiliaryProblem;
	
	/** The underlying Solver used by the Backjumping strictly improving */
    private SystematicSolver auxiliarySolver;
    
	private int [] variableIds;

	private int [] indexes;

	private static final int PSEUDO = 0, CSP = 1;
    
    public SystematicSolver getAuxiliarySolver() {
		return auxiliarySolver;
	}
 
	// ************************************************************************
    // ***** Bounds Consistency - Simple Lookahead 
    // ************************************************************************
    
    public int test(Variable var, int index){
    	// -1 means the lookahead is disabled. backPruning is never set to true in this class.
    	if (!backPruning)
    		return -1;
		// Level 0 is taken to be driven by a SystematicSolver. The cast throws otherwise.
		SystematicSolver sys_solver = (SystematicSolver) solvers[0];
		VariableManager vm = sys_solver.getVariableManager();
		int elem = sys_solver.getNbPastVariables();
		
		// past variables are stored from the last one backwards, starting at the number of past variables
		for (Variable v = vm.getLastPastVariable(); v != null; v = vm.getPrevPastVariableBefore(v)) {
			variableIds[elem] = v.getId();
			indexes[elem] = v.getDomain().getUniqueIndex();
			elem -= 1;
		}
    	// the variable that should be tested is put in front of the current instantiation
		variableIds[0] = var.getId();
		indexes[0] = index;
		// The third argument is the count of past variables. Together with the tested variable at
		// index 0, the meaningful entries are 0 to that count.
		int aux = auxiliarySolver.doGreedy(variableIds, indexes, sys_solver.getNbPastVariables());

		System.out.println(var + " " + index + " std level = " 
				+ sys_solver.getNbPastVariables() + " cpt level = "+ aux );
		return aux;
    }
    
    /**
     * Build the Auxiliary Solver and Problem. First, the instance is cloned, building a new instance. Later, the solver is built.
     * Note that both use the same configuration file.
     */
    public void buildAuxiliaryProblemAndSolver(){
    	// problems[0] is swapped out only for a moment. buildProblemInstance and
    	// buildSolverInstance attach the new objects to this resolution at level 0, so the real
    	// level-0 problem must be put back afterwards.
    	int num = problems[0].getInstanceNumber();
    	Problem problem = problems[0];
    	problems[0] = buildProblemInstance(0, num);
    	// the auxiliary solver only applies decisions: it records no nogood
    	String nogoodRecordingMode = ConfigurationManager.getString(0, "search/nogoodRecording", "mode");
    	ConfigurationManager.setString(0, "search/nogoodRecording", "mode", "0");
    	auxiliarySolver = (SystematicSolver) buildSolverInstance(0);
    	ConfigurationManager.setString(0, "search/nogoodRecording", "mode", nogoodRecordingMode);
    	auxiliaryProblem = problems[0];
    	auxiliaryProblem.setSolver(auxiliarySolver);
    	// This restores the concrete problem. Only the auxiliary problem keeps the auxiliary
    	// solver.
    	problems[0] = problem;
		auxiliaryProblem.fixDomains();
		PropagationTechnique pt = auxiliarySolver.getSearchPropagationTechnique();
		pt.initializeBeforeRun();
		// These buffers are used by test(), so they must be allocated before test() is called with
		// backPruning on.
		variableIds = new int[auxiliarySolver.getNbVariables()];
		indexes = new int[auxiliarySolver.getNbVariables()];
    }

    // ************************************************************************
	// ***** MaxCSP approximated
    // ************************************************************************

	private boolean competition;

	/** Solves the instance with the specified number. */
	protected void solveInstance(int number) {
		outputManager.outputMap("resolution", new LinkedHashMap<>(), 0);
		buildingPhaseStopwatch.start();
		// Seeding with the instance number means each instance gets a reproducible random
		// sequence.
		random.setSeed(number);

		// builds (concrete and abstract) problems
		for (int i = 0; i < problems.length; i++)
			problems[i] = buildProblemInstance(i, number);
		// builds abstraction managers
		for (int i = 0; i < managers.length; i++)
			managers[i] = buildManagerInstance(i);
		// Constraints are stored in arrays only when abstraction levels exist, because only then
		// do managers need them.
		if (managers.length > 0) 
			for (int i = 0; i < problems.length; i++) 
				problems[i].storeConstraintsToArray();
		if (problems[0].hasCumulative()) {
			OutputManager.printInfo("constraint cumulative not implemented");
			// This clears the static retry flag so that the exception thrown next does not lead
			// main into a second attempt.
			retry = false;
			throw new IllegalArgumentException();
		}
		boolean preproLocalSearch = ConfigurationManager.getBoolean(
				0, "solver", "localPrepro");
		StringBuffer sb = null;
		// The level-0 configuration is changed for a local search run (10000 runs and cutoff,
		// preprocessing off). The old values are saved so they can be restored afterwards.
		if (preproLocalSearch) {
			String solverClassName = ConfigurationManager.getString(
					0, "solver", "class");
			ConfigurationManager.setString(0, "solver", "class",
					Toolkit.getRelativeClassNameOf(LocalSearchSolver.class));

			String nbRuns = ConfigurationManager.getString(
					0, "search/restarts", "nbRuns");

			ConfigurationManager.setString(0, "search/restarts",
					"nbRuns", "10000");
			
			String cutoff = ConfigurationManager.getString(
					0, "search/restarts", "cutoff");

			ConfigurationManager.setString(0, "search/restarts",
					"cutoff", "10000");
			
			String prepro = ConfigurationManager.getString(
					0, "preprocessing", "enabled");

			ConfigurationManager.setString(0, "preprocessing",
					"enabled", "no");
			
			// Builds the local search solver used as preprocessing
			solvers[0] = buildSolverInstance(0);
			problems[0].setSolver(solvers[0]);
			problems[0].fixDomains();
			setSuccessful(false);
			getTopSolver().solve();
			// solution obtained
			for (Variable variable:(problems[0]).getVariables()) {
				// Every variable's unique index is set to UNDEFINED after the local search.
				variable.getDomain().setUniqueIndex(NorvetixConstants.UNDEFINED);
			}
			sb = getTopSolver().getLastSolution();
			// The best cost found by local search becomes the upper bound for the preprocessing
			// and search propagation of the real solver.
			ConfigurationManager.setString(0, "preprocessing/propagationTechnique",
					"upperBound", String.valueOf(((LocalSearchSolver) (getTopSolver())).getUpperBound()));
			ConfigurationManager.setString(0, "search/propagationTechnique",
					"upperBound", String.valueOf(((LocalSearchSolver) (getTopSolver())).getUpperBound()));
			
			ConfigurationManager.setString(0, "solver", "class",
					solverClassName);
			ConfigurationManager.setString(0, "search/restarts",
					"nbRuns", nbRuns);
			ConfigurationManager.setString(0, "search/restarts",
					"cutoff", cutoff);
			ConfigurationManager.setString(0, "preprocessing",
					"enabled", prepro);
			
			// If local search already succeeded, the systematic solvers are never built.
			if (isSuccessful())
				return;
		}
		// Builds the solvers of the resolution
		for (int i = 0; i < solvers.length; i++)
			solvers[i] = buildSolverInstance(i);
		if (solvers[0].getPreproPropagationTechnique() instanceof MaxCSPPropagationTechnique) {
			// The local search solution is handed on, which may be null when no local search ran.
			solvers[0].setLastSolution(sb);
			// SIGINT signal on UNIX or CTRL_C on Windows (one hook for all the instances)
			if (shutdownHook != null)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			Runtime.getRuntime().addShutdownHook(
					shutdownHook = new Thread() {
						@Override
						public void run() {
							// On shutdown, for example SIGINT or Ctrl-C, the best solution is
							// printed only if the competition report has not been written (passed)
							// and the solver is not in progress.
							if (!passed && !((solvers[0].isInProgress()))
									&& (solvers[0].getLastSolution() != null)) {
								System.out.println("v " + solvers[0].getLastSolution().toString());
							}
						}
					}
			);
		}
		// domains reductions for each problem
		for (int i = 0; i < problems.length; i++) {
			problems[i].setSolver(solvers[i]);
			// After local search the domains were already fixed under the local search solver, so
			// each is only re-pointed to the new solver instead of being fixed again.
			if (preproLocalSearch) {
				for (Variable variable:(problems[i]).getVariables()) {
					variable.getDomain().setSolver(solvers[i]);
				}
			} else
				problems[i].fixDomains();
		}
		// minimal nogoods are extracted by an auxiliary solver, built on a copy of the problem
		if (solvers[0] instanceof SystematicSolver && ((SystematicSolver) solvers[0]).getNogoodManager() != null
				&& ((SystematicSolver) solvers[0]).getNogoodManager().getNogoodConfiguration() == NogoodConfiguration.MINIMAL_NOGOOD_RECORDING)
			buildAuxiliaryProblemAndSolver();

		// solves the problem (using hybridization techniques if required)
		setSuccessful(false);
		display();
		buildingPhaseStopwatch.stop();
		if (!competition) {
			// save the formulation of the concrete problem, before the search reduces its domains
			getTopSolver().getProblem().saveXMLDescription();
		}
		getTopSolver().solve();
	}

	private int competitionMode = CSP;

	/**
	 * Returns true if the competition is run in pseudo mode.
	 */
	public boolean isPseudoCompetition() {
		if (competition && competitionMode == PSEUDO)
			return true;
		return false;
	}

	private boolean passed;

	/** The hook printing the last solution on an interruption, registered for the last instance. */
	private Thread shutdownHook;

	private void dealWithCompetition(double wallClockTime) {
		// This is set before printing (and before leaving a run of several instances) so that the
		// shutdown hook does not print the solution a second time.
		passed = true;
		// A competition report is produced only for single-instance runs.
		if (ArgumentsManager.getNbInstances() > 1) return;
		if (solvers[0] == null) {
			System.out.println("s UNKNOWN");
			return;
		}
		// For MaxCSP, a full exploration proves the last solution optimal (without any solution, unsatisfiability).
		if ((solvers[0].getPreproPropagationTechnique() instanceof MaxCSPPropagationTechnique) && solvers[0].isFullExploration() && solvers[0].getLastSolution() != null) {
			System.out.println();
			System.out.println("s OPTIMUM FOUND");
			System.out.println("v " + solvers[0].getLastSolution().toString());
		} else {
			System.out.println(OutputManager.COMMENT_PREFIX);
			if (solvers[0].getStatistics().getNbFoundSolutions() > 0) {
				// The MaxCSP case prints a "v" line without the SATISFIABLE status.
				if (!(solvers[0].getPreproPropagationTechnique() instanceof MaxCSPPropagationTechnique))
					System.out.println("s SATISFIABLE");
				System.out.println("v " + solvers[0].getLastSolution().toString());
			} else if (solvers[0].isFullExploration()) {
				System.out.println("s UNSATISFIABLE");
			} else {
				System.out.println("s UNKNOWN");
			}
		}
		System.out.println("d NODES " + solvers[0].getStatistics().getNbAssignments());
		System.out.println("d CHECKS " + solvers[0].getStatistics().getNbConstraintChecks());
		System.out.flush();
	}

	// **************************************************************************************
	// ****** Resolution
    // **************************************************************************************

	/** Solves the specified instances. */
	public void solveInstances(long elapsedTime) {
		// The time spent before solving is subtracted from the per-instance limit.
		timeLimit -= elapsedTime;
		outputManager = new OutputManager(true);
		if (!competition) {
			// solving
			for (int i = 0; i < ArgumentsManager.getNbInstances(); i++) {
				boolean crashed = false;
				try {
					// attempt to solve an instance
					instanceStopwatch.start();
					solveInstance(i);
					instanceStopwatch.stop();
				} catch (Throwable e) {
					Bits.clearMap();
					ExtensionConstraint.clear();
					IntensionConstraint.clear();
					System.gc();
					OutputManager.printInfo("Instance with exception");
					crashed = true;
				}
				updateGlobalStatistics(crashed);
			}
		} else {
			// In competition mode exceptions are not caught here, so they reach main's retry loop.
			instanceStopwatch.start();
			solveInstance(0);
			instanceStopwatch.stop();
		}
		
		// status of the competition question
		dealWithCompetition(resolutionStopwatch.getCurrentWallClockTime());
		// saving results
		displayGlobalStatistics();
		outputManager.save(resolutionStopwatch.getCurrentWallClockTime());
		System.out.println(OutputManager.COMMENT_PREFIX);
		System.out
				.println(OutputManager.COMMENT_PREFIX
						+ "totalWckTime=" + (resolutionStopwatch.getCurrentWallClockTime() / 1000.0)
						+ OutputManager.DATA_SEPARATOR + "totalCpuTime="
						+ (resolutionStopwatch.getCurrentCpuTime() / 1000.0));
	}

	public void display() {
		// Mode 1 shows a summary display and mode 2 an exhaustive one. Any value of 0 or less
		// displays nothing.
		if (displayMode <= 0) return;
		for (int i = 0; i < problems.length; i++) {
            if (displayMode == 1) problems[i].display();
            if (displayMode == 2) problems[i].displayExhaustively();
		}
		for (int i = 0; i < managers.length; i++)
			managers[i].display();
	}

	// ************************************************************************
	// ***** Command line
    // ************************************************************************

    public static void loadArgumentsAndConfiguration(String[] args) {
		ArgumentsManager.setArguments(args);
		ConfigurationManager.loadConfigurationFile(ArgumentsManager.getConfigurationFileName());
		retry = ConfigurationManager.getBoolean("//retry", "value");
		// A retry would rerun every instance, so it is allowed only for a single instance.
		if (retry && ArgumentsManager.getNbInstances() > 1) throw new IncompatiblePropertiesException();
		resolutionStopwatch = new Stopwatch();
		instanceStopwatch = new Stopwatch();
	}

	static boolean retry;

	private static boolean canTryResolutionTentative(int nb) {
		if (nb == 0) return true;
		// The changes below are written into the shared configuration. The Resolution built on the
		// next pass of main's loop reads them in its constructor.
		if (retry && nb == 1) { // a second tentative is carried out with another strategy
			OutputManager.printInfo("Tentative number " + nb);
			String s = "/propagationTechnique", name = "preprocessing" + s + "/" + "supportManager";
			ConfigurationManager.setString(0, name, "class",
					Toolkit.getRelativeClassNameOf(SupportManager3.class));

			name = "preprocessing" + s + "/" + "revisionManager";
			ConfigurationManager.setString(0, name, "class",
					Toolkit.getRelativeClassNameOf(RevisionManager0.class));

			name = "search/valueHeuristic";
			ConfigurationManager.setString(0, name, "class",
					Toolkit.getRelativeClassNameOf(RawLexico.class));
			ConfigurationManager.setString(0, name, "optim", "min");
			name = "problem/convertBinaryConstraintsInExtension";
			ConfigurationManager.setString(0, name, "value", "no");
			name = "problem/symmetry";
			ConfigurationManager.setString(0, name, "mode", "0");
			name = "problem/alldiff";
			ConfigurationManager.setString(0, name, "mode", "0");
			name = "search/stateRecording";
			ConfigurationManager.setString(0, name, "mode", "0");
			name = "problem/extension";
			ConfigurationManager.setString(0, name, "type", "0");
			return true;
		} else {
			System.out.println("s UNKNOWN");
			System.out.flush();
			return false;
		}
	}

	/**
	 * The method to invoke from the shell. It loads the arguments received from the shell, parses the
	 * associated configuration file and solves the instances. See also the method solveInstance() for
	 * more details.
	 */
	public static void main(String[] args) {
		System.out.println("\nNorvetix 112 (May, 2008)");
		loadArgumentsAndConfiguration(args);
		int nbTentatives = 0;
		// Attempt 0 always runs. A second attempt runs only when retry is set, and it switches to
		// a simpler configuration first. Any other count prints "s UNKNOWN" and ends the loop.
		while (canTryResolutionTentative(nbTentatives)) {
			Resolution r = null;
			try {
				r = new Resolution();
				// The elapsed CPU time is passed in milliseconds, the unit of timeLimit from which
				// solveInstances subtracts it.
				r.solveInstances(resolutionStopwatch.getCurrentCpuTime());
				// Leaving here after a normal return stops the loop. Only a Throwable leads to
				// another attempt.
				break;
			} catch (Throwable e) {
				Bits.clearMap();
				ExtensionConstraint.clear();
				IntensionConstraint.clear();
				// The state recording manager is cleared only when solver 0 exists and is a
				// SystematicSolver. A failure inside the constructor leaves r null, so every check
				// is short-circuited.
				if (r != null && r.getSolver(0) != null
						&& r.getSolver(0) instanceof SystematicSolver
						&& ((SystematicSolver) (r.getSolver(0)))
								.getStateRecordingManager() != null)
					((SystematicSolver) (r.getSolver(0))).getStateRecordingManager().clear();
				r = null;
				System.gc();
				// The next call to canTryResolutionTentative reads this count to decide whether
				// another attempt is allowed.
				nbTentatives += 1;
			}
		}
	}
}
