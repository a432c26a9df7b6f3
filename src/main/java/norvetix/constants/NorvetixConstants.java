/*
 * Holds constants shared across the library: directory names, the ElementsType and MinMaxNo enums,
 * integer codes for backtracking and related modes, and property names for setting a schema on a
 * JAXP parser. Two parsers, MinMaxNo.getMinMaxNoFrom and getBacktrackingModeFor, turn text in any
 * case into these constants. Each one falls back to a default on any string it does not recognize,
 * and each throws NullPointerException on null.
 */
package norvetix.constants;

/**
 * This class allows to manage a set of constants throughout the whole library.
 */
public class NorvetixConstants {

	/****************************************************************************
	 * Some string contants
	 ****************************************************************************/
	
	public static final String RESULTS_DIRECTORY_NAME = "results";

	public static final String CONFIGURATION_DIRECTORY_NAME = "configurations";

	public static final String LOGS_DIRECTORY_NAME = "logs";

	public static final String CONTEXT_DIRECTORY_NAME = "context";

	/****************************************************************************
	 * Some enumerated constants
	 ****************************************************************************/
	
	public enum ElementsType {
		/**
		 * ELEMENTS_TYPE below is a compile-time constant set to LAZY, so changing it requires
		 * recompiling every class that reads it.
		 */
		GENERAL, STACK, LAZY
	};

	public enum MinMaxNo {
		MIN, MAX, NO;

		/**
		 * Matching ignores case, so "Min" and "MIN" both give MIN; every other string gives NO.
		 */
		public static MinMaxNo getMinMaxNoFrom(String s) {
			s = s.toLowerCase();
			if (s.equals("min"))
				return MinMaxNo.MIN;
			if (s.equals("max"))
				return MinMaxNo.MAX;
			return MinMaxNo.NO;
		}

		/**
		 * MIN gives -Double.MAX_VALUE, the most negative finite double; MAX and NO both give
		 * Double.MAX_VALUE.
		 */
		public double getExtremeValue() {
			return (this == MIN) ? -Double.MAX_VALUE : Double.MAX_VALUE;
		}

		public double getOppositeExtremeValue() {
			return (this == MIN) ? Double.MAX_VALUE : Double.MIN_VALUE;
		}

		public boolean isNotNo() {
			return (this != NO) ? true : false;
		}

		public boolean isMin() {
			return (this == MIN) ? true : false;
		}

		public boolean isMax() {
			return (this == MAX) ? true : false;
		}

		/**
		 * MIN maps to 0, MAX to 1 and NO to -1.
		 */
		public int getInt() {
			return (this == MIN) ? 0 : (this == MAX) ? 1 : -1;
		}
	};

	/****************************************************************************
	 * Some general constants
	 ****************************************************************************/
	
	public static final ElementsType ELEMENTS_TYPE = ElementsType.LAZY;

	public static final int UNDEFINED = -10;

	/** These 3 constants are very common */
	public static final int ALL = -1, NO = 0, YES = 1;

	public static final int MIN_MAX = 7;

	/****************************************************************************
	 * Some constants related to backtracking
	 ****************************************************************************/
	
	public static final int SBT = 10; // Simple Backtracking

	public static final int IBT = 11; // Intelligent Backtracking

	public static final int DBT = 12; // Dependency-Directed Backtracking

	/**
	 * The integer codes are grouped by tens (10 to 12, 20 to 22, 30 to 32 and 40 to 42), so no two
	 * groups share a value.
	 */
	public static final int NOTHING = 20;

	public static final int REMOVAL = 21;

	public static final int WIPE_OUT = 22;

	public static final int NO_FIXPOINT = 30;

	public static final int VARIABLE_FIXPOINT = 31;

	public static final int CONSTRAINT_FIXPOINT = 32;

	public static final int NAIVE_APPROACH = 40;

	public static final int PROOF_APPROACH = 41;

	public static final int CONFLICT_APPROACH = 42;

	/**
	 * Uses the same case-insensitive matching as getMinMaxNoFrom: "ibt" gives IBT (11), "dbt"
	 * gives DBT (12), and every other string gives SBT (10).
	 */
	public static final int getBacktrackingModeFor(String s) {
		s = s.toLowerCase();
		if (s.equals("ibt"))
			return IBT;
		if (s.equals("dbt"))
			return DBT;
		return SBT;
	}

	/****************************************************************************
	 * Some general constants (for very particular contants that should be in "XMLConfiguration")
	 ****************************************************************************/
	
	public static final String PREDICATE_EXPRESSION_FUNCTION_NAME = "getPredicateExpression";

	public static final String EVALUATOR_EXPRESSION_FUNCTION_NAME = "getEvalutatorExpression";

	/**
	 * Standard JAXP parser property name for selecting the schema language used in validation.
	 */
	public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	/**
	 * Standard JAXP parser property name for handing the schema itself to a validating parser.
	 */
	public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

	public static final String JAXP_SCHEMA_LOCATION = "http://java.sun.com/xml/jaxp/properties/schemaLocation";
}
