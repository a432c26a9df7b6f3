package norvetix.instance.intension;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.UnaryOperator;

/**
 * Converts the expressions of predicates between their forms:
 * <ul>
 * <li>the functional form of XCSP 2, such as "and(ne(X0,X1),ne(abs(sub(X0,X1)),X2))";</li>
 * <li>the predicate text built by PredicateTokens, which is the functional form with a space between tokens, such as
 * "ne ( V0 , V1 )";</li>
 * <li>the postfix form, an array of tokens such as {"X0", "X1", "ne"};</li>
 * <li>the universal postfix form, a postfix form where each operand that is a parameter is written by its position,
 * "%0", "%1", ...: before instantiation, the position is that of a formal parameter of the predicate; after
 * instantiation (buildNewUniversalPostfixExpression), it is the position of a variable in the scope of the
 * constraint.</li>
 * </ul>
 * Integer constants are written in decimal; "true" and "false" are accepted as boolean constants.
 */
public class PredicateManager {

	// ************************************************************************
	// ***** Operators and tokens
	// ************************************************************************

	/** The prefix of the universal tokens, "%i" denoting the parameter (or scope variable) at position i. */
	public static final String UNIVERSAL_PREFIX = "%";

	/** The operators of the functional expressions of XCSP 2, with their arities below. */
	private static final String[] OPERATORS = { "neg", "abs", "add", "sub", "mul", "div", "mod", "pow", "min", "max",
			"eq", "ne", "ge", "gt", "le", "lt", "not", "and", "or", "xor", "iff", "if" };

	/**
	 * Aligned by index with OPERATORS: a new operator needs its arity at the same position. "if"
	 * takes a condition, a then-part and an else-part.
	 */
	private static final int[] ARITIES = { 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 3 };

	/**
	 * Returns the arity of the given operator, or -1 if the token is not an operator.
	 */
	public static int getArityOf(String token) {
		for (int i = 0; i < OPERATORS.length; i++)
			if (OPERATORS[i].equals(token))
				return ARITIES[i];
		// Names, constants and "(", "," or ")" all give -1.
		return -1;
	}

	public static String getUniversalTokenFor(int position) {
		return UNIVERSAL_PREFIX + position;
	}

	public static boolean isUniversalToken(String token) {
		// Any token starting with "%" counts, so names and constants must not start with it.
		return token.startsWith(UNIVERSAL_PREFIX);
	}

	/** Returns the position denoted by the given universal token ("%2" gives 2). */
	public static int getPositionOf(String universalToken) {
		// Throws NumberFormatException if the rest is not an integer.
		return Integer.parseInt(universalToken.substring(UNIVERSAL_PREFIX.length()));
	}

	private static int indexOf(String[] tokens, String token) {
		for (int i = 0; i < tokens.length; i++)
			if (tokens[i].equals(token))
				return i;
		return -1;
	}

	private static String[] splitOnWhitespace(String s) {
		StringTokenizer st = new StringTokenizer(s);
		// Runs of spaces, tabs and line breaks count as one separator; an empty string gives an
		// empty array.
		String[] tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++)
			tokens[i] = st.nextToken();
		return tokens;
	}

	// ************************************************************************
	// ***** From the functional form to the postfix form
	// ************************************************************************

	/**
	 * Splits a functional expression (with or without whitespace) into its tokens: names, constants, "(", "," and
	 * ")".
	 */
	private static String[] tokenize(String functionalExpression) {
		List<String> tokens = new ArrayList<String>();
		// Delimiters are returned as tokens, so "(", "," and ")" are kept; "ne(X0, 1)" gives ne (
		// X0 , 1 ).
		StringTokenizer st = new StringTokenizer(functionalExpression, " \t\n\r\f(),", true);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// Delimiter tokens are single characters, so checking the first one drops every
			// whitespace token.
			if (!Character.isWhitespace(token.charAt(0)))
				tokens.add(token);
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * Parses the (sub-)expression starting at tokens[position] and appends its postfix form to the given list.
	 * @return the position following the parsed expression
	 */
	private static int parse(String[] tokens, int position, UnaryOperator<String> operandMapper, List<String> postfix) {
		if (position >= tokens.length)
			throw new IllegalArgumentException("Incomplete expression");
		String token = tokens[position++];
		// A token is an operator only when directly followed by "("; otherwise it is an operand,
		// even if it spells an operator.
		if (position < tokens.length && tokens[position].equals("(")) {
			int arity = getArityOf(token);
			if (arity == -1)
				throw new IllegalArgumentException("Unknown operator " + token);
			for (int i = 0; i < arity; i++) {
				// "ne(X0,X1)" gives tokens ne ( X0 , X1 ), parsed at positions 2 and 4, and the
				// postfix X0 X1 ne.
				position = parse(tokens, position + 1, operandMapper, postfix); // skips "(" or ","
				// Too few arguments meet ")" where "," is expected; too many meet "," where ")" is
				// expected.
				if (position >= tokens.length || !tokens[position].equals(i < arity - 1 ? "," : ")"))
					throw new IllegalArgumentException("Bad number of arguments for " + token);
			}
			postfix.add(token);
			return position + 1; // skips ")"
		}
		if (token.equals("(") || token.equals(",") || token.equals(")"))
			throw new IllegalArgumentException("Unexpected " + token);
		// The mapper is applied to operands only, never to operators.
		postfix.add(operandMapper.apply(token));
		return position;
	}

	/**
	 * Builds the postfix form of the given functional expression (XCSP 2 functional form or text of PredicateTokens);
	 * each operand (name or constant) is replaced by what the given mapper returns for it.
	 */
	public static String[] buildPostfixExpression(String functionalExpression, UnaryOperator<String> operandMapper) {
		String[] tokens = tokenize(functionalExpression);
		List<String> postfix = new ArrayList<String>();
		// Trailing tokens, as in "ne(X0,X1)X2", are rejected; an empty expression throws
		// "Incomplete expression".
		if (parse(tokens, 0, operandMapper, postfix) != tokens.length)
			throw new IllegalArgumentException("Unexpected tokens at the end of " + functionalExpression);
		return postfix.toArray(new String[postfix.size()]);
	}

	/**
	 * Builds the universal postfix form of the expression of a predicate.
	 * @param functionalExpression the expression of the predicate, such as "and(ne(X0,X1),ne(abs(sub(X0,X1)),X2))"
	 * @param formalParameters the formal parameters of the predicate, types and names, such as "int X0 int X1 int X2"
	 * @return the postfix form where each formal parameter is replaced by its position, such as {"%0", "%1", "ne",
	 *         "%0", "%1", "sub", "abs", "%2", "ne", "and"}
	 */
	public static String[] buildUniversalPostfixExpression(String functionalExpression, String formalParameters) {
		String[] tokens = splitOnWhitespace(formalParameters);
		// Types and names alternate: "int X0 int X1" gives {X0, X1}. An odd count drops the last
		// token.
		final String[] names = new String[tokens.length / 2];
		for (int i = 0; i < names.length; i++)
			names[i] = tokens[2 * i + 1]; // each name follows its type
		return buildPostfixExpression(functionalExpression, new UnaryOperator<String>() {
			public String apply(String operand) {
				int position = indexOf(names, operand);
				// Operands that are not formal parameters, such as constants, stay unchanged.
				return position == -1 ? operand : getUniversalTokenFor(position);
			}
		});
	}

	/**
	 * Instantiates the universal postfix form of a predicate for a constraint.
	 * @param universalPostfixExpression the universal postfix form of the predicate (where "%i" denotes the formal
	 *            parameter at position i)
	 * @param effectiveParameters the effective parameters given by the constraint, variable names or integers, such
	 *            as "V0 V2 2"
	 * @param variableNames the names of the variables of the scope of the constraint, in the order of the scope
	 * @return the universal postfix form for the constraint, where "%i" now denotes the variable at position i of the
	 *         scope, and where constants replace the parameters they are given for; {"%0", "%1", "ne", ..., "2", "ne",
	 *         "and"} with the examples above.
	 */
	public static String[] buildNewUniversalPostfixExpression(String[] universalPostfixExpression, String effectiveParameters,
			String[] variableNames) {
		String[] parameters = splitOnWhitespace(effectiveParameters);
		String[] postfix = new String[universalPostfixExpression.length];
		for (int i = 0; i < postfix.length; i++) {
			String token = universalPostfixExpression[i];
			if (isUniversalToken(token)) {
				// With parameters "V0 V2 2", "%2" gives the constant "2" and "%1" gives "V2".
				String parameter = parameters[getPositionOf(token)];
				int position = indexOf(variableNames, parameter);
				// The position in the scope may differ from the formal one: with scope {V2, V0}
				// and parameters "V0 V2", "%0" becomes "%1". A value not in the scope is kept as a
				// constant.
				postfix[i] = position == -1 ? parameter : getUniversalTokenFor(position);
			} else
				postfix[i] = token;
		}
		return postfix;
	}

	// ************************************************************************
	// ***** Back to the functional forms
	// ************************************************************************

	/**
	 * Builds the text of a predicate (as PredicateTokens builds it) from a universal postfix form.
	 * @param universalPostfixExpression a postfix form where "%i" denotes the variable at position i of the scope
	 * @param variableNames the names of the variables of the scope
	 * @return the text, such as "ne ( V0 , V1 )"
	 */
	public static String buildPredicateExpression(String[] universalPostfixExpression, String[] variableNames) {
		// The stack never holds more entries than there are tokens.
		String[] stack = new String[universalPostfixExpression.length];
		int top = -1;
		for (String token : universalPostfixExpression) {
			int arity = getArityOf(token);
			if (arity == -1)
				stack[++top] = isUniversalToken(token) ? variableNames[getPositionOf(token)] : token;
			else {
				// The operands are popped and the result takes the place of the first one: with
				// [a, b], "ne" sets top to 0 and stack[0] to "ne ( a , b )". For arity 1, top is
				// unchanged.
				top -= arity - 1;
				String s = token + " ( " + stack[top];
				for (int i = 1; i < arity; i++)
					s += " , " + stack[top + i];
				stack[top] = s + " )";
			}
		}
		// After a well-formed expression, a single entry is left at index 0.
		return stack[0];
	}

	/**
	 * Builds the functional expression of XCSP 2 from the text of a predicate, as PredicateTokens builds it (possibly
	 * with operands renamed): "ne ( X1 , X0 )" gives "ne(X1,X0)".
	 */
	public static String buildFunctionalExpression(String predicateExpression) {
		StringBuilder sb = new StringBuilder();
		StringTokenizer st = new StringTokenizer(predicateExpression);
		while (st.hasMoreTokens())
			sb.append(st.nextToken());
		return sb.toString();
	}
}
