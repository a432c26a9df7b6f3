/*
 * Names, as fixed strings, the configuration file, its schema file, and the element and attribute
 * names of the XML configuration, grouped by topic under banner comments. Only constants are
 * declared, with no behavior. Because they are compile-time constant strings, the compiler copies
 * them into each class that reads them, so a changed value takes effect only after those classes
 * are recompiled. XML names are case-sensitive, so each value must match the file exactly,
 * capitals included.
 */
package norvetix.constants;

/**
 * This class allows to manage the configuration in an XML file.
 */
public class XMLConfiguration {

	/****************************************************************************
	 * File
	 ****************************************************************************/
	
	public static final String GENERATOR_CONFIGURATION_FILENAME = "generatorConfiguration.xml";

	/**
	 * These are bare file names with no directory part, so where the files are found depends on
	 * how a caller resolves them.
	 */
	public static final String CONFIGURATION_SCHEMA = "configuration.xsd";

	/****************************************************************************
	 * Some static strings
	 ****************************************************************************/
	
	public static final String VALUE = "value";

	public static final String DIR = "dir";

	public static final String OPTIM = "optim";

	/**
	 * These are the same lower-case words that MinMaxNo.getMinMaxNoFrom in NorvetixConstants
	 * recognizes, so these values parse to MIN and MAX.
	 */
	public static final String MIN = "min";

	public static final String MAX = "max";

	/**
	 * These are strings, unlike the int YES and NO in NorvetixConstants; importing both statically
	 * makes the names ambiguous.
	 */
	public static final String YES = "yes";

	public static final String NO = "no";

	public static final String ENABLED = "enabled";

	public static final String CLASS = "class";

	public static final String VARIANT = "variant";
	
	/****************************************************************************
	 * Very first line in the XML Configuration file
	 ****************************************************************************/

	public static final String TEST = "test";

	public static final String CONFIGURATION = "configuration";

	public static final String NB_ABSTRACTION_LEVELS = "nbAbstractionLevels";
	
	public static final String NB_SEARCHED_SOLUTIONS = "nbSearchedSolutions";
	
	public static final String TIMEOUT = "timeout";
	 
	public static final String RECORD_SOLUTIONS = "recordSolutions";
	
	public static final String DISPLAY_MODE = "displayMode";
	
	public static final String CONCISE_RESULTS = "conciseResults";
	
	public static final String COMPETITION = "competition";
	
	/**
	 * The value differs from the constant's name: the XML text is saveXMLOutputs, so search
	 * configuration files for that value, not for SAVE_RESULTS.
	 */
	public static final String SAVE_RESULTS = "saveXMLOutputs";
	
	/****************************************************************************
	 * XCSP
	 ****************************************************************************/
	
	public static final String XCSP = "XCSP";
	
	/**
	 * RETRY, VERSION and SAVE_PROBLEM_DESCRIPTION sit under the XCSP heading, and XCSP itself is
	 * the only all-capital value in this class.
	 */
	public static final String RETRY = "retry";
	
	public static final String VERSION = "version";
	
	public static final String SAVE_PROBLEM_DESCRIPTION = "saveProblemDescription";
		
	/****************************************************************************
	 * Modeling
	 ****************************************************************************/
	
	public static final String INTENTION = "intention";
	
	/**
	 * NB_ABSTRACTION_LEVELS and ABSTRACTION_LEVEL are different strings, nbAbstractionLevels and
	 * abstractionLevel, so swapping one for the other changes which name is matched.
	 */
	public static final String ABSTRACTION_LEVEL = "abstractionLevel";
	
	public static final String PROBLEM = "problem";
	
	public static final String INIT_BOUND = "initBound";
	
	public static final String LIMIT_BOUND = "limitBound";
	
	public static final String CACHE = "cache";
	
	public static final String MERGE_CONSTRAINTS = "mergeConstraints";
	
	public static final String ELEMENTS = "elements";
	
	public static final String TYPE = "type";
	
	public static final String EXTENSION = "extension";
	
	/****************************************************************************
	 * Recognizing/Recording algorithms
	 ****************************************************************************/
	
	public static final String VALID_MODEL = "validModel";
	
	public static final String OPTIM2D = "optim2D";
	
	/**
	 * The value spells out the full phrase convertBinaryConstraintsInExtension, which is much
	 * longer than the constant's name.
	 */
	public static final String CONVERT_BINARY = "convertBinaryConstraintsInExtension";
	
	public static final String SHARE_BITS = "shareSupportsOfBits";

	public static final String COMPLETE_GRAPH = "completeBinaryGraph";
	
	public static final String SYMMETRY = "symmetry";
	
	public static final String ALLDIFF = "alldiff";

	public static final String RECOGNIZE = "recognize";
	
	/****************************************************************************
	 * Solving method
	 ****************************************************************************/
	
	public static final String SOLVER = "solver";
	
	public static final String DECOMPOSITION = "decomposition";
	
	public static final String MODE = "mode";
	
	public static final String TECHNIC = "technic";
	
	public static final String REDUCTION_MODE = "reductionMode";
	
	public static final String INCREMENT_WEIGHT = "incrementWeight";
	
	public static final String NB_CORES = "nbCores";

	/****************************************************************************
	 * Preprocessing
	 ****************************************************************************/
	
	public static final String SIMILAR_PREPRO_AND_SERACH_PARAMETERS = "similarPreproAndSearchParameters";

	public static final String PREPROCESSING = "preprocessing";

	/****************************************************************************
	 * Solving method - Consistency
	 ****************************************************************************/
	
	/** For bounding the consistency property */
	public static final String BOUND_CONSISTENCY = "boundConsistency";
	
	public static final String SPAC = "spac";
	
	public static final String FUTURE_LIMITATION = "futureLimitation";
	
	public static final String SPACE_LIMITATION = "spaceLimitation";
	
	public static final String UPPER_BOUND = "upperBound";

	/****************************************************************************
	 * Managers
	 ****************************************************************************/
	
	public static final String SUPPORT_MANAGER = "supportManager";

	public static final String CANDIDATE_ATTENTIVE = "candidateAttentive";

	public static final String STACK_SUPPORTS = "stackSupports";

	public static final String MULTIDIRECTIONALITY = "multidirectionality";
	
	public static final String REVISION_MANAGER = "revisionManager";

	public static final String PROPAGATION_TECHNIQUE = "propagationTechnique";
	
	public static final String PROPAGATION_SET = "propagationSet";
			
	public static final String REVISION_HEURISTIC = "revisionHeuristic";
	
	public static final String LIMIT = "limit";

	/****************************************************************************
	 * Search
	 ****************************************************************************/
	
	public static final String SEARCH = "search";
	
	/**
	 * Text such as ibt or dbt can be turned into an integer code with getBacktrackingModeFor in
	 * NorvetixConstants, which yields SBT for any other text.
	 */
	public static final String BACKTRACKING_MODE = "backtrackingMode";

	public static final String DISCONNECT_SINGLETONS = "disconnectSingletons";

	public static final String NOGOOD_RECORDING = "nogoodRecording";

	public static final String STATE_RECORDING = "stateRecording";

	public static final String RESTARTS = "restarts";

	public static final String CUTOFF = "cutoff";

	public static final String NB_RUNS = "nbRuns";

	public static final String FACTOR = "factor";

	public static final String RESET_PERIOD = "resetPeriod";
	
	public static final String CONFLICT_INCREMENT = "conflictIncrement";
	
	/**
	 * This name also differs from its value: MAX_NOGOOD_SIZE holds storeNoGoods.
	 */
	public static final String MAX_NOGOOD_SIZE = "storeNoGoods";
	
	public static final String VARIABLE_HEURISTIC = "variableHeuristic";
	
	public static final String LAST = "last";
	
	public static final String MULTI_LEVEL = "multiLevel";
	
	public static final String OPERATOR = "operator";
	
	public static final String RANDOMIZATION = "randomization";
	
	public static final String EQUIV = "equiv";
	
	public static final String ADVANCED = "advanced";
	
	public static final String VALUE_HEURISTIC = "valueHeuristic";
	
	/** For Value Heuristics using bounds */
	public static final String WIDTH = "width";

	
	public static final String ASSIGNMENT_HEURISTIC = "assignmentHeuristic";
	
	/**
	 * These values are abbreviated, randVal and randVar, so the full constant names never appear
	 * in the XML text.
	 */
	public static final String RANDOM_VALUE = "randVal";
	
	public static final String RANDOM_VARIABLE = "randVar";
	
	public static final String INITIAL_BIAS = "initialBias";
	
	public static final String RESET_WEIGHTS = "resetWeights";
	
	public static final String TABU_LIST_SIZE = "tabuListSize";
	
	public static final String WEIGHTING = "weighting";
	
}
