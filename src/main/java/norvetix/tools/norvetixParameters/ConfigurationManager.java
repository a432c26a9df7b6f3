package norvetix.tools.norvetixParameters;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import norvetix.constants.NorvetixConstants;
import norvetix.constants.XMLConfiguration;
import norvetix.exceptions.BadValueXMLAttributeException;
import norvetix.exceptions.NotFoundXMLAttributeException;
import norvetix.instance.XMLManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class allows to manage the (single) configuration of the library, loaded from an XML file. Global entries are read with an
 * XPath expression such as "//timeout" (the first element matching it) and the name of an attribute. Entries of an abstraction
 * level are read with the level (from 0), a path such as "search/restarts" relative to the element abstractionLevel of this level,
 * and the name of an attribute. Booleans are written yes or no. Changes (setString) only concern the loaded document.
 */
public class ConfigurationManager {

	/**
	 * Set by loadConfigurationFile, which must be called before any entry is read.
	 */
	private static Document document;

	/** The elements already found, stored under the XPath expression which finds them. */
	private static Map<String, Element> elements = new HashMap<String, Element>();

	/**
	 * Loads the configuration held by the specified file. When no such file exists, the file is searched in the configuration
	 * directory.
	 */
	public static void loadConfigurationFile(String fileName) {
		File file = new File(fileName);
		// The name is first taken as given (relative to the working directory), then relative to
		// the configuration directory.
		if (!file.exists())
			file = new File(NorvetixConstants.CONFIGURATION_DIRECTORY_NAME, fileName);
		if (!file.exists())
			throw new IllegalArgumentException("The configuration file " + fileName + " does not exist");
		document = XMLManager.load(file);
		// The cached elements belong to the previous document and must not be used with the new
		// one.
		elements.clear();
	}

	// ************************************************************************
	// ***** Access to elements and attributes
	// ************************************************************************

	private static String getExpressionFor(int level, String path) {
		// XPath positions start at 1, hence level + 1; the parentheses select the matching element
		// at that position in document order, not among its siblings. Level 0 and path
		// "search/restarts" give "(//" + ABSTRACTION_LEVEL + ")[1]/search/restarts".
		return "(//" + XMLConfiguration.ABSTRACTION_LEVEL + ")[" + (level + 1) + "]/" + path;
	}

	private static Element getElement(String expression) {
		Element element = elements.get(expression);
		if (element == null) {
			try {
				// Wrapping in (...)[1] keeps the first match in document order. A
				// ClassCastException arises when the expression selects a node that is not an
				// element, such as an attribute or a text.
				element = (Element) XPathFactory.newInstance().newXPath().evaluate("(" + expression + ")[1]", document, XPathConstants.NODE);
			} catch (XPathExpressionException | ClassCastException e) {
				throw new NotFoundXMLAttributeException("Bad path " + expression + " in the configuration : " + e.getMessage());
			}
			if (element == null)
				throw new NotFoundXMLAttributeException("Missing element " + expression + " in the configuration");
			// Only found elements are cached; a missing one is searched again, and refused again,
			// on each request.
			elements.put(expression, element);
		}
		return element;
	}

	private static String getValue(String expression, String attributeName) {
		Element element = getElement(expression);
		// In DOM, getAttribute alone cannot tell a missing attribute from an empty one.
		if (!element.hasAttribute(attributeName))
			throw new NotFoundXMLAttributeException("Missing attribute " + attributeName + " of " + expression + " in the configuration");
		// Trimmed so that surrounding spaces do not make the conversions fail.
		return element.getAttribute(attributeName).trim();
	}

	private static int toInt(String value, String expression, String attributeName) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new BadValueXMLAttributeException("Attribute " + attributeName + " of " + expression + " is not an integer: " + value);
		}
	}

	private static double toDouble(String value, String expression, String attributeName) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new BadValueXMLAttributeException("Attribute " + attributeName + " of " + expression + " is not a number: " + value);
		}
	}

	private static boolean toBoolean(String value, String expression, String attributeName) {
		if (value.equalsIgnoreCase(XMLConfiguration.YES))
			return true;
		if (value.equalsIgnoreCase(XMLConfiguration.NO))
			return false;
		throw new BadValueXMLAttributeException("Attribute " + attributeName + " of " + expression + " is not yes or no: " + value);
	}

	// ************************************************************************
	// ***** Global entries
	// ************************************************************************

	public static String getString(String expression, String attributeName) {
		return getValue(expression, attributeName);
	}

	public static int getInt(String expression, String attributeName) {
		return toInt(getValue(expression, attributeName), expression, attributeName);
	}

	public static double getDouble(String expression, String attributeName) {
		return toDouble(getValue(expression, attributeName), expression, attributeName);
	}

	public static boolean getBoolean(String expression, String attributeName) {
		return toBoolean(getValue(expression, attributeName), expression, attributeName);
	}

	// ************************************************************************
	// ***** Entries of an abstraction level
	// ************************************************************************

	public static String getString(int level, String path, String attributeName) {
		return getValue(getExpressionFor(level, path), attributeName);
	}

	public static int getInt(int level, String path, String attributeName) {
		String expression = getExpressionFor(level, path);
		return toInt(getValue(expression, attributeName), expression, attributeName);
	}

	public static double getDouble(int level, String path, String attributeName) {
		String expression = getExpressionFor(level, path);
		return toDouble(getValue(expression, attributeName), expression, attributeName);
	}

	public static boolean getBoolean(int level, String path, String attributeName) {
		String expression = getExpressionFor(level, path);
		return toBoolean(getValue(expression, attributeName), expression, attributeName);
	}

	/**
	 * Sets the value of the specified attribute of the specified element of the specified level, in the loaded document only (the
	 * file is not changed).
	 */
	public static void setString(int level, String path, String attributeName, String value) {
		// The change is made on the cached element, so later reads of this attribute return the
		// new value; the element must exist, the attribute need not.
		getElement(getExpressionFor(level, path)).setAttribute(attributeName, value);
	}
}
