package norvetix.tools.norvetixParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * This class allows to manage the arguments of the command line:
 * 
 * <pre>
 * &lt;configuration file&gt; &lt;nbInstances&gt; &lt;package&gt; [parameters...]
 * </pre>
 * 
 * The parameters of the problem are taken in the order in which the problem first asks for them: the first request of a name
 * takes the next unused parameter of the command line (or, when there is none left, the answer of the user on the standard
 * input, after the prompt is printed) and keeps it under this name; any later request of the same name returns the kept value
 * (the parameters of a problem are asked again for each instance, each instance adding its number itself where required). A
 * value out of the bounds (inclusive) or which cannot be read is refused: a message is printed and the value is asked on the
 * standard input; an IllegalArgumentException is thrown when the standard input is ended.
 */
public class ArgumentsManager {

	/**
	 * The parameters of the problem start after the three fixed arguments.
	 */
	private static final int CONFIGURATION_FILE_POSITION = 0, NB_INSTANCES_POSITION = 1, PACKAGE_POSITION = 2, FIRST_PARAMETER_POSITION = 3;

	private static String[] arguments;

	private static int nbInstances;

	/** The position in arguments of the next unused parameter. */
	private static int nextParameterPosition;

	/** The values of the parameters already taken, stored under their names. */
	private static Map<String, String> values = new HashMap<String, String>();

	/** The reader of the standard input (built again if the standard input is changed). */
	private static BufferedReader reader;

	private static InputStream readerInputStream;

	public static void setArguments(String[] args) {
		if (args.length < FIRST_PARAMETER_POSITION)
			throw new IllegalArgumentException("Usage: <configuration file> <nbInstances> <package> [parameters...]");
		// Copied so that later changes to the caller's array do not change the kept arguments.
		arguments = args.clone();
		try {
			nbInstances = Integer.parseInt(args[NB_INSTANCES_POSITION]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The number of instances must be an integer: " + args[NB_INSTANCES_POSITION]);
		}
		// A new command line starts again from its first parameter and forgets the values kept for
		// the previous one.
		nextParameterPosition = FIRST_PARAMETER_POSITION;
		values.clear();
	}

	public static String getConfigurationFileName() {
		return arguments[CONFIGURATION_FILE_POSITION];
	}

	public static int getNbInstances() {
		return nbInstances;
	}

	public static void setNbInstances(int nb) {
		nbInstances = nb;
	}

	public static String getPackageName() {
		return arguments[PACKAGE_POSITION];
	}

	// ************************************************************************
	// ***** Reading values
	// ************************************************************************

	/**
	 * Prints the prompt and returns the next line of the standard input (trimmed); throws an IllegalArgumentException if the standard
	 * input is ended.
	 */
	private static String readValueFromUser(String name, String prompt) {
		System.out.print(prompt);
		System.out.flush();
		try {
			// A single reader is kept because a BufferedReader reads ahead, and lines buffered by
			// a discarded reader would be lost; it is rebuilt only when System.in has been
			// replaced.
			if (reader == null || readerInputStream != System.in) {
				readerInputStream = System.in;
				reader = new BufferedReader(new InputStreamReader(System.in));
			}
			String line = reader.readLine();
			if (line == null)
				throw new IllegalArgumentException("No value for parameter " + name + " (end of the standard input)");
			return line.trim();
		} catch (IOException e) {
			throw new IllegalArgumentException("No value for parameter " + name + " : " + e.getMessage(), e);
		}
	}

	/**
	 * The interface of the checks made on a value given for a parameter: returns null if the value is accepted, and the reason of the
	 * refusal otherwise.
	 */
	private interface Checker {
		String check(String value);
	}

	/**
	 * Returns the value of the parameter with the specified name: the kept value if it has already been taken, the next unused
	 * argument of the command line otherwise, or the answer of the user if none is left. A refused value is asked again on the
	 * standard input.
	 */
	private static String getValue(String name, String prompt, Checker checker) {
		String value = values.get(name);
		if (value != null)
			return value;
		// An argument is consumed even if it is refused; its replacement is then read from the
		// standard input, never from the next argument.
		value = nextParameterPosition < arguments.length ? arguments[nextParameterPosition++] : readValueFromUser(name, prompt);
		// The loop only ends on an accepted value or on the exception thrown when the standard
		// input is ended.
		for (String reason = checker.check(value); reason != null; reason = checker.check(value)) {
			System.out.println("Value " + value + " refused for parameter " + name + " : " + reason);
			value = readValueFromUser(name, prompt);
		}
		// Only accepted values are kept, and a kept value is returned to later requests without
		// checking it again, even against other bounds.
		values.put(name, value);
		return value;
	}

	public static String getParameter(String name, String prompt) {
		return getValue(name, prompt, value -> null);
	}

	public static int getIntParameter(String name, String prompt, int min, int max) {
		// The bounds are ints, so the accepted long always fits in an int and the cast never
		// truncates it.
		return (int) getLongParameter(name, prompt, min, max);
	}

	/**
	 * Returns the value of the parameter with the specified name read by the specified parser, a value which cannot be read or which
	 * is out of the bounds being refused.
	 */
	private static <T extends Comparable<T>> T getNumberParameter(String name, String prompt, T min, T max, Function<String, T> parser, String kind) {
		// The value is parsed twice, once by the check and once for the result; the check ensures
		// that the second parse succeeds.
		return parser.apply(getValue(name, prompt, value -> {
			try {
				T t = parser.apply(value);
				// Both bounds are inclusive.
				return min.compareTo(t) <= 0 && t.compareTo(max) <= 0 ? null : "not between " + min + " and " + max;
			} catch (NumberFormatException e) {
				return "not " + kind;
			}
		}));
	}

	public static long getLongParameter(String name, String prompt, long min, long max) {
		return getNumberParameter(name, prompt, min, max, Long::valueOf, "an integer");
	}

	public static double getDoubleParameter(String name, String prompt, double min, double max) {
		return getNumberParameter(name, prompt, min, max, Double::valueOf, "a number");
	}

	/**
	 * Returns true for yes, y or 1, and false for no, n or 0 (case is ignored).
	 */
	private static Boolean toBoolean(String value) {
		String s = value.toLowerCase();
		if (s.equals("yes") || s.equals("y") || s.equals("1"))
			return Boolean.TRUE;
		if (s.equals("no") || s.equals("n") || s.equals("0"))
			return Boolean.FALSE;
		return null;
	}

	public static boolean getBooleanParameter(String name, String prompt) {
		// The check refuses any value for which toBoolean returns null, so the unboxing cannot
		// meet a null.
		return toBoolean(getValue(name, prompt, value -> toBoolean(value) == null ? "not yes/y/1 or no/n/0" : null));
	}
}
