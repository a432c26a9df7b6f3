package norvetix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs norvetix.Resolution as the command line does, on a copy of the shipped configuration changed by the given
 * settings, and keeps what it prints.
 */
public class ResolutionRun {

	/** The standard output of the run. */
	public final String output;

	/** The configuration file of the run (a copy of configurations/default.xml with the settings applied). */
	public final File configuration;

	/**
	 * Runs Resolution.main with a copy of configurations/default.xml in which each setting "path@attribute=value" is
	 * applied ("//timeout@value=5" for a global entry, "search/restarts@nbRuns=3" for an entry of the level), followed
	 * by the given arguments (nbInstances, package, parameters). With abstraction levels, the block of the level is copied
	 * for each further level (level settings address the first one). The results document is not saved unless a setting asks
	 * for it.
	 */
	public ResolutionRun(String[] settings, String... arguments) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("configurations/default.xml"));
		String[] all = new String[settings.length + 1];
		// This comes first, so a caller setting for the same attribute is applied later and
		// overrides it.
		all[0] = "//saveXMLOutputs@value=no";
		System.arraycopy(settings, 0, all, 1, settings.length);
		// Levels are copied before any setting is applied, so the copies hold the default values.
		// Since item(0) stays the original block, level settings reach only the first level.
		for (String setting : all)
			if (setting.startsWith("//nbAbstractionLevels@value="))
				for (int i = Integer.parseInt(setting.substring(setting.indexOf('=') + 1)); i > 0; i--) {
					Element level = (Element) document.getElementsByTagName("abstractionLevel").item(0);
					level.getParentNode().appendChild(level.cloneNode(true));
				}
		for (String setting : all) {
			String path = setting.substring(0, setting.indexOf('@'));
			String attribute = setting.substring(setting.indexOf('@') + 1, setting.indexOf('='));
			// With "//" this is the first element of that tag anywhere. Otherwise each name
			// descends from the first abstractionLevel to its first matching descendant. An
			// unknown name gives a NullPointerException.
			Element element = path.startsWith("//") ? (Element) document.getElementsByTagName(path.substring(2)).item(0)
					: (Element) document.getElementsByTagName("abstractionLevel").item(0);
			if (!path.startsWith("//"))
				for (String name : path.split("/"))
					element = (Element) element.getElementsByTagName(name).item(0);
			// The value is everything after the first '=', so a value may itself hold '='.
			element.setAttribute(attribute, setting.substring(setting.indexOf('=') + 1));
		}
		// The temporary name also names the results file, which is how
		// theResultsDocumentHoldsOneEntryPerInstance finds it.
		configuration = File.createTempFile("configuration", ".xml");
		configuration.deleteOnExit();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(configuration));
		String[] args = new String[arguments.length + 1];
		args[0] = configuration.getPath();
		System.arraycopy(arguments, 0, args, 1, arguments.length);
		PrintStream standardOutput = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The standard output is restored in the finally block even when main throws, so later
		// output is not captured.
		System.setOut(new PrintStream(bytes, true));
		try {
			Resolution.main(args);
		} finally {
			System.setOut(standardOutput);
		}
		output = bytes.toString();
	}

	/** The last value printed for the given key, as in "nbFoundSolutions=92", or null. */
	public String last(String key) {
		String value = null;
		// The key is used as a regular expression, and the last match wins.
		for (Matcher matcher = Pattern.compile(key + "=(\\S+)").matcher(output); matcher.find();)
			value = matcher.group(1);
		return value;
	}

	/** The status line ("s SATISFIABLE", ...) or null. */
	public String status() {
		// (?m) lets ^ and $ match at each line, and the first status line is returned.
		Matcher matcher = Pattern.compile("(?m)^s .*$").matcher(output);
		return matcher.find() ? matcher.group() : null;
	}

	/** The values of the "v" line. */
	public int[] solution() {
		Matcher matcher = Pattern.compile("(?m)^v (.*)$").matcher(output);
		if (!matcher.find())
			return null;
		// The trim avoids an empty first token. A non-integer token throws NumberFormatException.
		String[] tokens = matcher.group(1).trim().split("\\s+");
		int[] values = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++)
			values[i] = Integer.parseInt(tokens[i]);
		return values;
	}

	/** Counts all solutions: nbSearchedSolutions is raised. */
	public static String[] all(String... settings) {
		String[] t = new String[settings.length + 1];
		// This is put first, so a caller may still override it.
		t[0] = "//nbSearchedSolutions@value=1000000";
		System.arraycopy(settings, 0, t, 1, settings.length);
		return t;
	}
}
