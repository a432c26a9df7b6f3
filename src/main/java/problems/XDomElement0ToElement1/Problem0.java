/*
 * Rewrites an XML instance so every value is one larger, working on the DOM that
 * setParametersOfInstance loads. addVariables does all the work: it shifts domain values and
 * ranges, relation tuple values and integer constraint parameters by one, and wraps predicate
 * tokens that start with X in sub(...,1). It then saves the document and prints the file name. No
 * variables or constraints are added to the problem, and addConstraints has an empty body.
 */
package problems.XDomElement0ToElement1;

import norvetix.constraints.extension.Semantics;
import norvetix.instance.Toolkit;
import norvetix.instance.XMLManager;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Problem0 extends Problem {
	
	//-----------------------------------------------------------------------------------------
	//* Attributes
	//-----------------------------------------------------------------------------------------
	
	/**
	 * The document of the problem.
	 */
	private Document document;
	
	/**
	 * The map with all recorded domains (keys: id).
	 */
	private Map<String, int[]> mapOfDomains = new HashMap<String, int[]>();
	
	/**
	 * The map with all recorded variables (keys: id).
	 */
	private Map<String, Variable> mapOfVariables = new HashMap<String, Variable>();
	
	/**
	 * The map with all recorded relations (keys: id).
	 */
	private Map<String, int[][]> mapOfRelations = new HashMap<String, int[][]>();
	
	/**
	 * The map with all recorded semantic relations of relations (keys: id).
	 */
	private Map<String, Semantics> mapOfRelationSemantics = new HashMap<String, Semantics>();
	
	/**
	 * The map with all recorded predicates (keys: id).
	 */
	private Map<String, String[]> mapOfPredicates = new HashMap<String, String[]>();
		
	//-----------------------------------------------------------------------------------------
	//* Accessors
	//-----------------------------------------------------------------------------------------
	
	public Document getDocument() {
		return document;
	}
	
	//-----------------------------------------------------------------------------------------
	//* Informations
	//-----------------------------------------------------------------------------------------

	@Override
	public String getName() {
		return "XML Problem 2.0";
	}
	@Override
	public String getDescription() {
		return "XML Problem 2.0";
	}
	@Override
	public String getInstanceName() {
		// Casts the inherited parameters field, so it needs setParametersOfInstance to have stored
		// a Parameters object first.
		return ((Parameters) parameters).instanceFileName;
	}
	
	//-----------------------------------------------------------------------------------------
	//* Parameters of the instance
	//-----------------------------------------------------------------------------------------
	
	class Parameters implements IParameters {
		/**
		 * Path of the chosen instance file; it is both the file loaded here and the target of the
		 * save at the end of addVariables.
		 */
		String instanceFileName;
	}
	
	//-----------------------------------------------------------------------------------------
	//* Initialization
	//-----------------------------------------------------------------------------------------
	
	@Override
	protected void setParametersOfInstance(int numInstance) {
		// numInstance indexes the static file list, so it must lie between 0 and size-1 or
		// List.get throws.
		parameters = new Parameters();
		// The list is static and is built only on the first call or after clearInstanceFileNames;
		// its size becomes the instance count.
		if (instanceFilenames == null) {
			instanceFilenames = loadInstanceFilenames(new String[] { ".xml", ".bz2" });
			ArgumentsManager.setNbInstances(instanceFilenames.size());
		}
		((Parameters) parameters).instanceFileName = instanceFilenames.get(numInstance);
		
		// The file is parsed into the document that addVariables edits in memory.
		File file = new File(((Parameters) parameters).instanceFileName);
		document = XMLManager.load(file);		
	}
	
	//-----------------------------------------------------------------------------------------
	//* Adding variables
	//-----------------------------------------------------------------------------------------
	
	/**
	 * Shifts all values of the instance by one and saves the document back to its file.
	 */
	@Override
	protected void addVariables() {
		String oldString, newString, token;
		StringTokenizer st;
		Element element;

		// domains
		NodeList nodeList = XMLManager.getFirstElementByTagNameFromRoot(document, "domains").getElementsByTagName("domain");
		for(int i=0; i < nodeList.getLength(); i++) {
			element = (Element) nodeList.item(i);
			oldString = element.getTextContent();
			st = new StringTokenizer(oldString);
			newString = null;
			while(st.hasMoreTokens()) {
				// newString starts null so the first token gets no leading space; each later token
				// is preceded by one space.
				newString = newString == null ? "" : newString + " ";
				token = st.nextToken();
				// Only the first ".." splits the token, so a negative lower bound still parses: in
				// -2..0 the split is at position 2, which gives -1..1.
				int position = token.indexOf("..");
				if (position == -1) newString += Toolkit.parseInteger(token) + 1;
				else {
					int min = Integer.parseInt(token.substring(0, position)) + 1;
					int max = Integer.parseInt(token.substring(position + "..".length())) + 1;
					newString += min + ".." + max;
				}							
			}		
			element.setTextContent(newString);
		}
		
		// relations: the values of the tuples are shifted as the domains are; the cost of a soft
		// relation (before ':') is kept. For example, 0 0|1:0 1 becomes 1 1|1:1 2.
		Element relations = XMLManager.getFirstElementByTagNameFromRoot(document, "relations");
		// Relations are optional; when there are none, no tuple text is touched.
		if (relations != null) {
			nodeList = relations.getElementsByTagName("relation");
			for(int i=0; i < nodeList.getLength(); i++) {
				element = (Element) nodeList.item(i);
				StringBuilder sb = new StringBuilder();
				// Tuples are split on '|'. A tuple without ':' gives position -1, so the prefix is
				// empty and the whole tuple is shifted: 0 1|2 3 becomes 1 2|3 4.
				for (String tuple : element.getTextContent().split("\\|")) {
					int position = tuple.indexOf(':');
					// The cost prefix keeps its ':' and is trimmed, so the first shifted value
					// follows it directly with no space.
					sb.append(sb.length() == 0 ? "" : "|").append(tuple.substring(0, position + 1).trim());
					st = new StringTokenizer(tuple.substring(position + 1));
					for (int j = 0; st.hasMoreTokens(); j++)
						sb.append(j == 0 ? "" : " ").append(Toolkit.parseInteger(st.nextToken()) + 1);
				}
				element.setTextContent(sb.toString());
			}
		}
		
		// predicates
		Element predicates = XMLManager.getFirstElementByTagNameFromRoot(document, "predicates");
		// Predicates are optional; every functional element under them is rewritten.
		if (predicates != null) {
			nodeList = XMLManager.getFirstElementByTagNameFromRoot(document, "predicates").getElementsByTagName("functional");
			for(int i=0; i < nodeList.getLength(); i++) {
				element = (Element) nodeList.item(i);
				oldString = element.getTextContent();
				// Tokens are joined with no separator, so if the text tokenizes as eq ( X0 , X1 ),
				// the result is eq(sub(X0,1),sub(X1,1)).
				oldString = Toolkit.insertWhitespaceAround(oldString, "(),");
				st = new StringTokenizer(oldString);
				newString = "";
				while(st.hasMoreTokens()) {
					token = st.nextToken();
					// Only the first character is tested, so any token beginning with an
					// upper-case X is wrapped.
					if (token.startsWith("X")) token = "sub(" + token + ",1)";
					newString += token;
				}	
				element.setTextContent(newString);
			}
		}
		
		// parameters in constraints
		Element constraints = XMLManager.getFirstElementByTagNameFromRoot(document, "constraints");
		// Constraints are optional here; every parameters element found under them, at any depth,
		// is rewritten.
		if (constraints != null) {
			nodeList = XMLManager.getFirstElementByTagNameFromRoot(document, "constraints").getElementsByTagName("parameters");
			for(int i=0; i < nodeList.getLength(); i++) {
				element = (Element) nodeList.item(i);
				oldString = element.getTextContent();
				oldString = Toolkit.insertWhitespaceAround(oldString, "[]{}");
				st = new StringTokenizer(oldString);
				newString = null;
				while(st.hasMoreTokens()) {
					newString = newString == null ? "" : newString + " ";
					token = st.nextToken();
					// Only tokens that Toolkit.isInteger accepts are incremented; the rest, such
					// as variable names, are kept, and all tokens are rejoined with single spaces,
					// so the tokens X0 and 3 give X0 4.
					if (Toolkit.isInteger(token)) token = "" + (Toolkit.parseInteger(token) + 1);
					newString += token;										
				}	
				
				element.setTextContent(newString);
			}
		}
		
		// The target is the same instanceFileName the document was loaded from, so a later run on
		// that file starts from the already shifted values.
		String newFileName = ((Parameters) parameters).instanceFileName;
		XMLManager.save(document, newFileName, null);
		System.out.println("saved " + newFileName);		
	}
	
	//-----------------------------------------------------------------------------------------
	//* Adding constraints
	//-----------------------------------------------------------------------------------------
	
	@Override
	protected void addConstraints() {
	}

	//-----------------------------------------------------------------------------------------
	//* Variables of parameters
	//-----------------------------------------------------------------------------------------
	
	/**
	 * A static variable that contains all the instance filenames for the problem.
	 */
	private static List<String> instanceFilenames;
	
	/**
	 * Resetting the static list makes the next setParametersOfInstance call reload the file names
	 * and the instance count.
	 */
	public static void clearInstanceFileNames() {
		instanceFilenames = null;
	}
}
