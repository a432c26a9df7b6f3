/*
 * Builds a constraint network from one XML instance file. setParametersOfInstance picks a file by
 * instance number and parses it into a DOM document. addVariables records the named domains, then
 * creates one variable per variable element. addConstraints records relations and predicates, then
 * turns each constraint element into an extension, intension or global constraint. The name-keyed
 * maps are filled in that order and read later, so addConstraints depends on the variables
 * recorded by addVariables. Repeated names for domains, variables, relations or predicates throw
 * BadValueXMLAttributeException.
 */
package problems.XDom;

import norvetix.constraints.Constraint;
import norvetix.constraints.ConstraintBuilder;
import norvetix.constraints.extension.Semantics;
import norvetix.constraints.global.AllDifferent;
import norvetix.constraints.global.AllDifferentEternity;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.exceptions.BadValueXMLAttributeException;
import norvetix.exceptions.MissingImplementationException;
import norvetix.exceptions.NotFoundXMLAttributeException;
import norvetix.instance.InstanceTokens;
import norvetix.instance.XMLManager;
import norvetix.instance.intension.PredicateManager;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each map below is keyed by the name attribute of the XML element it was read from, and is filled
 * while the document sections are read.
 */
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
	
	/**
	 * The set of variables concerned by unary constraints.
	 */
	private Set<Variable> unaryRemovals;
		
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
		// getName and getDescription return the same fixed label.
		return "XML Problem 2.0";
	}
	@Override
	public String getDescription() {
		return "XML Problem 2.0";
	}
	@Override
	public String getInstanceName() {
		// Casts the inherited parameters field, so it only works after setParametersOfInstance has
		// stored a Parameters object there.
		return ((Parameters) parameters).instanceFileName;
	}
	
	//-----------------------------------------------------------------------------------------
	//* Parameters of the instance
	//-----------------------------------------------------------------------------------------
	
	class Parameters implements IParameters {
		/**
		 * Path of the instance file taken from the static list; setParametersOfInstance opens it
		 * and getInstanceName returns it.
		 */
		String instanceFileName;
	}
	
	//-----------------------------------------------------------------------------------------
	//* Initialization
	//-----------------------------------------------------------------------------------------
	
	@Override
	protected void setParametersOfInstance(int numInstance) {
		// A fresh Parameters object is made on each call, and numInstance then indexes the static
		// file list, so it must lie between 0 and size-1 or List.get throws
		// IndexOutOfBoundsException.
		parameters = new Parameters();
		// The file list is static and is built only on the first call or after
		// clearInstanceFileNames; later calls reuse it, and the instance count given to
		// ArgumentsManager is its size.
		if (instanceFilenames == null) {
			instanceFilenames = loadInstanceFilenames(new String[] { ".xml", ".bz2" });
			ArgumentsManager.setNbInstances(instanceFilenames.size());
		}
		((Parameters) parameters).instanceFileName = instanceFilenames.get(numInstance);
		
		// The whole file is parsed here and every later step reads this document, so it must be
		// loaded before addVariables or addConstraints runs.
		File file = new File(((Parameters) parameters).instanceFileName);
		document = XMLManager.load(file);		
	}
	
	//-----------------------------------------------------------------------------------------
	//* Adding variables
	//-----------------------------------------------------------------------------------------
	
	private void recordDomains() {
		// A domains element is required; the text of each domain element found under it, at any
		// depth, is parsed by ConstraintBuilder into the value array stored under its name.
		Element domainsElement = XMLManager.getFirstElementByTagNameFromRoot(document, "domains");
		NodeList domainList = domainsElement.getElementsByTagName("domain");
		for(int i=0; i < domainList.getLength(); i++) {
			Element domainElement = (Element) domainList.item(i);
			String name = domainElement.getAttribute("name");
			// Duplicates are rejected before storing, so a domain recorded earlier is never
			// overwritten.
			if (mapOfDomains.containsKey(name))
				throw new BadValueXMLAttributeException("Two domains with the same name");
			mapOfDomains.put(name, ConstraintBuilder.buildDomainValues(domainElement.getTextContent()));
		}
	}
	
	@Override
	protected void addVariables() {
		// Domains are recorded first because each variable looks up its value array through its
		// domain attribute.
		recordDomains();
		Element variablesElement = XMLManager.getFirstElementByTagNameFromRoot(document, "variables");
		NodeList variableList = variablesElement.getElementsByTagName("variable");
		int nbGlobalValues = 0;
		for(int i=0; i < variableList.getLength(); i++) {
			Element variableElement = (Element) variableList.item(i);
			String name = variableElement.getAttribute("name");
			// DOM getAttribute returns an empty string for a missing attribute, so absence is
			// tested with equals("") rather than null.
			if (name.equals(""))
				throw new NotFoundXMLAttributeException("Missing name of a variable");
			String domain = variableElement.getAttribute("domain");
			if (domain.equals(""))
				throw new NotFoundXMLAttributeException("Missing domain of a variable");
			// A domain attribute that names no recorded domain yields null and is rejected with a
			// plain RuntimeException.
			int[] values = mapOfDomains.get(domain);
			if (values == null)
				throw new RuntimeException();
			Variable variable = ConstraintBuilder.buildVariable(this, name, values);
			nbGlobalValues += variable.getDomain().getMaximumSize();
			// The duplicate check comes after buildVariable, so a repeated name throws after the
			// variable is created but before it is stored or added to the problem.
			if (mapOfVariables.containsKey(name))
				throw new BadValueXMLAttributeException("Two variables with the same name");
			mapOfVariables.put(name, variable);
			// Tags the domain with its declared domain name, so variables declared with the same
			// domain carry equal type names.
			variable.getDomain().setDomainTypeName(domain);
			// Variables are added in document order.
			addVariable(variable);
		}
	}
	
	//-----------------------------------------------------------------------------------------
	//* Adding constraints
	//-----------------------------------------------------------------------------------------
	
	private void recordRelations() {
		// The relations section is optional; without it, references can only resolve to predicates
		// or global constraint names.
		Element relationsElement = XMLManager.getFirstElementByTagNameFromRoot(document, "relations");
		if (relationsElement == null)
			return;
		NodeList relationList = relationsElement.getElementsByTagName("relation");
		for(int i=0; i < relationList.getLength(); i++) {
			Element relationElement = (Element) relationList.item(i);
			String name = relationElement.getAttribute("name");
			if (mapOfRelations.containsKey(name))
				throw new BadValueXMLAttributeException("Two relations with the same name");
			// arity and nbTuples must be integer attributes; a missing one reads as an empty
			// string and Integer.parseInt throws NumberFormatException.
			int arity = Integer.parseInt(relationElement.getAttribute("arity"));
			int nbTuples = Integer.parseInt(relationElement.getAttribute("nbTuples"));
			Semantics semantics = Semantics.searchFrom(relationElement.getAttribute("semantics"));
			// The text content is handed to buildTuples together with the tuple count and arity
			// read above.
			int[][] tuples = ConstraintBuilder.buildTuples(nbTuples, arity, relationElement.getTextContent());
			// Tuples and semantics go in under the same name, so addConstraints can fetch both for
			// one reference.
			mapOfRelations.put(name, tuples);
			mapOfRelationSemantics.put(name, semantics);
		}
	}
	
	private void recordPredicates() {
		// The predicates section is optional as well.
		Element predicatesElement = XMLManager.getFirstElementByTagNameFromRoot(document, "predicates");
		if (predicatesElement == null)
			return;
		NodeList predicateList = predicatesElement.getElementsByTagName("predicate");
		for(int i=0; i < predicateList.getLength(); i++) {
			Element predicateElement = (Element) predicateList.item(i);
			String name = predicateElement.getAttribute("name");
			if (mapOfPredicates.containsKey(name))
				throw new BadValueXMLAttributeException("Two predicates with the same name");
			// The parameters element and the functional element of the expression are both fetched
			// at index 0, and their texts are combined into one postfix token array stored under
			// the predicate name.
			Element parameters = XMLManager.getElementByTagNameFrom(predicateElement, "parameters", 0);
			Element expression = XMLManager.getElementByTagNameFrom(predicateElement, "expression", 0);
			Element functional = XMLManager.getElementByTagNameFrom(expression, "functional", 0);
			String[] postfixPredicateExpression = PredicateManager.buildUniversalPostfixExpression(functional.getTextContent(),
					parameters.getTextContent());
			mapOfPredicates.put(name, postfixPredicateExpression);
		}
	}
	
	private boolean mustShareStructuresOfSameRelations() {
		if (!resolution.isCompetition())
			return true;
		String className = ConfigurationManager.getString(levelInResolution, "preprocessing/propagationTechnique", "class");
		if (className.equals("ArcConsistency"))
			return true;
		return false;
	}
	
	private boolean haveSimilarDomains(Variable[] vars1, Variable[] vars2) {
		assert vars1.length == vars2.length;
		for(int i=0; i < vars1.length; i++)
			if (!vars1[i].getDomain().getDomainTypeName().equals(vars2[i].getDomain().getDomainTypeName()))
				return false;
		return true;
	}
	
	@Override
	protected void addConstraints() {
		// Relations and predicates are recorded before the loop because each constraint's
		// reference attribute is resolved against these maps.
		recordRelations();
		recordPredicates();
		mustShareStructuresOfSameRelations();
		Map<String, Constraint> relationRepresentative = new HashMap<String, Constraint>(mapOfRelations.size() * 2);
		Element constraintsElement = XMLManager.getFirstElementByTagNameFromRoot(document, "constraints");
		// A constraints element is required; each constraint element either adds one constraint,
		// in document order, or throws.
		NodeList constraintList = constraintsElement.getElementsByTagName("constraint");
		unaryRemovals = new TreeSet<Variable>();
		for(int i=0; i < constraintList.getLength(); i++) {
			Element constraintElement = (Element) constraintList.item(i);
			String name = constraintElement.getAttribute("name");
			if (name.equals(""))
				throw new NotFoundXMLAttributeException("Missing name attribute in constraint " + name);
			String scope = constraintElement.getAttribute("scope");
			if (scope.equals(""))
				throw new NotFoundXMLAttributeException("Missing scope attribute in constraint " + name);
			String reference = constraintElement.getAttribute("reference");
			if (reference.equals(""))
				throw new NotFoundXMLAttributeException("Missing reference attribute in constraint " + name);
			// The scope text is resolved through mapOfVariables, so addVariables must have run
			// first; a null result is reported with the scope text as message.
			Variable[] involvedVariables = ConstraintBuilder.extractInvolvedVariablesFrom(scope, mapOfVariables);
			if (involvedVariables == null)
				throw new BadValueXMLAttributeException(scope);
			if (involvedVariables.length == 1) {
				System.out.println("TODO deal with unary constraints");
				throw new MissingImplementationException();
			}
			Constraint constraint;
			// References are resolved in a fixed order: relation names, then predicate names, then
			// global constraint names. A name present in both the relation and predicate maps is
			// therefore treated as a relation.
			if (mapOfRelations.containsKey(reference)) {
				Constraint extensionConstraint = ConstraintBuilder.buildExtensionConstraint(this, involvedVariables,
						mapOfRelations.get(reference), mapOfRelationSemantics.get(reference), null);
				relationRepresentative.put(reference, extensionConstraint);
				constraint = extensionConstraint;
				// The relation name becomes the constraint's key.
				constraint.setKey(reference);
			} else if (mapOfPredicates.containsKey(reference)) {
				// The scope is sorted in place before its names are taken, so the variable names
				// given to the predicate and the variable order of the IntensionConstraint agree.
				Arrays.sort(involvedVariables);
				// The constraint's own parameters text is combined with the stored predicate
				// tokens and the sorted variable names to build this constraint's expression.
				Element parameters = XMLManager.getElementByTagNameFrom(constraintElement, "parameters", 0);
				String[] variableNames = Problem.buildArrayWithVariableNamesOf(involvedVariables);
				String[] predicate = PredicateManager.buildNewUniversalPostfixExpression(mapOfPredicates.get(reference),
						parameters.getTextContent(), variableNames);
				constraint = new IntensionConstraint(this, involvedVariables, predicate);
			} else {
				// global constraints
				String lreference = reference.toLowerCase();
				if (lreference.equals(InstanceTokens.getLowerCaseGlobalNameOf("allDifferent")))
					constraint = new AllDifferent(this, involvedVariables);
				else {
					if (!lreference.equals(InstanceTokens.getLowerCaseGlobalNameOf("allDifferentEternity")))
						throw new IllegalArgumentException("global constraint unknown");
					constraint = new AllDifferentEternity(this, involvedVariables);
				}
			}
			if (name != null)
				constraint.setName(name);
			addConstraint(constraint);
		}
		// System.gc only requests a collection once all constraints are built; the JVM may ignore
		// it.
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
	 * Resetting the static list makes the next setParametersOfInstance call reload the file names
	 * and reset the instance count.
	 */
	public static void clearInstanceFileNames() {
		instanceFilenames = null;
	}
}
