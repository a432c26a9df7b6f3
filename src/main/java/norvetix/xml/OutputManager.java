package norvetix.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norvetix.constants.NorvetixConstants;
import norvetix.constants.XMLConfiguration;
import norvetix.constants.XMLResults;
import norvetix.instance.XMLManager;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class allows to manage the outputs of a resolution: the comment lines printed on the standard output (they start with
 * COMMENT_PREFIX, the other lines being reserved for the status "s", the solution "v", the bound "o" and the data "d" lines), and
 * the results document, saved in the results directory, where each map of attributes given by outputMap becomes an element.
 */
public class OutputManager {

	/**
	 * Every line printed by this class starts with this prefix, so these lines never mix with the
	 * status, solution, bound and data lines.
	 */
	public static final String COMMENT_PREFIX = "c ";

	/** The separator of the items key=value on a comment line. */
	public static final String DATA_SEPARATOR = " ";

	/** True if the maps of attributes (and all progress lines) are also printed on the standard output. */
	private static boolean display;

	/**
	 * Prints the specified message as a comment line on the standard output.
	 */
	public static void printInfo(String message) {
		System.out.println(COMMENT_PREFIX + message);
	}

	/**
	 * Prints the specified progress message as a comment line. A message which is not important (e.g. a detail of a step) is only
	 * printed when the current output manager displays its outputs.
	 */
	public static void print(String message, boolean important) {
		// The display flag is static, so it follows the most recently built OutputManager, even
		// for callers that never saw that instance.
		if (important || display)
			System.out.println(COMMENT_PREFIX + message);
	}

	/** The results document, whose root is the element resolutions. */
	private Document document;

	/** lastElements.get(i) is the last element output at depth i. */
	private List<Element> lastElements = new ArrayList<Element>();

	/**
	 * Builds an output manager with an empty results document.
	 * 
	 * @param display
	 *            true if the maps of attributes (and all progress lines) must also be printed on the standard output
	 */
	public OutputManager(boolean display) {
		// This assignment changes the display setting for every caller of print, not just this
		// instance.
		OutputManager.display = display;
		document = XMLManager.createNewDocument();
		document.appendChild(document.createElement(XMLResults.RESOLUTIONS));
	}

	/**
	 * Adds to the results document an element with the specified name, whose attributes are the entries of the specified map (in
	 * the order of the map). The element is put under the last element output at depth-1 (under the root for depth 0).
	 */
	public void outputMap(String elementName, Map<String, String> attributes, int depth) {
		Element element = document.createElement(elementName);
		for (Map.Entry<String, String> entry : attributes.entrySet())
			element.setAttribute(entry.getKey(), entry.getValue());
		// A depth of 0, or one deeper than any recorded element, puts the element under the root.
		// For example, after outputs at depths 0 and 1, depth 2 goes under the depth 1 element and
		// depth 5 goes under the root.
		Element parent = depth > 0 && depth <= lastElements.size() ? lastElements.get(depth - 1) : document.getDocumentElement();
		parent.appendChild(element);
		// Deeper elements are dropped so that later outputs cannot attach to a stale branch. For
		// example, outputs at depths 0, 1, 2, 1 leave [e0, new e1].
		while (lastElements.size() > depth)
			lastElements.remove(lastElements.size() - 1);
		lastElements.add(element);
		if (display) {
			StringBuilder sb = new StringBuilder(COMMENT_PREFIX);
			// The display is indented by two spaces per depth level.
			for (int i = 0; i < depth; i++)
				sb.append("  ");
			sb.append(elementName);
			for (Map.Entry<String, String> entry : attributes.entrySet())
				sb.append(DATA_SEPARATOR).append(entry.getKey()).append("=").append(entry.getValue());
			System.out.println(sb);
		}
	}

	/**
	 * Saves the results document in the results directory, in a file named after the package and the configuration file, e.g.
	 * results/queens_default.xml, when the configuration asks for it (saveXMLOutputs).
	 * 
	 * @param wallClockTime
	 *            the wall clock time (in ms) elapsed since the beginning of the resolution
	 */
	public void save(long wallClockTime) {
		// When saving is off, the method returns before the root gets its attributes and before
		// any directory is created.
		if (!ConfigurationManager.getBoolean("//" + XMLConfiguration.SAVE_RESULTS, XMLConfiguration.VALUE))
			return;
		String configurationFileName = ArgumentsManager.getConfigurationFileName();
		Element root = document.getDocumentElement();
		root.setAttribute(XMLResults.CONFIGURATION_FILE_NAME, configurationFileName);
		// Milliseconds are written as seconds, so 1500 becomes "1.5".
		root.setAttribute(XMLResults.TOTAL_WALL_CLOCK_TIME, "" + wallClockTime / 1000.0);
		String configurationName = new File(configurationFileName).getName();
		// Only a lowercase ".xml" suffix is removed, so "queens.XML" keeps its extension.
		if (configurationName.endsWith(".xml"))
			configurationName = configurationName.substring(0, configurationName.length() - ".xml".length());
		File directory = new File(NorvetixConstants.RESULTS_DIRECTORY_NAME);
		// The result of mkdirs is ignored because the directory may already exist.
		directory.mkdirs();
		XMLManager.save(document, new File(directory, ArgumentsManager.getPackageName() + "_" + configurationName + ".xml").getPath(), null);
	}
}
