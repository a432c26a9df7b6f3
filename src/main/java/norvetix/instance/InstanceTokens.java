package norvetix.instance;

/**
 * The names given to the elements of an instance written in XCSP 2 (domains, relations, predicates, formal
 * parameters of predicates and constraints), and the references to global constraints.
 */
public class InstanceTokens {

	/**
	 * Each kind has its own prefix, so the same id gives distinct names, such as "D3" and "R3".
	 */
	private static final String DOMAIN_PREFIX = "D";

	private static final String RELATION_PREFIX = "R";

	private static final String PREDICATE_PREFIX = "P";

	private static final String PARAMETER_PREFIX = "X";

	private static final String CONSTRAINT_PREFIX = "C";

	/** The prefix of the reference of a global constraint, as in "global:allDifferent". */
	private static final String GLOBAL_PREFIX = "global:";

	/**
	 * 3 gives "D3".
	 */
	public static String getDomainNameFor(int id) {
		return DOMAIN_PREFIX + id;
	}

	public static String getRelationNameFor(int id) {
		return RELATION_PREFIX + id;
	}

	public static String getPredicateNameFor(int id) {
		return PREDICATE_PREFIX + id;
	}

	/** Returns the name of the formal parameter at the given position of a predicate ("X0", "X1", ...). */
	public static String getParameterNameFor(int position) {
		return PARAMETER_PREFIX + position;
	}

	public static String getConstraintNameFor(int id) {
		return CONSTRAINT_PREFIX + id;
	}

	/**
	 * Returns the reference of the given global constraint, in lower case, so that it can be compared with a
	 * reference read in an instance and put in lower case: "allDifferent" gives "global:alldifferent".
	 * @param globalName the name of a global constraint, such as "allDifferent"
	 */
	public static String getLowerCaseGlobalNameOf(String globalName) {
		// Lowering the whole reference makes "AllDifferent" and "allDifferent" give the same
		// result.
		return (GLOBAL_PREFIX + globalName).toLowerCase();
	}
}
