package problems.XSax;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import norvetix.constraints.Constraint;
import norvetix.constraints.global.AllDifferent;
import norvetix.problem.Problem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With problem/alldiff@mode = 1, a clique of binary difference constraints (in intension ne, or a table of conflicts (v,v)) gives an allDifferent constraint.
 */
public class AllDifferentInferrorTest {

	private static final String INSTANCE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<instance>\n"
			+ "  <presentation name=\"k4\" format=\"XCSP 2.1\" type=\"CSP\"/>\n"
			+ "  <domains nbDomains=\"1\"><domain name=\"D0\" nbValues=\"4\">0..3</domain></domains>\n"
			+ "  <variables nbVariables=\"5\"><variable name=\"V0\" domain=\"D0\"/><variable name=\"V1\" domain=\"D0\"/><variable name=\"V2\" domain=\"D0\"/>"
			+ "<variable name=\"V3\" domain=\"D0\"/><variable name=\"V4\" domain=\"D0\"/></variables>\n"
			+ "  <relations nbRelations=\"1\"><relation name=\"R0\" arity=\"2\" nbTuples=\"4\" semantics=\"conflicts\">0 0|1 1|2 2|3 3</relation></relations>\n"
			+ "  <predicates nbPredicates=\"2\">\n"
			+ "    <predicate name=\"NE\"><parameters>int X0 int X1</parameters><expression><functional>ne(X0,X1)</functional></expression></predicate>\n"
			+ "    <predicate name=\"LT\"><parameters>int X0 int X1</parameters><expression><functional>lt(X0,X1)</functional></expression></predicate>\n"
			+ "  </predicates>\n  <constraints nbConstraints=\"7\">\n"
			+ "    <constraint name=\"C0\" arity=\"2\" scope=\"V0 V1\" reference=\"NE\"><parameters>V0 V1</parameters></constraint>\n"
			+ "    <constraint name=\"C1\" arity=\"2\" scope=\"V0 V2\" reference=\"NE\"><parameters>V0 V2</parameters></constraint>\n"
			+ "    <constraint name=\"C2\" arity=\"2\" scope=\"V0 V3\" reference=\"NE\"><parameters>V0 V3</parameters></constraint>\n"
			+ "    <constraint name=\"C3\" arity=\"2\" scope=\"V1 V2\" reference=\"R0\"/>\n"
			+ "    <constraint name=\"C4\" arity=\"2\" scope=\"V1 V3\" reference=\"NE\"><parameters>V1 V3</parameters></constraint>\n"
			+ "    <constraint name=\"C5\" arity=\"2\" scope=\"V2 V3\" reference=\"NE\"><parameters>V2 V3</parameters></constraint>\n"
			+ "    <constraint name=\"C6\" arity=\"2\" scope=\"V3 V4\" reference=\"LT\"><parameters>V3 V4</parameters></constraint>\n"
			+ "  </constraints>\n</instance>\n";

	@Test
	public void cliqueOfDifferencesGivesAllDifferent(@TempDir Path directory) throws Exception {
		Problem problem = XSaxLoader.load(directory, "k4.xml", INSTANCE, 1);
		List<Constraint> allDifferents = new ArrayList<Constraint>();
		for (Constraint constraint : problem.getConstraints())
			if (constraint instanceof AllDifferent)
				allDifferents.add(constraint);
		assertEquals(8, problem.getNbConstraints());
		assertEquals(1, allDifferents.size());
		assertArrayEquals(new String[] { "V0", "V1", "V2", "V3" }, Problem.buildArrayWithVariableNamesOf(allDifferents.get(0).getInvolvedVariables()));
	}
}
