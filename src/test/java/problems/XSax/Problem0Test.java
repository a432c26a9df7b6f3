/*
 * Checks that the SAX reader turns a small XCSP 2.1 instance into the expected variables, domains
 * and constraints. XSaxLoader.load writes INSTANCE and a generated configuration into a temporary
 * directory, and the problem it returns is inspected. The test checks the variable names and
 * domains, then one constraint of each kind, found by find and tested on tuples of real values.
 * INSTANCE is package-visible, so ProblemDocumentBuilderTest reuses it as its starting problem.
 */
package problems.XSax;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.constraints.global.AllDifferent;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SAX reader builds the variables and constraints an XCSP 2.1 file describes.
 */
public class Problem0Test {

	/**
	 * Four variables over two domains (0..2 and 1 3 5) and four constraints. C0 uses the supports
	 * relation R0, C1 uses the predicate P0 with parameters Z Y 1, C2 is global allDifferent, and
	 * C3 is the unary conflicts relation R1 on W.
	 */
	static final String INSTANCE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<instance>\n"
			+ "  <presentation name=\"small\" format=\"XCSP 2.1\" type=\"CSP\"/>\n"
			+ "  <domains nbDomains=\"2\">\n    <domain name=\"D0\" nbValues=\"3\">0..2</domain>\n    <domain name=\"D1\" nbValues=\"3\">1 3 5</domain>\n  </domains>\n"
			+ "  <variables nbVariables=\"4\">\n    <variable name=\"X\" domain=\"D0\"/>\n    <variable name=\"Y\" domain=\"D0\"/>\n"
			+ "    <variable name=\"Z\" domain=\"D0\"/>\n    <variable name=\"W\" domain=\"D1\"/>\n  </variables>\n"
			+ "  <relations nbRelations=\"2\">\n    <relation name=\"R0\" arity=\"2\" nbTuples=\"2\" semantics=\"supports\">1 2|0 1</relation>\n"
			+ "    <relation name=\"R1\" arity=\"1\" nbTuples=\"1\" semantics=\"conflicts\">3</relation>\n  </relations>\n"
			+ "  <predicates nbPredicates=\"1\">\n    <predicate name=\"P0\">\n      <parameters>int X0 int X1 int X2</parameters>\n"
			+ "      <expression>\n        <functional>ne(X0,add(X1,X2))</functional>\n      </expression>\n    </predicate>\n  </predicates>\n"
			+ "  <constraints nbConstraints=\"4\">\n    <constraint name=\"C0\" arity=\"2\" scope=\"X Y\" reference=\"R0\"/>\n"
			+ "    <constraint name=\"C1\" arity=\"2\" scope=\"Z Y\" reference=\"P0\"><parameters>Z Y 1</parameters></constraint>\n"
			+ "    <constraint name=\"C2\" arity=\"3\" scope=\"X Y Z\" reference=\"global:allDifferent\"/>\n"
			+ "    <constraint name=\"C3\" arity=\"1\" scope=\"W\" reference=\"R1\"/>\n  </constraints>\n</instance>\n";

	/**
	 * Returns the first constraint, in the problem's order, that is an instance of the given
	 * class, or null if there is none. The test expects each kind to appear once and asserts
	 * non-null before using the result.
	 */
	private static Constraint find(Problem problem, Class<?> clazz) {
		for (Constraint constraint : problem.getConstraints())
			if (clazz.isInstance(constraint))
				return constraint;
		return null;
	}

	@Test
	public void extensionIntensionAndAllDifferentAreRead(@TempDir Path directory) throws Exception {
		// Alldiff mode 0 names the generated configuration configuration0.xml in this directory.
		Problem problem = XSaxLoader.load(directory, "small.xml", INSTANCE, 0);
		assertArrayEquals(new String[] { "X", "Y", "Z", "W" }, Problem.buildArrayWithVariableNamesOf(problem.getVariables()));
		Variable w = problem.getVariable(3);
		assertEquals(3, problem.getVariable(0).getDomain().getCurrentSize());
		// the unary constraint is not posted: it removes 3 from the domain of W
		assertEquals("1 5", w.getDomain().getStringListOfValues());
		// The file has four constraints but the problem holds three, since C3 is applied to W's
		// domain instead of being posted.
		assertEquals(3, problem.getNbConstraints());

		Constraint extension = find(problem, ExtensionConstraint.class);
		assertNotNull(extension);
		assertEquals("C0", extension.getName());
		assertArrayEquals(new Variable[] { problem.getVariable(0), problem.getVariable(1) }, extension.getInvolvedVariables());
		// R0 lists the supports (1,2) and (0,1), so those pairs hold; (1,0) is not listed, so it
		// fails.
		assertTrue(extension.checkRealValues(new int[] { 0, 1 }));
		assertTrue(extension.checkRealValues(new int[] { 1, 2 }));
		assertFalse(extension.checkRealValues(new int[] { 1, 0 }));

		// the scope of a constraint in intension is sorted: (Y, Z), with Z != Y + 1
		Constraint intension = find(problem, IntensionConstraint.class);
		assertNotNull(intension);
		assertArrayEquals(new Variable[] { problem.getVariable(1), problem.getVariable(2) }, intension.getInvolvedVariables());
		// With the parameters Z Y 1, P0 reads Z != Y + 1. Over the sorted scope (Y, Z), the tuple
		// (0, 1) gives Z = 1 = 0 + 1 and is rejected, while (1, 1) and (0, 2) pass.
		assertFalse(intension.checkRealValues(new int[] { 0, 1 }));
		assertTrue(intension.checkRealValues(new int[] { 1, 1 }));
		assertTrue(intension.checkRealValues(new int[] { 0, 2 }));

		Constraint allDifferent = find(problem, AllDifferent.class);
		assertNotNull(allDifferent);
		assertEquals(3, allDifferent.getArity());
		// The tuple (2, 0, 1) has distinct values; (0, 1, 0) repeats 0.
		assertTrue(allDifferent.checkRealValues(new int[] { 2, 0, 1 }));
		assertFalse(allDifferent.checkRealValues(new int[] { 0, 1, 0 }));
	}
}
