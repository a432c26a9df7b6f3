package norvetix.solvers.systematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import norvetix.Resolution;
import norvetix.ResolutionRun;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The options of the systematic search, each switched on in a copy of the shipped configuration and run as the
 * command line does: all the solutions of the 8-queens problem (92) are counted, and the Dubois instance of size 10
 * is proved unsatisfiable; the statistics show the option at work.
 */
public class SearchOptionsTest {

	private static final String[] QUEENS = { "1", "queensPigeons", "8", "1" }, DUBOIS = { "1", "dubois", "10" };

	private static final String ALL = "//nbSearchedSolutions@value=1000000";

	private static final String[] RESTARTS = { "search/restarts@nbRuns=20", "search/restarts@cutoff=5", "search/restarts@factor=1.5" };

	/**
	 * Runs Resolution.main with a copy of configurations/default.xml changed by the settings "path@attribute=value",
	 * the elements of the level missing from the shipped configuration being created, and returns what is printed.
	 */
	private static String run(String[] settings, String... arguments) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("configurations/default.xml"));
		for (String setting : settings) {
			String path = setting.substring(0, setting.indexOf('@'));
			Element element = path.startsWith("//") ? (Element) document.getElementsByTagName(path.substring(2)).item(0)
					: (Element) document.getElementsByTagName("abstractionLevel").item(0);
			if (!path.startsWith("//"))
				for (String name : path.split("/")) {
					Element child = null;
					for (Node node = element.getFirstChild(); node != null && child == null; node = node.getNextSibling())
						if (node instanceof Element && ((Element) node).getTagName().equals(name))
							child = (Element) node;
					if (child == null)
						child = (Element) element.appendChild(document.createElement(name));
					element = child;
				}
			element.setAttribute(setting.substring(setting.indexOf('@') + 1, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		File configuration = File.createTempFile("configuration", ".xml");
		configuration.deleteOnExit();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(configuration));
		String[] args = new String[arguments.length + 1];
		args[0] = configuration.getPath();
		System.arraycopy(arguments, 0, args, 1, arguments.length);
		PrintStream standardOutput = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Resolution.main(args);
		} finally {
			System.setOut(standardOutput);
		}
		return bytes.toString();
	}

	/** The last value printed for the given key, or -1. */
	private static long last(String output, String key) {
		long value = -1;
		for (Matcher matcher = Pattern.compile(" " + key + "=(\\d+)").matcher(output); matcher.find();)
			value = Long.parseLong(matcher.group(1));
		return value;
	}

	private static String[] with(String[] settings, String... others) {
		String[] t = new String[settings.length + others.length];
		System.arraycopy(settings, 0, t, 0, settings.length);
		System.arraycopy(others, 0, t, settings.length, others.length);
		return t;
	}

	@Test
	void restartsFindEachSolutionOnceAndResetWeights() throws Exception {
		ResolutionRun queens = new ResolutionRun(ResolutionRun.all(with(RESTARTS, "search/variableHeuristic@resetPeriod=2")), QUEENS);
		assertEquals("92", queens.last("nbFoundSolutions"));
		assertTrue(Integer.parseInt(queens.last("run")) > 0, "restarts made");
		assertTrue(queens.output.contains("reset weights"));
		ResolutionRun dubois = new ResolutionRun(RESTARTS, DUBOIS);
		assertEquals("s UNSATISFIABLE", dubois.status());
		assertTrue(Integer.parseInt(dubois.last("run")) > 0, "restarts made");
	}

	@Test
	void nogoodRecording() throws Exception {
		for (int mode = 1; mode <= 3; mode++) {
			String[] settings = with(RESTARTS, ALL, "search/nogoodRecording@mode=" + mode);
			String queens = run(settings, "1", "queensPigeons", "6", "1");
			assertEquals(4, last(queens, "nbFoundSolutions"), "mode " + mode);
			assertTrue(last(queens, "nbRestartNogoods") > 0, "nogoods recorded with mode " + mode);
			String dubois = run(settings, "1", "dubois", "5");
			assertTrue(dubois.contains("s UNSATISFIABLE"), "mode " + mode);
			assertTrue(last(dubois, "nbRestartNogoods") > 0, "nogoods recorded with mode " + mode);
		}
	}

	@Test
	void stateRecording() throws Exception {
		String[] settings = with(RESTARTS, "search/stateRecording@mode=1");
		ResolutionRun queens = new ResolutionRun(ResolutionRun.all(settings), QUEENS);
		assertEquals("92", queens.last("nbFoundSolutions"));
		ResolutionRun dubois = new ResolutionRun(new String[] { "search/stateRecording@mode=1" }, DUBOIS);
		assertEquals("s UNSATISFIABLE", dubois.status());
		assertTrue(Integer.parseInt(dubois.last("mapSize")) > 0, "states recorded");
		assertTrue(Integer.parseInt(dubois.last("nbInferences")) > 0, "nodes pruned");
	}

	@Test
	void lastConflictsAndBacktrackingModes() throws Exception {
		long nodes = Long.parseLong(new ResolutionRun(new String[0], DUBOIS).last("nbVisitedNodes"));
		ResolutionRun last = new ResolutionRun(new String[] { "search/variableHeuristic@last=1" }, DUBOIS);
		assertEquals("s UNSATISFIABLE", last.status());
		assertTrue(Long.parseLong(last.last("nbVisitedNodes")) != nodes, "the last conflict changes the search");
		assertEquals("92", new ResolutionRun(ResolutionRun.all("search/variableHeuristic@last=1"), QUEENS).last("nbFoundSolutions"));
		for (String mode : new String[] { "ibt", "dbt" }) {
			String dubois = run(new String[] { "search/backtrackingMode@value=" + mode }, DUBOIS);
			assertTrue(dubois.contains("s UNSATISFIABLE"), mode);
			assertTrue(last(dubois, "nbVisitedNodes") < nodes, "backjumps with " + mode);
			assertEquals(92, last(run(new String[] { ALL, "search/backtrackingMode@value=" + mode }, QUEENS), "nbFoundSolutions"), mode);
		}
	}

	@Test
	void decomposition() throws Exception {
		String[] settings = { "solver@class=solvers.systematic.DecomposerSolver",
				"search/decomposition@class=solvers.systematic.decomposers.SplitterDecomposer" };
		String queens = run(with(settings, ALL), QUEENS);
		assertEquals(92, last(queens, "nbFoundSolutions"));
		assertEquals(2, last(queens, "nbPieces"));
		String dubois = run(settings, DUBOIS);
		assertTrue(dubois.contains("s UNSATISFIABLE"));
		assertEquals(2, last(dubois, "nbPieces"));
	}
}
