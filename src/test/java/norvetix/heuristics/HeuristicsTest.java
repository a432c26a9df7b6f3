package norvetix.heuristics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import norvetix.ResolutionRun;
import norvetix.tools.KMeansClustering;
import problems.XSax.Problem0;

import org.junit.jupiter.api.Test;

/**
 * The variable ordering heuristics started through Resolution on small XCSP instances whose first solution (values are
 * tried in increasing order) shows which variable is chosen first.
 */
public class HeuristicsTest {

	/**
	 * Conflicts on 0 0 and 1 1: X != Y over values 0 and 1.
	 */
	private static final String NE = "<relation name=\"NE\" arity=\"2\" nbTuples=\"2\" semantics=\"conflicts\">0 0|1 1</relation>";

	/** X in 0..2, Y in 0..1, X != Y: Y (smallest domain) first gives 1 0, X first gives 0 1. */
	private static final String DOM = instance("<domain name=\"D3\" nbValues=\"3\">0..2</domain><domain name=\"D2\" nbValues=\"2\">0..1</domain>",
			"<variable name=\"X\" domain=\"D3\"/><variable name=\"Y\" domain=\"D2\"/>", NE, "<constraint name=\"C0\" arity=\"2\" scope=\"X Y\" reference=\"NE\"/>");

	/** X0..X3 in 0..1, X3 different from the three others: X3 (most constrained) first gives 1 1 1 0, X0 first 0 0 0 1. */
	private static final String DDEG = instance("<domain name=\"D2\" nbValues=\"2\">0..1</domain>",
			"<variable name=\"X0\" domain=\"D2\"/><variable name=\"X1\" domain=\"D2\"/><variable name=\"X2\" domain=\"D2\"/><variable name=\"X3\" domain=\"D2\"/>",
			NE, "<constraint name=\"C0\" arity=\"2\" scope=\"X0 X3\" reference=\"NE\"/><constraint name=\"C1\" arity=\"2\" scope=\"X1 X3\" reference=\"NE\"/>"
					+ "<constraint name=\"C2\" arity=\"2\" scope=\"X2 X3\" reference=\"NE\"/>");

	/**
	 * X0 in 0..2, X1 and X2 in 0..1, X1 != X2, X0 != X2: X2 (smallest domain, then greatest degree) first gives 1 1 0,
	 * X0 or X1 first gives 0 0 1.
	 */
	private static final String DOM_THEN_DEG = instance("<domain name=\"D3\" nbValues=\"3\">0..2</domain><domain name=\"D2\" nbValues=\"2\">0..1</domain>",
			"<variable name=\"X0\" domain=\"D3\"/><variable name=\"X1\" domain=\"D2\"/><variable name=\"X2\" domain=\"D2\"/>", NE,
			"<constraint name=\"C0\" arity=\"2\" scope=\"X1 X2\" reference=\"NE\"/><constraint name=\"C1\" arity=\"2\" scope=\"X0 X2\" reference=\"NE\"/>");

	/**
	 * A in 0..4 (greatest degree, chosen first), B..E in 0..1, D != E; A = 0, 1, 2 force D = E and fail on D != E, A = 3
	 * forces D = 1 and A = 4 nothing. After the three failures, D has the greatest weighted degree and is chosen before A:
	 * 4 0 0 0 1; without weights A = 3 is tried: 3 0 0 1 0.
	 */
	private static final String WDEG = instance("<domain name=\"D5\" nbValues=\"5\">0..4</domain><domain name=\"D2\" nbValues=\"2\">0..1</domain>",
			"<variable name=\"A\" domain=\"D5\"/><variable name=\"B\" domain=\"D2\"/><variable name=\"C\" domain=\"D2\"/><variable name=\"D\" domain=\"D2\"/>"
					+ "<variable name=\"E\" domain=\"D2\"/>",
			"<relation name=\"ANY\" arity=\"2\" nbTuples=\"10\" semantics=\"supports\">0 0|0 1|1 0|1 1|2 0|2 1|3 0|3 1|4 0|4 1</relation>"
					+ "<relation name=\"AD\" arity=\"2\" nbTuples=\"6\" semantics=\"supports\">0 0|1 1|2 0|3 1|4 0|4 1</relation>"
					+ "<relation name=\"AE\" arity=\"2\" nbTuples=\"7\" semantics=\"supports\">0 0|1 1|2 0|3 0|3 1|4 0|4 1</relation>" + NE,
			"<constraint name=\"C0\" arity=\"2\" scope=\"A B\" reference=\"ANY\"/><constraint name=\"C1\" arity=\"2\" scope=\"A C\" reference=\"ANY\"/>"
					+ "<constraint name=\"C2\" arity=\"2\" scope=\"A D\" reference=\"AD\"/><constraint name=\"C3\" arity=\"2\" scope=\"A E\" reference=\"AE\"/>"
					+ "<constraint name=\"C4\" arity=\"2\" scope=\"D E\" reference=\"NE\"/>");

	/**
	 * The nb* attributes are computed by counting the opening tags, so they always match the
	 * fragments passed in.
	 */
	private static String instance(String domains, String variables, String relations, String constraints) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><instance><presentation name=\"h\" format=\"XCSP 2.1\" type=\"CSP\"/><domains nbDomains=\""
				+ count(domains, "<domain ") + "\">" + domains
				+ "</domains><variables nbVariables=\"" + count(variables, "<variable ") + "\">" + variables + "</variables><relations nbRelations=\""
				+ count(relations, "<relation ") + "\">" + relations + "</relations><constraints nbConstraints=\"" + count(constraints, "<constraint ")
				+ "\">" + constraints + "</constraints></instance>";
	}

	private static int count(String s, String tag) {
		// A limit of -1 keeps trailing empty pieces, so a tag at the end still counts: "a<b a<b "
		// split on "<b " gives 3 pieces, so 2 occurrences.
		return s.split(tag, -1).length - 1;
	}

	/** Solves the instance with the given variable heuristic (first solution). */
	private static ResolutionRun run(String instance, String heuristic) throws Exception {
		// Each run writes its instance to a temporary file, removed when the JVM exits.
		File file = File.createTempFile("heuristics", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), instance);
		// The instance file names in Problem0 are cleared before each XSax run.
		Problem0.clearInstanceFileNames();
		// Only the variable heuristic is changed, selected by its class name under
		// heuristics.variables.dynamic.
		return new ResolutionRun(new String[] { "search/variableHeuristic@class=heuristics.variables.dynamic." + heuristic }, "1", "XSax", file.getPath());
	}

	@Test
	public void domChoosesTheSmallestDomainAndDynLexicoTheFirstVariable() throws Exception {
		assertArrayEquals(new int[] { 1, 0 }, run(DOM, "Dom").solution());
		assertArrayEquals(new int[] { 0, 1 }, run(DOM, "DynLexico").solution());
		assertArrayEquals(new int[] { 0, 0, 0, 1 }, run(DDEG, "DynLexico").solution());
	}

	@Test
	public void ddegChoosesTheMostConstrainedVariable() throws Exception {
		assertArrayEquals(new int[] { 1, 1, 1, 0 }, run(DDEG, "DDeg").solution());
	}

	@Test
	public void domThenDegreesMinimiseTheDomainThenMaximiseTheDegree() throws Exception {
		// X1 and X2 tie on domain size; X2 wins on degree (2 against 1) under all three
		// tie-breaks.
		for (String heuristic : new String[] { "DomThenDDeg", "DomThenDeg", "DomThenWDeg" })
			assertArrayEquals(new int[] { 1, 1, 0 }, run(DOM_THEN_DEG, heuristic).solution(), heuristic);
		// Dom alone does not break the tie toward X2.
		assertArrayEquals(new int[] { 0, 0, 1 }, run(DOM_THEN_DEG, "Dom").solution());
	}

	@Test
	public void wdegChoosesTheVariableWeightedByFailures() throws Exception {
		ResolutionRun run = run(WDEG, "WDeg");
		assertArrayEquals(new int[] { 4, 0, 0, 0, 1 }, run.solution());
		// The three failures are A = 0, 1 and 2, after which D is chosen before A.
		assertEquals("3", run.last("nbFailedAssignments"));
		// DDeg keeps A first and stops at A = 3.
		assertArrayEquals(new int[] { 3, 0, 0, 1, 0 }, run(WDEG, "DDeg").solution());
		// the weights of the 2 constraints of D on its 2 values outweigh the 4 of A on its 5 values: no failure
		run = run(WDEG, "FailuresOnDom");
		assertArrayEquals(new int[] { 4, 0, 0, 0, 1 }, run.solution());
		assertEquals("0", run.last("nbFailedAssignments"));
	}

	/** SelectWDegOnDom and WDegOnDomNB assert that the weighted degree of each variable is the one computed from its constraints. */
	@Test
	public void weightedDegreesOfVariablesFollowTheirConstraints() throws Exception {
		// dubois 6 must end UNSATISFIABLE, and the assertions inside the heuristics run throughout
		// the search.
		for (String heuristic : new String[] { "SelectWDegOnDom", "WDegOnDomNB" }) {
			ResolutionRun run = new ResolutionRun(new String[] { "search/variableHeuristic@class=heuristics.variables.dynamic." + heuristic }, "1", "dubois", "6");
			assertEquals("s UNSATISFIABLE", run.status(), heuristic);
		}
	}

	@Test
	public void offsetHeuristicsNeedMaxCSPPreprocessing() throws Exception {
		String heuristic = "search/variableHeuristic@class=heuristics.variables.dynamic.DDegOnDomOffset";
		// Without MaxCSP propagation the run ends UNKNOWN; with MRDAC2 in both preprocessing and
		// search it reaches an optimum.
		assertEquals("s UNKNOWN", new ResolutionRun(new String[] { heuristic }, "1", "queensPigeons", "4", "1").status());
		ResolutionRun run = new ResolutionRun(ResolutionRun.all(heuristic, "preprocessing/propagationTechnique@class=propagation.forward.maxCSP.MRDAC2",
				"search/propagationTechnique@class=propagation.forward.maxCSP.MRDAC2"), "1", "queensPigeons", "3", "1");
		assertTrue(run.output.contains("s OPTIMUM FOUND"), run.output);
	}

	/** The weights of WDegOnDom (resetPeriod 0) are split by the threshold of the low cluster. */
	@Test
	public void clusteringSeparatesLowAndHighWeights() {
		// 10 and 11 stand apart from 1, 2 and 1; once every weight is 1, the result drops from 2
		// to 1.
		final long[] weights = { 10, 1, 2, 11, 1 };
		// getValue reads the array on each call, so the changes below affect the next recluster.
		KMeansClustering clustering = new KMeansClustering() {
			public int getNbValues() {
				return weights.length;
			}

			public long getValue(int index) {
				return weights[index];
			}
		};
		assertEquals(2, clustering.recluster());
		weights[0] = 1;
		weights[2] = 1;
		weights[3] = 1;
		assertEquals(1, clustering.recluster());
	}
}
