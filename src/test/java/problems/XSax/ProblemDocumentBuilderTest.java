/*
 * Builds a problem from Problem0Test.INSTANCE and writes it to an XCSP 2.1 document with
 * ProblemDocumentBuilder, once in relation form and once in predicate form. Each document is
 * serialised with a default Transformer and reloaded through XSaxLoader. The reloaded problem must
 * keep the variable names, domains and constraint count, and each original constraint must match
 * one reloaded constraint, compared through describe. A second test checks that symmetric.xml in
 * predicate form yields no relations.
 */
package problems.XSax;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.elements.Elements;
import norvetix.xml.ProblemDocumentBuilder;
import norvetix.xml.ProblemDocumentBuilder2_1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * A problem written by the document builder (XCSP 2.1) reads back into the same variables, domains and constraints.
 */
public class ProblemDocumentBuilderTest {

	/**
	 * Returns the names of the scope followed by the accepted tuples of real values over current domains.
	 */
	private static String describe(Constraint constraint) {
		// Builds the Cartesian product of the current domains in scope order, one variable at a
		// time. Starting from a single empty tuple, each pass appends every present value to every
		// tuple. For the scope (Y, Z) over 0..2 this gives 9 tuples, from (0,0) to (2,2).
		Variable[] scope = constraint.getInvolvedVariables();
		StringBuilder sb = new StringBuilder(String.join(" ", Problem.buildArrayWithVariableNamesOf(scope)) + ":");
		List<int[]> tuples = new ArrayList<int[]>();
		tuples.add(new int[0]);
		for (Variable variable : scope) {
			List<int[]> extended = new ArrayList<int[]>();
			Elements elements = variable.getDomain().getElements();
			for (int[] tuple : tuples)
				for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
					int[] t = java.util.Arrays.copyOf(tuple, tuple.length + 1);
					t[tuple.length] = variable.getDomain().toValue(index);
					extended.add(t);
				}
			tuples = extended;
		}
		for (int[] tuple : tuples)
			if (constraint.checkRealValues(tuple.clone()))
				sb.append(" ").append(java.util.Arrays.toString(tuple));
		return sb.toString();
	}

	@Test
	public void writtenProblemReadsBack(@TempDir Path directory) throws Exception {
		Problem problem = XSaxLoader.load(directory, "small.xml", Problem0Test.INSTANCE, 0);
		// constraints in extension (relations), then constraints that can be, in intension (predicates)
		for (boolean predicateForm : new boolean[] { false, true }) {
			Document document = ProblemDocumentBuilder.buildDocumentOf(problem, predicateForm, true);
			Path saved = directory.resolve("saved" + predicateForm + ".xml");
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(saved.toFile()));

			// configuration0.xml is the file that the load call above wrote into this directory;
			// it is reused for the reloaded file.
			Problem reread = XSaxLoader.load(directory.resolve("configuration0.xml").toString(), saved.toString());
			assertArrayEquals(Problem.buildArrayWithVariableNamesOf(problem.getVariables()), Problem.buildArrayWithVariableNamesOf(reread.getVariables()));
			for (int i = 0; i < problem.getNbVariables(); i++)
				assertEquals(problem.getVariable(i).getDomain().getStringListOfValues(), reread.getVariable(i).getDomain().getStringListOfValues());
			assertEquals(problem.getNbConstraints(), reread.getNbConstraints());
			List<String> descriptions = new ArrayList<String>();
			for (Constraint constraint : reread.getConstraints())
				descriptions.add(describe(constraint));
			// The test checks membership, not position, since the reloaded constraints may come in
			// another order.
			for (Constraint constraint : problem.getConstraints())
				assertTrue(descriptions.contains(describe(constraint)), describe(constraint) + " not in " + descriptions);
		}
	}

	@Test
	public void aDocumentInPredicateFormMayHaveNoRelations() {
		Problem problem = XSaxLoader.load("configurations/default.xml", "src/test/resources/problems/XSax/symmetric.xml");
		Document document = ProblemDocumentBuilder.buildDocumentOf(problem, true, true);
		assertTrue(ProblemDocumentBuilder2_1.getRelationNames(document).isEmpty());
	}
}
