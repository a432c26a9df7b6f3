package problems.XSax;

import norvetix.constants.XMLConfiguration;
import norvetix.constraints.Constraint;
import norvetix.constraints.ConstraintBuilder;
import norvetix.constraints.extension.Semantics;
import norvetix.constraints.extension.SoftExtensionConstraint;
import norvetix.constraints.global.AllDifferent;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.exceptions.BadValueXMLAttributeException;
import norvetix.exceptions.NotFoundXMLAttributeException;
import norvetix.instance.InstanceTokens;
import norvetix.instance.Toolkit;
import norvetix.instance.intension.PredicateManager;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a problem from an XCSP 2.0/2.1 instance read with SAX (the document is never held in memory). A first reading records domains and adds variables; a second
 * one records relations and predicates and adds constraints as they are met: constraints in extension go through a HandlerExtensionManager (which shares tuples among
 * constraints with the same relation), constraints in intension become IntensionConstraint objects and global:allDifferent becomes an AllDifferent constraint. A
 * constraint over a single variable is not posted: the values it forbids are removed from the domain of its variable.
 */
public class Problem0 extends Problem {

	//-----------------------------------------------------------------------------------------
	//* Attributes
	//-----------------------------------------------------------------------------------------

	/**
	 * Whether constraints that are obviously satisfied (empty conflicts tables) are kept.
	 */
	private static final boolean PRESERVE_CONSTRAINTS = false;

	/**
	 * The name given in the presentation element (null if none).
	 */
	private String presentationName;

	/**
	 * The map with all recorded domains (keys: names).
	 */
	private Map<String, int[]> mapOfDomains = new HashMap<String, int[]>();

	/**
	 * The map with all recorded variables (keys: names).
	 */
	private Map<String, Variable> mapOfVariables = new HashMap<String, Variable>();

	/**
	 * The manager of constraints in extension, which records (hard) relations (built when the relations element is met).
	 */
	private HandlerExtensionManager handlerExtensionManager;

	/**
	 * The map with all recorded soft relations (keys: names): each tuple is followed by its cost.
	 */
	private Map<String, int[][]> mapOfSoftRelations = new HashMap<String, int[][]>();

	/**
	 * The default costs of soft relations (keys: names).
	 */
	private Map<String, Long> mapOfDefaultCosts = new HashMap<String, Long>();

	/**
	 * The map with all recorded predicates, in postfix form (keys: names).
	 */
	private Map<String, String[]> mapOfPredicates = new HashMap<String, String[]>();

	//-----------------------------------------------------------------------------------------
	//* Informations
	//-----------------------------------------------------------------------------------------

	@Override
	public String getName() {
		// A presentation with a missing or empty name falls back to the default name.
		return presentationName != null && presentationName.length() > 0 ? presentationName : "XML Problem 2.1";
	}

	@Override
	public String getDescription() {
		return "XML Problem 2.1 (SAX)";
	}

	@Override
	public String getInstanceName() {
		return ((Parameters) parameters).instanceFileName;
	}

	//-----------------------------------------------------------------------------------------
	//* Parameters of the instance
	//-----------------------------------------------------------------------------------------

	class Parameters implements IParameters {
		String instanceFileName;
	}

	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters();
		// As for XDom, the file list is loaded once and reused by later instances until
		// clearInstanceFileNames resets it.
		if (instanceFilenames == null) {
			// The list is loaded and the number of instances set only on the first call, so later
			// instances index into the same list.
			instanceFilenames = loadInstanceFilenames(new String[] { ".xml", ".bz2" });
			ArgumentsManager.setNbInstances(instanceFilenames.size());
		}
		((Parameters) parameters).instanceFileName = instanceFilenames.get(numInstance);
	}

	//-----------------------------------------------------------------------------------------
	//* Reading
	//-----------------------------------------------------------------------------------------

	/**
	 * Thrown by the first reading once domains and variables have been read.
	 */
	private static class StopReadingException extends SAXException {
		private static final long serialVersionUID = 1L;
	}

	private InputStream openInstance() throws IOException {
		String fileName = ((Parameters) parameters).instanceFileName;
		InputStream in = new BufferedInputStream(new FileInputStream(fileName));
		// The format is chosen only from the file suffix. Files ending in ".bz2" are decompressed
		// on the fly.
		return fileName.endsWith(".bz2") ? new BZip2CompressorInputStream(in) : in;
	}

	private void read(DefaultHandler handler) {
		// try-with-resources closes the stream even when the first reading is cut short by
		// StopReadingException.
		try (InputStream in = openInstance()) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			try {
				// This feature belongs to Xerces-based parsers and others may reject it, so
				// failure is ignored. When it is honored, a DOCTYPE does not make the parser fetch
				// an external DTD.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException | SAXException e) {
				// the feature is only an optimization
			}
			SAXParser parser = factory.newSAXParser();
			// The file is parsed once per handler: once for variables and once more, from the
			// start, for constraints.
			parser.parse(in, handler);
		} catch (StopReadingException e) {
			// the first reading ends when the relations, predicates or constraints start
		} catch (SAXException | ParserConfigurationException | IOException e) {
			// Every reading failure is reported as BadValueXMLAttributeException carrying the
			// underlying message.
			throw new BadValueXMLAttributeException("Cannot read " + ((Parameters) parameters).instanceFileName + ": " + e.getMessage());
		}
	}

	/**
	 * Returns the value of the given attribute, which must be present.
	 */
	private static String getRequiredValue(Attributes attributes, String name, String element) {
		String value = attributes.getValue(name);
		// An empty attribute is treated as missing.
		if (value == null || value.length() == 0)
			throw new NotFoundXMLAttributeException("Missing " + name + " attribute in " + element);
		return value;
	}

	/**
	 * A handler that accumulates the text of the current element when asked to.
	 */
	private abstract static class TextHandler extends DefaultHandler {
		protected StringBuilder text = new StringBuilder();

		protected boolean collecting;

		protected void startCollecting() {
			// The buffer is reset at the start of each collected element. Collected elements must
			// not nest, or the outer text would be lost.
			text.setLength(0);
			collecting = true;
		}

		protected String stopCollecting() {
			collecting = false;
			return text.toString();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// A parser may deliver the text of one element in several chunks, hence the appending.
			if (collecting)
				text.append(ch, start, length);
		}
	}

	//-----------------------------------------------------------------------------------------
	//* Adding variables
	//-----------------------------------------------------------------------------------------

	private class VariablesHandler extends TextHandler {
		private String domainName;

		/**
		 * This pass stops at the first relations, predicates or constraints element. Anything
		 * after the variables is left for the second reading.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (qName.equals("presentation"))
				presentationName = attributes.getValue("name");
			else if (qName.equals("domain")) {
				domainName = getRequiredValue(attributes, "name", "domain");
				// The duplicate check happens at the start of the element, but the values are only
				// recorded at its end.
				if (mapOfDomains.containsKey(domainName))
					throw new BadValueXMLAttributeException("Two domains with the same name");
				startCollecting();
			} else if (qName.equals("variable")) {
				String name = getRequiredValue(attributes, "name", "variable");
				String domain = getRequiredValue(attributes, "domain", "variable " + name);
				// A domain must appear before the variables that refer to it.
				int[] values = mapOfDomains.get(domain);
				if (values == null)
					throw new BadValueXMLAttributeException("Unknown domain " + domain + " for variable " + name);
				if (mapOfVariables.containsKey(name))
					throw new BadValueXMLAttributeException("Two variables with the same name");
				Variable variable = ConstraintBuilder.buildVariable(Problem0.this, name, values);
				mapOfVariables.put(name, variable);
				// the domain name is the type of the domain (used in keys of constraints in extension)
				variable.getDomain().setDomainTypeName(domain);
				addVariable(variable);
			} else if (qName.equals("relations") || qName.equals("predicates") || qName.equals("constraints"))
				throw new StopReadingException();
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// The values are parsed only when the element closes, after all its text has arrived.
			if (qName.equals("domain"))
				mapOfDomains.put(domainName, ConstraintBuilder.buildDomainValues(stopCollecting()));
		}
	}

	@Override
	protected void addVariables() {
		read(new VariablesHandler());
	}

	//-----------------------------------------------------------------------------------------
	//* Adding constraints
	//-----------------------------------------------------------------------------------------

	/**
	 * Builds the tuples of a soft relation, given as "cost: tuple|tuple|cost: tuple|..." (a cost applies to the following tuples up to the next cost); each tuple is
	 * followed by its cost and tuples are sorted.
	 */
	static int[][] buildSoftTuples(int nbTuples, int arity, String stringOfTuples) {
		// Each row has arity+1 columns, the last one being the cost. Tuples before the first cost
		// get cost 0. For example, "5: 0 1|1 0|infinity: 2 2" with 3 tuples of arity 2 gives
		// [0,1,5], [1,0,5], [2,2,MAX_VALUE].
		int[][] tuples = new int[nbTuples][arity + 1];
		StringTokenizer st = new StringTokenizer(stringOfTuples, "|");
		int cost = 0;
		for (int i = 0; i < nbTuples; i++) {
			// Fewer tuples than nbTuples throws NoSuchElementException. Extra tuples are ignored.
			String token = st.nextToken();
			int position = token.indexOf(':');
			if (position != -1) {
				cost = parseCost(token.substring(0, position).trim());
				token = token.substring(position + 1);
			}
			StringTokenizer values = new StringTokenizer(token);
			for (int j = 0; j < arity; j++)
				tuples[i][j] = Integer.parseInt(values.nextToken());
			tuples[i][arity] = cost;
		}
		Arrays.sort(tuples, Toolkit.lexicographicComparator);
		return tuples;
	}

	private static int parseCost(String s) {
		// "infinity" is matched case-insensitively. Other costs must fit in an int.
		return s.equalsIgnoreCase("infinity") ? Integer.MAX_VALUE : Integer.parseInt(s);
	}

	/**
	 * Removes from the domain of the single variable of a constraint the values that the constraint forbids.
	 */
	private void filterDomainOf(Variable variable, ValueChecker checker) {
		Domain domain = variable.getDomain();
		// All indexes up to the maximum size are scanned, skipping those already absent. A call
		// counts as one unary constraint even when it removes nothing.
		for (int index = 0; index < domain.getMaximumSize(); index++)
			if (domain.hasIndex(index) && !checker.accepts(domain.toValue(index)))
				domain.removeDefinitivelyElementAt(index);
		incrementNbUnaryConstraints(1);
	}

	private interface ValueChecker {
		boolean accepts(int value);
	}

	private class ConstraintsHandler extends TextHandler {
		private String name, scope, reference, parametersText, predicateName, predicateParameters, functional;

		private int arity, nbTuples;

		private Semantics semantics;

		private long defaultCost;

		private boolean inPredicate, inConstraint;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (qName.equals("relations")) {
				String nb = attributes.getValue("nbRelations");
				// If nbRelations is absent, it is passed as 0.
				handlerExtensionManager = new HandlerExtensionManager(Problem0.this, nb == null ? 0 : Integer.parseInt(nb),
						ConfigurationManager.getBoolean(levelInResolution, XMLConfiguration.PROBLEM + "/" + XMLConfiguration.MERGE_CONSTRAINTS, "value"), PRESERVE_CONSTRAINTS);
			} else if (qName.equals("relation")) {
				name = getRequiredValue(attributes, "name", "relation");
				// Relation names are unique across hard and soft relations, but they are not
				// checked against predicate names.
				if (mapOfSoftRelations.containsKey(name) || handlerExtensionManager.containsKey(name))
					throw new BadValueXMLAttributeException("Two relations with the same name");
				arity = Integer.parseInt(getRequiredValue(attributes, "arity", "relation " + name));
				nbTuples = Integer.parseInt(getRequiredValue(attributes, "nbTuples", "relation " + name));
				semantics = Semantics.searchFrom(getRequiredValue(attributes, "semantics", "relation " + name));
				String cost = attributes.getValue("defaultCost");
				// If defaultCost is absent, it is 0.
				defaultCost = cost == null ? 0 : parseCost(cost);
				startCollecting();
			} else if (qName.equals("predicate")) {
				inPredicate = true;
				predicateName = getRequiredValue(attributes, "name", "predicate");
				if (mapOfPredicates.containsKey(predicateName))
					throw new BadValueXMLAttributeException("Two predicates with the same name");
				// These are reset so that a predicate without parameters or functional does not
				// inherit them from the previous predicate.
				predicateParameters = "";
				functional = null;
			} else if (qName.equals("parameters") || qName.equals("functional"))
				startCollecting();
			else if (qName.equals("constraint")) {
				inConstraint = true;
				name = getRequiredValue(attributes, "name", "constraint");
				scope = getRequiredValue(attributes, "scope", "constraint " + name);
				reference = getRequiredValue(attributes, "reference", "constraint " + name);
				// This is reset so that a constraint without a parameters element does not reuse
				// the previous constraint's text.
				parametersText = "";
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (qName.equals("relation")) {
				String s = stopCollecting();
				if (semantics == Semantics.SOFT) {
					mapOfSoftRelations.put(name, buildSoftTuples(nbTuples, arity, s));
					mapOfDefaultCosts.put(name, defaultCost);
				} else {
					int[][] tuples = ConstraintBuilder.buildTuples(nbTuples, arity, s);
					// the manager looks for tuples by binary search
					Arrays.sort(tuples, Toolkit.lexicographicComparator);
					handlerExtensionManager.getMapOfRelations().put(name, tuples);
					handlerExtensionManager.getMapOfSemantics().put(name, semantics);
				}
			} else if (qName.equals("parameters")) {
				// The flags decide whether the text belongs to a constraint or a predicate.
				// Outside both, it is discarded.
				if (inConstraint)
					parametersText = stopCollecting();
				else if (inPredicate)
					predicateParameters = stopCollecting();
			} else if (qName.equals("functional"))
				functional = stopCollecting();
			else if (qName.equals("predicate")) {
				inPredicate = false;
				if (functional == null)
					throw new NotFoundXMLAttributeException("Missing functional expression in predicate " + predicateName);
				mapOfPredicates.put(predicateName, PredicateManager.buildUniversalPostfixExpression(functional, predicateParameters));
			} else if (qName.equals("constraint")) {
				inConstraint = false;
				// The constraint is handled at its end tag, once its parameters text is known.
				dealWithConstraint(name, scope, reference, parametersText);
			} else if (qName.equals("constraints")) {
				if (handlerExtensionManager != null) {
					// Extension constraints collected by the manager are added only here, at the
					// end of the constraints element.
					handlerExtensionManager.addConstraints();
					handlerExtensionManager.clear();
				}
			}
		}
	}

	/**
	 * Adds the constraint described by the given name, scope, reference and parameters (the text of the parameters element, if any).
	 */
	private void dealWithConstraint(String name, String scope, String reference, String parametersText) {
		// A null result means the scope names an unknown variable. The scope itself is the
		// exception message.
		final Variable[] involvedVariables = ConstraintBuilder.extractInvolvedVariablesFrom(scope, mapOfVariables);
		if (involvedVariables == null)
			throw new BadValueXMLAttributeException(scope);
		Constraint constraint;
		// The reference is looked up as a hard relation, then a soft relation, then a predicate,
		// and otherwise as a global. A name shared with a predicate therefore resolves to the
		// relation.
		if (handlerExtensionManager != null && handlerExtensionManager.containsKey(reference)) {
			if (involvedVariables.length == 1) {
				final int[][] tuples = handlerExtensionManager.getTuples(reference);
				final boolean supports = handlerExtensionManager.getSemantics(reference) == Semantics.SUPPORTS;
				filterDomainOf(involvedVariables[0], new ValueChecker() {
					public boolean accepts(int value) {
						// This binary search relies on the tuples having been sorted when the
						// relation was read. A value is kept if found under supports, or if absent
						// under conflicts.
						return (Arrays.binarySearch(tuples, new int[] { value }, Toolkit.lexicographicComparator) >= 0) == supports;
					}
				});
			} else
				handlerExtensionManager.dealWith(name, involvedVariables, reference);
			// A unary relation only filters the domain and posts no constraint.
			return;
		} else if (mapOfSoftRelations.containsKey(reference)) {
			constraint = new SoftExtensionConstraint(this, involvedVariables, mapOfSoftRelations.get(reference), mapOfDefaultCosts.get(reference));
		} else if (mapOfPredicates.containsKey(reference)) {
			// as for XDom, the scope is sorted, the parameters giving the role of each variable
			Arrays.sort(involvedVariables);
			String[] variableNames = Problem.buildArrayWithVariableNamesOf(involvedVariables);
			String[] predicate = PredicateManager.buildNewUniversalPostfixExpression(mapOfPredicates.get(reference), parametersText, variableNames);
			constraint = new IntensionConstraint(this, involvedVariables, predicate);
			if (involvedVariables.length == 1) {
				// the constraint only serves to filter the domain: it is withdrawn from its variable
				final Constraint unary = constraint;
				// One array is reused for every value checked.
				final int[] values = new int[1];
				filterDomainOf(involvedVariables[0], new ValueChecker() {
					public boolean accepts(int value) {
						values[0] = value;
						return unary.checkRealValues(values);
					}
				});
				involvedVariables[0].getCollectedConstraints().remove(unary);
				return;
			}
		} else {
			// The global name is matched case-insensitively. Any global other than allDifferent is
			// rejected.
			String lreference = reference.toLowerCase();
			if (!lreference.equals(InstanceTokens.getLowerCaseGlobalNameOf("allDifferent")))
				throw new IllegalArgumentException("global constraint unknown: " + reference);
			constraint = new AllDifferent(this, involvedVariables);
		}
		// Only constraints posted here get their name set. Extension constraints are named through
		// the manager.
		constraint.setName(name);
		addConstraint(constraint);
	}

	@Override
	protected void addConstraints() {
		read(new ConstraintsHandler());
		// Relations and predicates are needed only while reading, so they are released for garbage
		// collection.
		handlerExtensionManager = null;
		mapOfSoftRelations.clear();
		mapOfPredicates.clear();
		System.gc();
	}

	//-----------------------------------------------------------------------------------------
	//* Variables of parameters
	//-----------------------------------------------------------------------------------------

	/**
	 * A static variable that contains all the instance filenames for the problem.
	 */
	private static List<String> instanceFilenames;

	/**
	 * Must be called before loading a different set of files, otherwise the first list is reused.
	 */
	public static void clearInstanceFileNames() {
		// This must be called before loading another set of files, or the first list is reused.
		instanceFilenames = null;
	}
}
