package norvetix.instance;

import norvetix.problem.Variable;

/**
 * Builds the text of the predicates of intension constraints.
 * 
 * The text is the functional form of XCSP 2 (for instance "ne(V0,add(V1,1))") where every token is separated from
 * the next one by a single space: "ne ( V0 , add ( V1 , 1 ) )". A variable is written by its name, a constant as it
 * is given. With a space around each token, a reader that splits the text on whitespace (as the XML writer does to
 * find the constants and variables of a predicate) or on " )(" (as the constraint builder does to find constants)
 * gets every operand alone, and removing the spaces gives back the XCSP 2 functional expression.
 */
public class PredicateTokens {

	// ************************************************************************
	// ***** Building of the text
	// ************************************************************************

	/**
	 * Returns the text of the given operand: the name of a variable, otherwise the text of the object (an integer or
	 * an expression already built).
	 */
	private static String textOf(Object operand) {
		// A variable is written by its name, not by its toString.
		if (operand instanceof Variable)
			return ((Variable) operand).getName();
		// An expression already built is a string and is nested as it is: ne(v0, add(v1, 1)) gives
		// "ne ( V0 , add ( V1 , 1 ) )". A null operand throws NullPointerException.
		return operand.toString();
	}

	private static String apply(String operator, Object operand) {
		// The spaces around "(" and ")" keep every token separated by a single space, as required
		// by the readers described above.
		return operator + " ( " + textOf(operand) + " )";
	}

	/**
	 * "add" with V1 and 1 gives "add ( V1 , 1 )". No check is made on the number or type of
	 * operands.
	 */
	private static String apply(String operator, Object operand1, Object operand2) {
		return operator + " ( " + textOf(operand1) + " , " + textOf(operand2) + " )";
	}

	// ************************************************************************
	// ***** Arithmetic operators
	// ************************************************************************

	public static String abs(Object operand) {
		// The only operator here taking a single operand.
		return apply("abs", operand);
	}

	public static String add(Object operand1, Object operand2) {
		return apply("add", operand1, operand2);
	}

	public static String sub(Object operand1, Object operand2) {
		return apply("sub", operand1, operand2);
	}

	public static String mul(Object operand1, Object operand2) {
		return apply("mul", operand1, operand2);
	}

	/** Integer division (the quotient is truncated toward zero). */
	public static String div(Object operand1, Object operand2) {
		return apply("div", operand1, operand2);
	}

	public static String mod(Object operand1, Object operand2) {
		return apply("mod", operand1, operand2);
	}

	// ************************************************************************
	// ***** Relational operators
	// ************************************************************************

	public static String eq(Object operand1, Object operand2) {
		return apply("eq", operand1, operand2);
	}

	public static String ne(Object operand1, Object operand2) {
		return apply("ne", operand1, operand2);
	}

	public static String lt(Object operand1, Object operand2) {
		return apply("lt", operand1, operand2);
	}

	public static String le(Object operand1, Object operand2) {
		return apply("le", operand1, operand2);
	}

	public static String gt(Object operand1, Object operand2) {
		return apply("gt", operand1, operand2);
	}

	public static String ge(Object operand1, Object operand2) {
		return apply("ge", operand1, operand2);
	}

	// ************************************************************************
	// ***** Logical operators
	// ************************************************************************

	public static String and(Object operand1, Object operand2) {
		// Operands are not checked to be boolean expressions; eq(...) or ne(...) results are
		// expected.
		return apply("and", operand1, operand2);
	}

	public static String or(Object operand1, Object operand2) {
		return apply("or", operand1, operand2);
	}
}
