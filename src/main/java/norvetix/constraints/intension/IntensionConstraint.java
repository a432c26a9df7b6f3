package norvetix.constraints.intension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import norvetix.constraints.Constraint;
import norvetix.instance.intension.PredicateManager;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * A constraint defined by a predicate (in intension).
 * 
 * The predicate is kept in universal postfix form: a postfix form where "%i" denotes the variable at position i of
 * the scope (see PredicateManager). It is compiled once into an evaluator, a postfix program running over a stack of
 * integers (booleans being 0 and 1); evaluators are shared, in a static cache, by all constraints with the same
 * universal postfix form.
 */
public class IntensionConstraint extends Constraint {

	// ************************************************************************
	// ***** Evaluators
	// ************************************************************************

	/**
	 * A compiled predicate: a postfix program over a stack of integers.
	 */
	static final class Evaluator {
		/**
		 * CONSTANT and VARIABLE push a value. The other codes pop their operands and push one
		 * result.
		 */
		private static final int CONSTANT = 0, VARIABLE = 1, NEG = 2, ABS = 3, ADD = 4, SUB = 5, MUL = 6, DIV = 7,
				MOD = 8, POW = 9, MIN = 10, MAX = 11, EQ = 12, NE = 13, GE = 14, GT = 15, LE = 16, LT = 17, NOT = 18,
				AND = 19, OR = 20, XOR = 21, IFF = 22, IF = 23;

		/** The code of each instruction of the program. */
		private final int[] codes;

		/** The constant pushed by a CONSTANT instruction, or the position of the value pushed by a VARIABLE one. */
		private final int[] arguments;

		/**
		 * Sized at compile time to the greatest height the program reaches, so evaluation never
		 * grows it.
		 */
		private final int[] stack;

		private static int codeOf(String operator) {
			switch (operator) {
			case "neg": return NEG;
			case "abs": return ABS;
			case "add": return ADD;
			case "sub": return SUB;
			case "mul": return MUL;
			case "div": return DIV;
			case "mod": return MOD;
			case "pow": return POW;
			case "min": return MIN;
			case "max": return MAX;
			case "eq": return EQ;
			case "ne": return NE;
			case "ge": return GE;
			case "gt": return GT;
			case "le": return LE;
			case "lt": return LT;
			case "not": return NOT;
			case "and": return AND;
			case "or": return OR;
			case "xor": return XOR;
			case "iff": return IFF;
			case "if": return IF;
			default: return -1;
			}
		}

		/**
		 * Compiles the given universal postfix form.
		 */
		Evaluator(String[] universalPostfixExpression) {
			int length = universalPostfixExpression.length;
			codes = new int[length];
			arguments = new int[length];
			int height = 0, maxHeight = 0;
			for (int i = 0; i < length; i++) {
				String token = universalPostfixExpression[i];
				int arity = PredicateManager.getArityOf(token);
				if (arity != -1) {
					codes[i] = codeOf(token);
					// An operator of arity k pops k operands and pushes one result. For example,
					// "add" lowers the height by 1 and "if" by 2.
					height -= arity - 1;
				} else {
					if (PredicateManager.isUniversalToken(token)) {
						codes[i] = VARIABLE;
						arguments[i] = PredicateManager.getPositionOf(token);
					} else {
						codes[i] = CONSTANT;
						// "true" and "false" become 1 and 0. Any other text must parse as an int,
						// or NumberFormatException is thrown.
						arguments[i] = token.equals("true") ? 1 : token.equals("false") ? 0 : Integer.parseInt(token);
					}
					height++;
				}
				// A height below 1 means an operator lacked operands: before an operator of arity
				// k, the height must be at least k.
				if (height < 1)
					throw new IllegalArgumentException("Missing operand in " + Arrays.toString(universalPostfixExpression));
				maxHeight = Math.max(maxHeight, height);
			}
			// A well-formed program leaves exactly one value, the result.
			if (height != 1)
				throw new IllegalArgumentException("Bad expression " + Arrays.toString(universalPostfixExpression));
			stack = new int[maxHeight];
		}

		private static int pow(int base, int exponent) {
			if (exponent < 0)
				return (int) Math.pow(base, exponent);
			int result = 1;
			for (int i = 0; i < exponent; i++)
				result *= base;
			return result;
		}

		/**
		 * Runs the program on the given values (values[i] being the value of the variable at position i of the scope).
		 * @return the value at the top of the stack at the end (an integer, or 0/1 for a boolean)
		 */
		int evaluate(int[] values) {
			// The stack belongs to the evaluator, which the cache shares between constraints, so
			// evaluations on the same evaluator must not overlap.
			int[] stack = this.stack;
			int top = -1;
			for (int i = 0; i < codes.length; i++) {
				switch (codes[i]) {
				case CONSTANT: stack[++top] = arguments[i]; break;
				case VARIABLE: stack[++top] = values[arguments[i]]; break;
				case NEG: stack[top] = -stack[top]; break;
				case ABS: stack[top] = Math.abs(stack[top]); break;
				case NOT: stack[top] = stack[top] == 0 ? 1 : 0; break;
				// The operands were pushed as condition, then-value, else-value. The result
				// replaces the condition.
				case IF: top -= 2; stack[top] = stack[top] != 0 ? stack[top + 1] : stack[top + 2]; break;
				default:
					int b = stack[top--], a = stack[top];
					switch (codes[i]) {
					case ADD: stack[top] = a + b; break;
					case SUB: stack[top] = a - b; break;
					case MUL: stack[top] = a * b; break;
					// Java integer division truncates toward zero: -7 / 2 is -3 and -7 % 2 is -1.
					// A zero divisor throws ArithmeticException.
					case DIV: stack[top] = a / b; break;
					case MOD: stack[top] = a % b; break;
					case POW: stack[top] = pow(a, b); break;
					case MIN: stack[top] = Math.min(a, b); break;
					case MAX: stack[top] = Math.max(a, b); break;
					case EQ: stack[top] = a == b ? 1 : 0; break;
					case NE: stack[top] = a != b ? 1 : 0; break;
					case GE: stack[top] = a >= b ? 1 : 0; break;
					case GT: stack[top] = a > b ? 1 : 0; break;
					case LE: stack[top] = a <= b ? 1 : 0; break;
					case LT: stack[top] = a < b ? 1 : 0; break;
					case AND: stack[top] = a != 0 && b != 0 ? 1 : 0; break;
					case OR: stack[top] = a != 0 || b != 0 ? 1 : 0; break;
					case XOR: stack[top] = (a != 0) != (b != 0) ? 1 : 0; break;
					case IFF: stack[top] = (a != 0) == (b != 0) ? 1 : 0; break;
					}
				}
			}
			// The single result sits at the bottom of the stack.
			return stack[0];
		}
	}

	/**
	 * The evaluators already built, with their universal postfix forms (tokens joined by spaces) as keys.
	 */
	private static Map<String, Evaluator> evaluators = new HashMap<String, Evaluator>();

	/**
	 * Clears the cache of evaluators shared by the constraints built so far.
	 */
	public static void clear() {
		// Constraints keep the evaluators they already hold. Only later lookups rebuild
		// evaluators.
		evaluators.clear();
	}

	private static Evaluator getEvaluatorFor(String[] universalPostfixExpression) {
		// Two forms share a key only if their tokens are equal, provided no token holds a space.
		String key = String.join(" ", universalPostfixExpression);
		Evaluator evaluator = evaluators.get(key);
		if (evaluator == null) {
			evaluator = new Evaluator(universalPostfixExpression);
			evaluators.put(key, evaluator);
		}
		return evaluator;
	}

	/**
	 * Builds the universal postfix form of the given predicate text (see PredicateTokens): each variable name is
	 * replaced by its (first) position in the given names of the scope; a variable repeated in the scope is thus
	 * always read at its first position, which holds the same value as the others.
	 */
	static String[] buildUniversalPostfixExpression(String predicate, final String[] variableNames) {
		return PredicateManager.buildPostfixExpression(predicate, new UnaryOperator<String>() {
			public String apply(String operand) {
				for (int i = 0; i < variableNames.length; i++)
					if (variableNames[i].equals(operand))
						return PredicateManager.getUniversalTokenFor(i);
				// Operands that are not scope names, such as constants, are kept as they are.
				return operand;
			}
		});
	}

	// ************************************************************************
	// ***** Fields and constructors
	// ************************************************************************

	/** The predicate, where "%i" denotes the variable at position i of the scope. */
	private String[] universalPostfixExpression;

	private Evaluator evaluator;

	/**
	 * Builds an intension constraint.
	 * @param scope the variables involved (a variable may appear several times)
	 * @param universalPostfixExpression the predicate in universal postfix form, where "%i" denotes the variable at
	 *            position i of the scope
	 */
	public IntensionConstraint(Problem problem, Variable[] scope, String[] universalPostfixExpression) {
		super(problem, scope);
		setUniversalPostfixExpression(universalPostfixExpression);
	}

	/**
	 * Builds an intension constraint.
	 * @param scope the variables involved (a variable may appear several times)
	 * @param predicate the text of the predicate, built by PredicateTokens, over the names of the scope variables
	 */
	public IntensionConstraint(Problem problem, Variable[] scope, String predicate) {
		this(problem, scope, buildUniversalPostfixExpression(predicate, Problem.buildArrayWithVariableNamesOf(scope)));
	}

	private void setUniversalPostfixExpression(String[] universalPostfixExpression) {
		this.universalPostfixExpression = universalPostfixExpression;
		this.evaluator = getEvaluatorFor(universalPostfixExpression);
	}

	// ************************************************************************
	// ***** Semantics
	// ************************************************************************

	@Override
	public boolean checkRealValues(int[] values) {
		// Any nonzero result counts as true.
		return evaluator.evaluate(values) != 0;
	}

	/**
	 * Strengthens the constraint by the condition v1 <= v2 (both variables being involved), used to break symmetries.
	 */
	public void updateWithLessThanOrEqual(Variable v1, Variable v2) {
		int length = universalPostfixExpression.length;
		// Appends "%p1 %p2 le and", so the new predicate is the old one and v1 <= v2. The
		// evaluator shared by the old form is left untouched.
		String[] postfix = Arrays.copyOf(universalPostfixExpression, length + 4);
		postfix[length] = PredicateManager.getUniversalTokenFor(getPositionOf(v1));
		postfix[length + 1] = PredicateManager.getUniversalTokenFor(getPositionOf(v2));
		postfix[length + 2] = "le";
		postfix[length + 3] = "and";
		setUniversalPostfixExpression(postfix);
	}

	// ************************************************************************
	// ***** Predicate form
	// ************************************************************************

	@Override
	public boolean canBeDefinedByAPredicate() {
		return true;
	}

	/**
	 * Returns the text of the predicate (as PredicateTokens builds it) over the current names of the scope variables;
	 * the mode does not matter here.
	 */
	@Override
	public String getPredicateExpression(int mode) {
		// Names are read at each call, so a renamed variable shows its current name.
		return PredicateManager.buildPredicateExpression(universalPostfixExpression, Problem.buildArrayWithVariableNamesOf(involvedVariables));
	}
}
