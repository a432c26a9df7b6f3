package norvetix.constraints;

import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.constraints.extension.ExtensionConstraintA;
import norvetix.constraints.extension.ExtensionConstraintABinary;
import norvetix.constraints.extension.ExtensionConstraintAV;
import norvetix.constraints.extension.ExtensionConstraintSTR;
import norvetix.constraints.extension.ExtensionConstraintSTR2;
import norvetix.constraints.extension.ExtensionConstraintSTR3;
import norvetix.constraints.extension.ExtensionConstraintSTRb;
import norvetix.constraints.extension.ExtensionConstraintV;
import norvetix.constraints.extension.ExtensionConstraintVA;
import norvetix.constraints.extension.ExtensionConstraintVD;
import norvetix.constraints.extension.Semantics;
import norvetix.instance.ReflectionManager;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.propagation.forward.maxCSP.MRDAC2;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

public class ConstraintBuilder {

	// ************************************************************************
	// ***** SOME METHODS
	// ************************************************************************
	
	/**
	 * Constructs the values that will be allowed in a domain from a String.
	 * For a single range, the array {min, max, Integer.MAX_VALUE} is returned.
	 * @param stringOfValues the String from which values have to be extracted
	 * @return the array of integers corresponding to the String
	 */
	public static int[] buildDomainValues(String stringOfValues) {
		String delimiters = " \t\n\r\f";
		StringTokenizer st = new StringTokenizer(stringOfValues, delimiters);
		// A blank string has no token and falls to the branch below, which returns an empty array.
		if (st.countTokens() == 1) { // a range of consecutive values
			// Passing ".." adds '.' to the delimiters, and the tokenizer keeps that set for later
			// calls. So "3..7" yields 3 here and 7 on the next line, and "5" alone gives min = max
			// = 5.
			int min = Integer.parseInt(st.nextToken(delimiters + ".."));
			int max = (st.hasMoreTokens()) ? Integer.parseInt(st.nextToken()) : min;
			// The range is not expanded: "3..7" returns {3, 7, Integer.MAX_VALUE}. buildVariable
			// relies on that third entry to tell a range from a list.
			return new int[]{min, max, Integer.MAX_VALUE};
		}
		else { // several values or intervals of values
			LinkedList<Integer> list = new LinkedList<Integer>();
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				int position = token.indexOf("..");
				if (position == -1) { // a single value
					list.add(new Integer(token));
				}
				else { // an interval of values
					int min = Integer.parseInt(token.substring(0, position));
					int max = Integer.parseInt(token.substring(position + "..".length()));
					// Intervals are expanded inclusively, so "1 3..5 9" gives {1, 3, 4, 5, 9}. An
					// interval with min > max adds nothing.
					for (int i = min; i <= max; i++)
						list.add(new Integer(i));
				}
			}
			int values[] = new int[list.size()];
			int i = 0;
			for(int value : list) values[i++] = value;
			return values;
		}
	}
	
	/**
	 * Builds an array of tuples (each tuple is itself an array of integers)
	 * @return the (rebuilt) array of tuples
	 */
	public static int[][] buildTuples(int nbTuples, int arity, String stringOfTuples) {
		int[][] tuples = new int[nbTuples][arity];
		String delimiters = "| \t\n\r\f";
		StringTokenizer st = new StringTokenizer(stringOfTuples, delimiters);
		// This reads exactly nbTuples * arity integers, split on '|' or whitespace. For example, 2
		// tuples of arity 2 from "1 2|3 4" give {{1, 2}, {3, 4}}. Extra tokens are ignored, and
		// too few make nextToken throw NoSuchElementException.
		for(int i = 0; i < tuples.length; i++) {
			for(int j = 0; j < arity; j++) {
				tuples[i][j] = Integer.parseInt(st.nextToken());
			}
		}
		return tuples;
	}
	

	/**
	 * Extracts the variables involved in a constraint into an array, from a String listing the names of these variables. If some variables are not known from the map, the method
	 * returns null.
	 * @param stringListOfVariables the String from which the different variables have to be extracted
	 * @param mapOfVariables the map where variables have been stored with their names as key.
	 * @return the (rebuilt) array of variables involved; null if one or more variables are not known from the provided map.
	 */
	public static Variable[] extractInvolvedVariablesFrom(String stringListOfVariables, Map<String, Variable> mapOfVariables) {
		// Names are split on spaces only, so a tab or newline stays inside a token and that name
		// is not found.
		StringTokenizer st = new StringTokenizer(stringListOfVariables, " ");
		Variable[] involvedVariables = new Variable[st.countTokens()];
		for(int i = 0; i < involvedVariables.length; i++) {
			String token = st.nextToken();
			involvedVariables[i] = mapOfVariables.get(token);
			// The loop returns at the first unknown name. An empty list yields an empty array, not
			// null.
			if (involvedVariables[i] == null)
				return null;
		}
		return involvedVariables;
	}

	public static Variable buildVariable(Problem problem, String name, int[] values) {
		// Any three values ending in Integer.MAX_VALUE are taken as the range form, even if they
		// came from an explicit list.
		if (values.length == 3 && values[2] == Integer.MAX_VALUE)
			return new Variable(problem, name, values[0], values[1]);
		return new Variable(problem, name, values);
	}
	
	
	// ************************************************************************
	// ***** METHODS RELATED TO THE BUILDING OF INTENSION CONSTRAINTS
	// ************************************************************************

	private static Class[] classes;
	private static Method[] methods;
	private static Constructor[] constructors;

	private static String[] getVariableNamesOf(Variable[] variables) {
		String[] variableNames = new String[variables.length];
		for(int i = 0; i < variableNames.length; i++) variableNames[i] = variables[i].getName();
		return variableNames;
	}

	private static String[] getConstantNamesFrom(String predicate) {
		LinkedList<String> list = new LinkedList<String>();
		// Only tokens bounded by spaces or parentheses are tried. Integers are kept in order of
		// appearance, and a number glued to a comma is not recognised.
		StringTokenizer st = new StringTokenizer(predicate," )(" );
		while(st.hasMoreTokens()) {
			int i = 0;
			boolean entier = true;
			try {
				i = Integer.parseInt(st.nextToken());
			}
			catch (NumberFormatException e) {
				entier = false;
			}
			if (entier) list.add(new String("" + i));
		}

		return list.toArray(new String[0]);
	}

	private static int[] transformToInt(String[] strings) {
		int[] t = new int[strings.length];
		for(int i=0; i<t.length; i++) t[i] = Integer.parseInt(strings[i]);
		return t;
	}

	private static Object[] buildObjectsForConstructor(Problem problem, Variable[] scope, String[] constantNames) {
		// The argument shape must match the chosen constructor. Zero to two constants become
		// Integer arguments, and three or more become one int[].
		if (constantNames.length == 0) return new Object[]{problem, scope};
		if (constantNames.length == 1)	return new Object[]{problem, scope, Integer.valueOf(constantNames[0])};
		if (constantNames.length == 2) return new Object[]{problem, scope, Integer.valueOf(constantNames[0]), Integer.valueOf(constantNames[1])};
		return new Object[]{problem, scope, transformToInt(constantNames)};
	}
	
	public static Constraint buildIntensionConstraint(Problem problem, Variable[] scope, String predicateExpression) {
		// The three arrays are filled on the first call only and are used in parallel by index. A
		// null entry in methods is skipped.
		if (classes == null) {
			classes = ReflectionManager.searchClassesInheritingFrom(Constraint.class, Modifier.PUBLIC, Modifier.ABSTRACT);			
			methods = ReflectionManager.searchMethods(classes, "getPredicateExpression", Modifier.STATIC);
			constructors = ReflectionManager.searchFirstConstructors(classes, Modifier.PUBLIC);
		}
		String variableNames[] = getVariableNamesOf(scope);
		String constantNames[] = getConstantNamesFrom(predicateExpression);
		try {
			for(int i=0; i<classes.length; i++) {
				if (methods[i] != null) {
					String expression = "";
					try {
						// Each candidate rebuilds a predicate from these names and constants, and
						// an exception counts as no match. The first exact textual match wins, so
						// spacing and constant order must be identical.
						expression = (String) methods[i].invoke(null, new Object[]{variableNames, constantNames});
					}
					catch(Exception e) {} // some methods might launch exception because of problems in arguments
					if (predicateExpression.equals(expression)) { // must always use the correct order of values!
						Object objects[] = buildObjectsForConstructor(problem, scope, constantNames);
						return (Constraint) constructors[i].newInstance(objects);
					}
				}
			}
			return null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	// ************************************************************************
	// ***** METHODS RELATED TO THE BUILDING OF EXTENSION CONSTRAINTS
	// ************************************************************************
		
	private static ExtensionConstraint buildExtensionConstraint(Problem problem, Variable[] scope, boolean supports) {
		// The extension type is read at the problem's resolution level, while the propagation
		// class is read at level 0.
		int type = ConfigurationManager.getInt(problem.getLevelInResolution(), "problem/extension", "type");
		String className = ConfigurationManager.getString(0, "preprocessing/propagationTechnique", "class");
		boolean maxCSP = className.equals(Toolkit.getRelativeClassNameOf(MRDAC2.class));

		// The code below should be automatically set with ReflectionManager
		if (type == 22 && !supports && scope.length > 2) return new ExtensionConstraintVD(problem, scope);
		if (type == 0 || !supports) return new ExtensionConstraintV(problem, scope); 
		// Every binary table, and every table under MRDAC2, ends here, so the tests below see only
		// supports of arity other than 2.
		if (scope.length == 2 || maxCSP) return new ExtensionConstraintV(problem, scope);
		if (type == 1 || type == 3) return (scope.length == 2) ? new ExtensionConstraintABinary(problem, scope) : new ExtensionConstraintA(problem, scope);
		if (type == 11 || type == 33) return (scope.length == 2) ? new ExtensionConstraintABinary(problem, scope) : new ExtensionConstraintAV(problem, scope);
		if (type == 4) return new ExtensionConstraintSTRb(problem, scope);
		if (type == 5) return new ExtensionConstraintSTR(problem, scope);		
		if (type == 55) return new ExtensionConstraintSTR2(problem, scope);
		if (type == 555) return new ExtensionConstraintSTR3(problem, scope);
		
		return (scope.length == 2 ) ? new ExtensionConstraintV(problem, scope)	: new ExtensionConstraintVA(problem, scope);		
	}
	
	public static Constraint buildExtensionConstraint(Problem problem, Variable scope[], int[][] tuples, Semantics semantics, String key) {
		// Callers must handle null here. A null semantics is neither SOFT nor SUPPORTS, so it is
		// treated as conflicts.
		if (semantics == Semantics.SOFT) return null; // soft constraints are not handled
		boolean supports = semantics == Semantics.SUPPORTS;
		ExtensionConstraint constraint = buildExtensionConstraint(problem, scope, supports);
		constraint.setKey(key); 
		constraint.setSupports(tuples, supports);
		return constraint;
	}

}
