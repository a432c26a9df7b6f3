/*
 * Defines string constants that name the attributes and values of result output, in blocks for
 * entity, resolution, problem, solver and search results, variable elimination, global timing,
 * optimization and several other reporting uses. The class holds no state and no methods, and
 * every field is a public static final String, so other code can refer to these names instead of
 * repeating the literals. A field's Java name and its text are independent: several texts differ
 * from their field names, and two fields share one text.
 */
package norvetix.constants;

/**
 * Every field is a compile-time constant, so Java inlines its value into the classes that use it;
 * those classes must be recompiled after a value here changes.
 */
public class XMLResults {
	
	// attributes for the XEntityResultManagers
	public static final String RESOLUTIONS = "resolutions";
	public static final String CONFIGURATION_FILE_NAME = "configurationFileName";
	/**
	 * This text spells out wall clock in full, whereas WALL_CLOCK_TIME and the later building,
	 * solving, symmetry and upper-bound keys shorten it to wck.
	 */
	public static final String TOTAL_WALL_CLOCK_TIME = "totalWallClockTime";

	// attributes for the XResolutionResultManagers
	public static final String RESOLUTION = "resolution";
	public static final String LEVEL = "level";
	public static final String INSTANCE = "instance";
	public static final String VARIABLES = "variables";
	public static final String CONSTRAINTS = "constraints";
	public static final String ERROR = "error";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	/**
	 * Has the same text as XMLSelectedInstances.PARAMETERS; the two classes keep separate fields
	 * for it.
	 */
	public static final String PARAMETERS = "parameters";

	// attributes for the XProblemResultManagers
	public static final String NB_VARIABLES = "nbVariables";
	public static final String NB_DOMAIN_TYPES = "nbDomainTypes";
	public static final String NB_CONSTRAINTS = "nbConstraints";
	public static final String NB_RELATION_TYPES = "nbRelationTypes";
	public static final String NB_UNARY_CONSTRAINTS = "nbUnaryConstraints";
	public static final String NB_GLOBAL_CONSTRAINTS = "nbGlobalConstraints";
	public static final String NB_MERGED_CONSTRAINTS = "nbMergedConstraints";
	public static final String NB_UNIVERSAL_CONSTRAINTS = "nbUniversalConstraints";
	public static final String NB_ADDED_CONSTRAINTS = "nbAddedConstraints";
	public static final String NB_DISCONNECTED_VARIABLES = "nbDisconnectedVariables";
	public static final String NB_SINGLETON_DOMAIN_VARIABLES = "nbSingletonDomainVariables";
	public static final String NB_PURGED_VALUES = "nbPurgedValues";
	public static final String NB_CONFLICTS_STRUCTURES = "nbConflictsStructures";
	public static final String NB_SHARED_CONFLICTS_STRUCTURES = "nbSharedConflictsStructures";
	public static final String NB_UNBUILT_CONFLICTS_STRUCTURES = "nbUnbuiltConflictsStructures";
	public static final String NB_EXTENSION_STRUCTURES = "nbExtensionStructures";
	public static final String NB_SHARED_EXTENSION_STRUCTURES = "nbSharedExtensionStructures";
	public static final String NB_SHARED_BINARY_REPRESENTATIONS = "nbSharedBinaryRepresentations";
	public static final String NB_CONVERTED_CONSTRAINTS = "nbConvertedConstraints";
	public static final String NB_CONVERT_CONSTRAINTS_CHECKS = "nbConvertConstraintsChecks";
	public static final String NB_EVALUATION_MANAGERS = "nbEvaluationManagers";
	public static final String NB_SHARED_EVALUATION_MANAGERS = "nbSharedEvaluationManagers";

	/**
	 * These bounds and totals drop the nb prefix used by the counts above and use min, avg and max
	 * prefixes instead; AVG_ARITY is the only average among them.
	 */
	public static final String MIN_DEGREE = "minDegree";
	public static final String MAX_DEGREE = "maxDegree";
	public static final String MIN_DOMAIN_SIZE = "minDomainSize";
	public static final String MAX_DOMAIN_SIZE = "maxDomainSize";
	public static final String NB_TOTAL_VALUES = "nbTotalValues";
	public static final String MIN_ARITY = "minArity";
	public static final String AVG_ARITY = "avgArity";
	public static final String MAX_ARITY = "maxArity";
	public static final String MAX_CONSTRAINT_TUPLES = "maxConstraintTuples";

	// attributes for the XSolverResultManagers
	public static final String SOLVER = "solver";
	/**
	 * The text is the short form mem rather than usedMemory, unlike its neighbours FREE_MEMORY,
	 * MAX_MEMORY and ALLOCATED_MEMORY, so anything reading the output by key must look for mem.
	 */
	public static final String USED_MEMORY = "mem";
	public static final String FREE_MEMORY = "freeMemory";
	public static final String MAX_MEMORY = "maxMemory";
	public static final String ALLOCATED_MEMORY = "allocatedMemory";
	public static final String PREPROCESSING = "preprocessing";
	public static final String NB_CONSTRAINT_CHECKS = "nbConstraintChecks";	
	/**
	 * The text is nbBeforeConstraintsChecks, which does not follow the field name
	 * NB_INITIAL_CHECKS.
	 */
	public static final String NB_INITIAL_CHECKS = "nbBeforeConstraintsChecks";	
	public static final String NB_RESTORATIONS = "nbRestorations";
	public static final String NB_VALIDITY_CHECKS = "nbValidityChecks";
	public static final String MIN_DEPTH = "minDepth";
	public static final String MAX_DEPTH = "maxDepth";
	public static final String NB_PROPAGATIONS = "nbPropagations";
	public static final String NB_REVISIONS = "nbRevisions";
	public static final String NB_USELESS_REVISIONS = "nbUselessRevisions";
	/**
	 * The text uses Tests where the field name says Checks, and NB_EFFECTIVE_SINGLETON_CHECKS
	 * below does the same.
	 */
	public static final String NB_SINGLETON_CHECKS = "nbSingletonTests";
	public static final String NB_EFFECTIVE_SINGLETON_CHECKS = "nbEffectiveSingletonTests";
	public static final String NB_AC_REMOVALS = "nbACRemovals";
	public static final String NB_FOUND_SINGLETONS = "nbFoundSingletons";
	public static final String NB_BUILT_BRANCHES = "nbBuiltBranches";
	public static final String SUM_BRANCH_SIZES = "sumBranchSizes";
	public static final String NB_REMOVED_VALUES = "nbRemovedValues";
	public static final String NB_REMOVED_TUPLES = "nbRemovedTuples";
	public static final String NB_VALID_SUPPORTS = "nbValidSupports";
	public static final String DETECTED_INCONSISTENCY = "detectedInconsistency";
	/**
	 * The text is the abbreviated wckTime, not wallClockTime, which matches the wck spelling used
	 * by the later timing keys.
	 */
	public static final String WALL_CLOCK_TIME = "wckTime";
	public static final String CPU_TIME = "cpuTime";
	public static final String GLOBAL_CPU_TIME = "globalCpuTime";

	// attributes for the XSearchResultManagers
	public static final String SEARCH = "search";
	public static final String RUN = "run";
	public static final String NB_ASSIGNMENTS = "nbAssignments";
	public static final String NB_FAILED_ASSIGNMENTS = "nbFailedAssignments";
	public static final String NB_BACKTRACKS = "nbBacktracks";
	public static final String NB_VISITED_NODES = "nbVisitedNodes";
	/**
	 * The text is nbRestartNogoods, which differs from the field name NB_RECORDED_NOGOODS.
	 */
	public static final String NB_RECORDED_NOGOODS = "nbRestartNogoods";
	public static final String NB_INFERRED_BACKTRACKS = "nbInferredBacktracks";
	public static final String MAP_SIZE = "mapSize";
	public static final String NB_INFERENCES = "nbInferences";
	public static final String NB_TOO_LARGE_KEYS = "nbTooLargeKeys";

	// attributes for the ComputationStatistics where statistics about variable elimination are registered
	public static final String PROPORTION_OF_NB_SELIMINABLE_VARIABLES = "nbSEliminables";
	/**
	 * As with the field just above, these texts begin with nb even though the field names say
	 * PROPORTION. Nothing in this class fixes whether the stored values are counts or ratios.
	 */
	public static final String PROPORTION_OF_NB_RELIMINABLE_VARIABLES = "nbREliminables";
	public static final String PROPORTION_OF_NB_DELIMINABLE_VARIABLES = "nbDEliminables";
	public static final String PROPORTION_OF_NB_IELIMINABLE_VARIABLES = "nbIEliminables";
	public static final String PROPORTION_OF_NB_PELIMINABLE_VARIABLES = "nbPEliminables";

	public static final String GLOBAL = "global";
	/**
	 * Building and solving times come in pairs, one for CPU time and one for wall-clock time. For
	 * example, SOLVING_CPU_TIME is solvingCpuTime and SOLVING_WALL_CLOCK_TIME is solvingWckTime.
	 */
	public static final String WALL_CLOCK_TIME_TO_BUILD_PROBLEM = "wckTimeToBuildProblem";
	public static final String WALL_CLOCK_TIME_TO_BUILD_SOLVER = "wckTimeToBuildSolver";
	public static final String BUILDING_CPU_TIME = "buildingCpuTime";
	public static final String BUILDING_WALL_CLOCK_TIME = "buildingWckTime";
	public static final String NB_GENERATORS = "nbGenerators";
	public static final String SYMMETRY_CPU_TIME = "symmetryCpuTime";
	public static final String SYMMETRY_WALL_CLOCK_TIME = "symmetryWckTime";
	public static final String NB_CLIQUES = "nbCliques";
	public static final String SOLVING_CPU_TIME = "solvingCpuTime";
	public static final String SOLVING_WALL_CLOCK_TIME = "solvingWckTime";
	/**
	 * The text medianCpuTime is the same as that of MEDIAN_CPU_TIME in a later block, so values
	 * written under either field land on one key.
	 */
	public static final String MEDIAN = "medianCpuTime";
	public static final String FIRST_SOLUTION_CPU_TIME = "firstSolutionCpuTime";
	public static final String FIRST_SOLUTION_WALL_CLOCK_TIME = "firstSolutionWckTime";
	public static final String EXPIRED_TIME = "expiredTime";
	public static final String TOTAL_EXPLORATION = "totalExploration";
	public static final String NB_FOUND_SOLUTIONS = "nbFoundSolutions";
	public static final String NB_COLLECTED_SOLUTIONS = "nbCollectedSolutions";
	
	// for the ResultManagers in the case of optimization problems
	public static final String SOLUTION = "solution";
	public static final String UPPER_BOUND = "upperBound";
	public static final String UPPER_BOUND_CPU_TIME = "upperBoundCpuTime";
	public static final String UPPER_BOUND_WALL_CLOCK_TIME = "upperBoundWckTime";

	// for haydn
	public static final String SAT = "sat";
	public static final String UNSAT = "unsat";
	public static final String UNKNOWN = "unknown";
	public static final String EXPIRED = "expired";
	public static final String CRASHED = "crashed";
	public static final String ALL = "all";	
	/**
	 * Has the same text as XMLSelectedInstances.NB_INSTANCES.
	 */
	public static final String NB_INSTANCES = "nbInstances";
	public static final String PREPRO_CPU_TIME = "preproCpuTime";
	public static final String SEARCH_CPU_TIME = "searchCpuTime";
	/**
	 * Shares the text medianCpuTime with MEDIAN declared earlier.
	 */
	public static final String MEDIAN_CPU_TIME = "medianCpuTime";
	public static final String NB_PREPRO_INCONSISTENCIES = "nbPreproInconsistencies";
	
	// for kernel macro
	public static final String KERNEL_STATISTICS = "kernelStatistics";
	public static final String GLOBAL_TIME = "globalTime";

	// for minismac
	public static final String MODE = "mode";
	public static final String NB_RUNS = "nbRuns";


	// for miniI
	public static final String NB_CORES = "nbCores";
	/**
	 * The V and C fields pair up with matching suffixes. Each of Min, Max and Avg has a V version
	 * and a C version, such as nbVMin and nbCMin.
	 */
	public static final String NB_VMIN = "nbVMin";
	public static final String NB_CMIN = "nbCMin"; 
	public static final String NB_VMAX = "nbVMax";
	public static final String NB_CMAX = "nbCMax";
	public static final String NB_VAVG = "nbVAvg";
	public static final String NB_CAVG = "nbCAvg";
	public static final String LAST_CORES = "lastCores";
	
}
