package norvetix.xml;

import norvetix.ExtractionResolution;
import norvetix.constraints.Constraint;
import norvetix.constraints.extension.ExtensionConstraintSTR;
import norvetix.constraints.extension.SoftExtensionConstraint;
import norvetix.constraints.global.GlobalConstraint;
import norvetix.instance.InstanceTokens;
import norvetix.instance.Toolkit;
import norvetix.instance.XMLManager;
import norvetix.instance.intension.PredicateManager;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import problems.wcsp.Problem0;

/**
 * Writes a problem as an XCSP 2.1 instance, sharing one relation among constraints with identical
 * tuples and one predicate among constraints whose canonical expressions match.
 */
public class ProblemDocumentBuilder2_1 extends ProblemDocumentBuilder {
	private List<Relation> relations = new LinkedList<Relation>();
	private List<Predicate> predicates = new LinkedList<Predicate>();
	private boolean useCanonicalVariableName = true; /*
													 * control the style in which the name of a variable is written : canonical or
													 * with additional prefix,...
													 */
	private boolean useCanonicalConstraintName = true; /*
														 * control the style in which the name of a constraint is written : canonical
														 * or with additional prefix,...
														 */

	private static class Relation {
		String name;
		int arity;
		String semantics; /* "supports", "conflicts" or "soft" */
		int nbTuples;
		String tuples;
		long defaultCost; /*
						   * default cost to be used for constraints defined in extension with soft semantics; -1 for
						   * relations without soft semantics.
						   */

		Relation(String name, int arity, String semantics, int nbTuples, String tuples,
				long defaultCost) {
			this.name = name;
			this.arity = arity;
			this.semantics = semantics;
			this.nbTuples = nbTuples;
			this.tuples = tuples;
			this.defaultCost = defaultCost;
		}

		/**
		 * Two constraints may share a relation only if semantics, arity, tuple count, default cost
		 * and tuple text all agree; the cheap comparisons come before the string comparison.
		 */
		boolean hasSameSemanticsAndTuples(String semantics, int arity, int nbTuples, String tuples,
				long defaultCost) {
			return this.semantics.equals(semantics) && this.arity == arity
					&& this.nbTuples == nbTuples && this.defaultCost == defaultCost
					&& this.tuples.equals(tuples);
		}
	}

	/**
	 * @param token
	 *            token look for in the variable names of the problem.
	 * @return returns the variable of name token, if it exists. Otherwise returns null.
	 */
	private Variable isVariableName(String token) {
		for (Variable variable : state.getProblem().getVariables())
			if (variable.getName().equals(token))
				return variable;
		return null;
	}

	/**
	 * Non-static because the constructor looks up variable names through the enclosing builder's
	 * state.
	 */
	private class Predicate {
		String name; /* name in the instance */
		String initialExpression; /*
								 * the expression as it is described in the instance, ie the expression of the built predicate.
								 */
		String canonicalExpression; /*
								 * an expression that belongs to the canonic form of a predicate, ie where each parameter name follows a
								 * predefine convention.
								 */
		private String formalParameters; /*
								 * correspond to the formal parameters of the predicate
								 */
		private String effectiveParameters; /*
								 * correspond to the effective parameters associated with a constraint
								 */

		/**
		 * @param predicate
		 * @return true if the predicate has a similar canonical expression.
		 */
		boolean isSimilarTo(Predicate predicate) {
			return this.canonicalExpression.equals(predicate.canonicalExpression);
		}

		/**
		 * @param parameters
		 *            the array of parameters in which we look for the value.
		 * @param value
		 *            searched value
		 * @return returns the first position containing the given value. Return -1 if not found.
		 */
		private int searchParameter(String[] parameters, String value) {
			for (int i = 0; i < parameters.length; i++)
				if (value.equals(parameters[i]))
					return i;
			return -1;
		}

		/**
		 * Integers and variable names become parameters, in order of first appearance and without
		 * duplicates; other tokens such as operators are kept unchanged.
		 */
		Predicate(String initialExpression) {
			this.initialExpression = initialExpression;
			List<String> toksList = new ArrayList<String>();
			List<String> parsList = new ArrayList<String>();

			// recherche des parameters, des variables comme des constantes...
			StringTokenizer st = new StringTokenizer(initialExpression);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// A token that parses as a long is a constant parameter, so its value does not
				// enter the canonical expression and constraints differing only in constants can
				// share a predicate.
				if (Toolkit.parseLong(token) != null) {
					if (!parsList.contains(token))
						parsList.add(token);
					toksList.add(token);
				} else {
					Variable variable = isVariableName(token);
					if (variable != null) {
						String name = (useCanonicalVariableName) ? variable.getDefaultName()
								: variable.getName();
						if (!parsList.contains(name))
							parsList.add(name);
						toksList.add(name);
					} else
						toksList.add(token);
				}
			}
			String[] toksArray = toksList.toArray(new String[toksList.size()]);
			String[] parsArray = parsList.toArray(new String[parsList.size()]);

			// fonction de création des formal parameters.
			this.formalParameters = "int " + InstanceTokens.getParameterNameFor(0);
			for (int i = 1; i < parsArray.length; i++)
				formalParameters += " int " + InstanceTokens.getParameterNameFor(i);

			// fonction de création des effevtive parameters.
			for (int i = 0; i < parsArray.length / 2; i++) { // We inverse the order.
				String tmp = parsArray[i];
				parsArray[i] = parsArray[parsArray.length - 1 - i];
				parsArray[parsArray.length - 1 - i] = tmp;
			}
			// Fails on an expression with no constants and no variables, since parsArray is then
			// empty.
			this.effectiveParameters = parsArray[0];
			for (int i = 1; i < parsArray.length; i++)
				effectiveParameters += " " + parsArray[i];

			// fonction de création de canonicalExpression.
			this.canonicalExpression = "";
			for (int i = 0; i < toksArray.length; i++) {
				int position = searchParameter(parsArray, toksArray[i]);
				canonicalExpression += " " + ((position == -1) ? toksArray[i]
						: InstanceTokens.getParameterNameFor(position));
			}
		}

		/**
		 * @return true if the predicate has the same canonical expression; the domain is not taken
		 *         into account.
		 */
		boolean hasSameDomainAndSameExpression(String domain, String expression) {
			return this.canonicalExpression.equals(expression);
		}

		/**
		 * @return true if the predicate has the same canonical expressions.
		 */
		boolean hasSameExpression(String expression) {
			return this.canonicalExpression.equals(expression);
		}
	}

	// ************************************************************************
	// ***** building methods
	// ************************************************************************

	/**
	 * @param values
	 *            string representing the values of the domain
	 * @param id
	 *            id of the domain
	 * @return returns the xml element corresponding to the domain of given values
	 */
	private Element buildDomainElement(String values, int id) {
		Element domainElement = document.createElement("domain");
		domainElement.setAttribute("name", InstanceTokens.getDomainNameFor(id));
		// nbValues is derived from the same value string written as the element text.
		domainElement.setAttribute("nbValues", "" + getNbValuesOf(values));
		domainElement.setTextContent(values);
		return domainElement;
	}

	/**
	 * @param domainsValues
	 *            corresponds to a list of string in which each string represente a list of
	 *            values.
	 * @return returns the main xml element corresponding to all domains
	 */
	private Element buildDomainsElement(String[] domainsValues) {
		Element domainsElement = document.createElement("domains");
		domainsElement.setAttribute("nbDomains", "" + domainsValues.length);
		for (int i = 0; i < domainsValues.length; i++)
			domainsElement.appendChild(buildDomainElement(domainsValues[i], i));
		return domainsElement;
	}

	/**
	 * @param variables
	 *            a list a variable
	 * @return returns the array of distinct domains (as lists of values) of these variables.
	 */
	private String[] getDomainsValues(Variable[] variables) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < variables.length; i++) {
			String s = variables[i].getDomain().getStringListOfValues();
			int index = list.indexOf(s);
			if (index == -1)
				list.add(s);
		}
		return list.toArray(new String[0]);
	}

	/**
	 * @param list
	 *            list of domains in which is seached the value.
	 * @param value
	 *            value searched
	 * @return returns the identifier of the domain of given value.
	 */
	private int getDomainIdOf(String[] list, String value) {
		for (int i = 0; i < list.length; i++)
			if (list[i].compareTo(value) == 0)
				return i;
		// Only reachable when the value list was not collected by getDomainsValues; with
		// assertions off, -1 is passed on as a domain id.
		assert false; // the domain should have been found !!
		return -1;
	}

	/**
	 * @param variable
	 *            definition of the variable
	 * @param domainDefinitions
	 *            list of domains
	 * @return an element corresponding to the definition of a variable
	 */
	private Element buildVariableElement(Variable variable, String[] domainDefinitions) {
		Element variableElement = document.createElement("variable");
		variableElement.setAttribute("name", (useCanonicalVariableName) ? variable
				.getDefaultName() : variable.getName());
		String domainName = InstanceTokens.getDomainNameFor(getDomainIdOf(domainDefinitions,
				variable.getDomain().getStringListOfValues()));
		variableElement.setAttribute("domain", domainName);
		// Indexed by variable id, and filled only for present variables; setConstraintDomain
		// relies on these entries.
		domainNamesOfVariables[variable.getId()] = domainName; // This is used by the setConstraintDomain
															   // method.
		return variableElement;
	}

	/**
	 * @param variables
	 *            a list of variables
	 * @param domainDefinitions
	 *            list of domains associated with these variables
	 * @return an element corresponding to the list of variables
	 */
	private Element buildVariablesElement(Variable[] variables, String[] domainDefinitions) {
		Element variablesElement = document.createElement("variables");
		// The count comes from the state, so it matches the number of variable elements appended
		// below only if presence is coherent.
		variablesElement.setAttribute("nbVariables", "" + state.getNbPresentVariables());
		// Sized to all variables so that getId() can index the array directly, even when some
		// variables are absent.
		domainNamesOfVariables = new String[state.getProblem().getNbVariables()];
		for (int i = 0; i < variables.length; i++)
			if (state.isPresentVariable(i))
				variablesElement.appendChild(buildVariableElement(variables[i], domainDefinitions));
		return variablesElement;
	}

	/**
	 * @param relation
	 * @return an xml element for the given relation
	 */
	private Element buildRelationElement(Relation relation) {
		Element relationElement = document.createElement("relation");
		relationElement.setAttribute("name", relation.name);
		relationElement.setAttribute("arity", "" + relation.arity);
		relationElement.setAttribute("nbTuples", "" + relation.nbTuples);
		relation.semantics.toString();
		relationElement.setAttribute("semantics", relation.semantics.toString());
		// -1 marks a relation with no soft semantics, so defaultCost is written only for soft
		// relations.
		if (relation.defaultCost != -1)
			relationElement.setAttribute("defaultCost", "" + relation.defaultCost);
		relationElement.setTextContent(relation.tuples);
		return relationElement;
	}

	/**
	 * @return a xml element representing the list of extensionally defined relations: only the
	 *         constraint which are not predicate defined.
	 */
	private Element buildRelationsElement() {
		// Null tells buildDocument to omit the section; an empty relations element is never
		// written.
		if (relations.isEmpty())
			return null;
		Element relationsElement = document.createElement("relations");
		relationsElement.setAttribute("nbRelations", "" + relations.size());
		for (Relation relation : relations)
			relationsElement.appendChild(buildRelationElement(relation));
		return relationsElement;
	}

	private Element buildParameters(String text) {
		Element parametersElement = document.createElement("parameters");
		parametersElement.setTextContent(text);
		return parametersElement;
	}

	private Element buildFunctional(String text) {
		Element functionalElement = document.createElement("functional");
		functionalElement.setTextContent(text);
		return functionalElement;
	}

	private Element buildExpression(Element element) {
		Element expressionElement = document.createElement("expression");
		expressionElement.appendChild(element);
		return expressionElement;
	}

	private Element buildPredicateElement(Predicate predicate) {
		Element predicateElement = document.createElement("predicate");
		predicateElement.setAttribute("name", predicate.name);
		predicateElement.appendChild(buildParameters(predicate.formalParameters));

		Element function = buildFunctional(PredicateManager
				.buildFunctionalExpression(predicate.canonicalExpression));
		predicateElement.appendChild(buildExpression(function));
		return predicateElement;
	}

	/**
	 * Null tells buildDocument to omit the section.
	 */
	private Element buildPredicatesElement() {
		if (predicates.isEmpty())
			return null;
		Element predicatesElement = document.createElement("predicates");
		predicatesElement.setAttribute("nbPredicates", "" + predicates.size());
		for (Predicate predicate : predicates)
			predicatesElement.appendChild(buildPredicateElement(predicate));
		return predicatesElement;
	}

	/**
	 * @param constraint
	 *            constraint for which the associated relation is seeked
	 * @return the name of an existing relation, or the name of a new relation. A relation is
	 *         created when there is no relation associated with the given constraint.
	 */
	private String seekRelation(Constraint constraint) {
		// The tuple string is expected to end with "#", then the semantics word, then the tuple
		// count. The character before "#" is dropped as a separator, and a "#" at position 0 means
		// there are no tuples.
		int arity = constraint.getArity();
		String tuplesAndSize = constraint.getStringListOfTuples();
		int position = tuplesAndSize.lastIndexOf('#');

		String tuples = (position == 0) ? "" : tuplesAndSize.substring(0, position - 1);
		String suffix = tuplesAndSize.substring(position + 1);
		// Any suffix other than supports or conflicts is treated as soft; the constraint must then
		// be a SoftExtensionConstraint or the cast fails.
		String semantics = (suffix.startsWith("supports")) ? "supports"
				: ((suffix.startsWith("conflicts")) ? "conflicts" : "soft");
		// The count starts right after the semantics word, so "#supports12" gives 12.
		int nbTuples = Integer.parseInt(tuplesAndSize.substring(position + 1
				+ semantics.toString().length()));
		long defaultCost = (semantics.equals("soft")) ? ((SoftExtensionConstraint) constraint)
				.getDefaultCost() : -1;

		for (Relation relation : relations)
			if (relation.hasSameSemanticsAndTuples(semantics, arity, nbTuples, tuples, defaultCost))
				return relation.name;

		// Names come from the list size, so relations are numbered 0, 1, 2 in order of creation
		// within one document.
		String relationName = InstanceTokens.getRelationNameFor(relations.size());
		relations.add(new Relation(relationName, arity, semantics, nbTuples, tuples, defaultCost));
		return relationName;
	}

	/**
	 * @param expression
	 *            the expression of a constraint, ie using real values.
	 * @return a predicate associated with the given expression
	 */
	private Predicate seekPredicate(String expression) {
		// Always returns the new instance, which carries that constraint's own effective
		// parameters; when the canonical expression matches a stored predicate, only that
		// predicate's name is borrowed.
		Predicate newPredicate = new Predicate(expression);
		for (Predicate predicate : predicates)
			if (predicate.isSimilarTo(newPredicate)) {
				newPredicate.name = predicate.name;
				return newPredicate;
			}
		String predicateName = InstanceTokens.getPredicateNameFor(predicates.size());
		newPredicate.name = predicateName;
		predicates.add(newPredicate);
		return newPredicate;
	}

	/**
	 * @param constraint
	 * @return a string representing the names of the domains whose variables involved by the given
	 *         constraint are defined over.
	 */
	private String setConstraintDomain(Constraint constraint) {
		String domain = "";
		for (Variable variable : constraint.getInvolvedVariables())
			domain += " " + domainNamesOfVariables[variable.getId()];
		return domain.substring(1);
	}

	/**
	 * @param expression
	 * @return an element corresponding to the given expression, ie the list of parameters of a
	 *         constraint
	 */
	private Element buildParametersElement(String expression) {
		Element parameters = document.createElement("parameters");
		StringTokenizer st = new StringTokenizer(expression);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			Long l = Toolkit.parseLong(token);
			if (l != null) {
				Element child = document.createElement("cst");
				child.setAttribute("value", l.toString());
				parameters.appendChild(child);
			} else { // the token must be the name of a variable.
				assert isVariableName(token) != null;
				Element child = document.createElement("var");
				child.setAttribute("name", token);
				parameters.appendChild(child);
			}
		}
		return parameters;
	}

	/**
	 * @param constraint
	 * @param cpt
	 * @return an xml element normally corresonding to the given constraint
	 */
	private Element buildConstraintElement(Constraint constraint, int cpt) {
		Element constraintElement = document.createElement("constraint");
		constraintElement.setAttribute("name",
				(useCanonicalConstraintName) ? InstanceTokens.getConstraintNameFor(cpt)
						: constraint.getName());
		constraintElement.setAttribute("arity", "" + constraint.getArity());
		constraintElement.setAttribute("scope",
				constraint.getStringListOfVariables(useCanonicalVariableName));

		if (constraint instanceof SoftExtensionConstraint)
			constraintElement.setAttribute("defaultCost", ((SoftExtensionConstraint) constraint)
					.getDefaultCost()
					+ "");
		// Global constraints write their own content, naming variables as the scope does.
		// ExtensionConstraintSTR is excluded here so that it goes through the relation path.
		if (constraint instanceof GlobalConstraint && !(constraint instanceof ExtensionConstraintSTR))
			((GlobalConstraint) constraint).updateElement(document, constraintElement,
						useCanonicalVariableName);
		else if (predicateForm && constraint.canBeDefinedByAPredicate()) {
			// Only expression 0 is used for the predicate.
			Predicate predicate = seekPredicate(constraint.getPredicateExpression(0));
			constraintElement.setAttribute("reference", predicate.name);
			constraintElement.appendChild(buildParameters(predicate.effectiveParameters));
		} else
			constraintElement.setAttribute("reference", seekRelation(constraint));
		return constraintElement;
	}

	/**
	 * @param constraints
	 *            a list of constraints
	 * @return an xml element corresponding to these constraints
	 */
	private Element buildConstraintsElement(Constraint[] constraints) {
		// Relations and predicates are cleared here, so a second build on the same builder starts
		// from none.
		relations.clear();
		predicates.clear();
		Element constraintsElement = document.createElement("constraints");
		constraintsElement.setAttribute("nbConstraints", "" + state.getNbPresentConstraints());
		if(state.getProblem() instanceof Problem0)
		{
			// initialCost is omitted when the lower bound is zero, while maximalCost is always
			// written for Problem0.
			if(((Problem0)state.getProblem()).getLowerBound()!=0)
				constraintsElement.setAttribute("initialCost", ((Problem0)state.getProblem()).getLowerBound()+"");
			constraintsElement.setAttribute("maximalCost", ((Problem0)state.getProblem()).getUpperBound()+"");
		}
		int cpt = 0;
		for (int i = 0; i < constraints.length; i++)
			if (state.isPresentConstraint(i))
				constraintsElement.appendChild(buildConstraintElement(constraints[i], cpt++));
		return constraintsElement;
	}

	private String solutionToString(int[] solution) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < solution.length; i++) {
			sb.append(solution[i] + ((i < solution.length - 1) ? " " : ""));
		}
		return sb.toString();
	}

	private Element buildPresentation() {
		Problem problem = state.getProblem();
		// core and limited are computed but not used by this method.
		boolean core = problem.getResolution() instanceof ExtractionResolution;
		boolean limited = problem.getResolution() == null || problem.getSolver() == null;
		Element descriptionElement = document.createElement("presentation");
		// In canonical form the problem name is left out.
		if (!canonicalForm)
			descriptionElement.setAttribute("name", problem.getName());
		descriptionElement.setAttribute("maxConstraintArity", problem.getMaxConstraintArity() + "");
		descriptionElement.setAttribute("format", "XCSP 2.1");
		if(state.getProblem() instanceof Problem0)
			descriptionElement.setAttribute("type", "WCSP");
		else
			descriptionElement.setAttribute("type", "CSP");
		return descriptionElement;
	}

	// ************************************************************************
	// ***** constructor and buildDocument()
	// ************************************************************************

	public ProblemDocumentBuilder2_1(State state, boolean predicateForm, boolean canonicalForm,
			boolean useCanonicalNames) {
		super(state, predicateForm, canonicalForm);
		this.useCanonicalConstraintName = useCanonicalNames;
		this.useCanonicalVariableName = useCanonicalNames;
	}

	public ProblemDocumentBuilder2_1(State state, boolean predicateForm, boolean canonicalForm) {
		// By default the original names are used, not the canonical ones.
		this(state, predicateForm, canonicalForm, false);
	}

	/**
	 * Builds and returns an XML document representing a set of constraints.
	 */
	@Override
	protected Document buildDocument() {
		document = XMLManager.createNewDocument();
		Element root = document.createElement("instance");
		root.appendChild(buildPresentation());
		String[] domainsValues = getDomainsValues(state.getProblem().getVariables());
		root.appendChild(buildDomainsElement(domainsValues));
		root.appendChild(buildVariablesElement(state.getProblem().getVariables(), domainsValues));

		// Constraints must be built before predicates and relations, because building them fills
		// both lists; the sections are still appended before constraints in the output.
		Element constraintsElement = buildConstraintsElement(state.getProblem().getConstraints());
		Element predicatesElement = buildPredicatesElement();
		Element relationsElement = buildRelationsElement();

		if (relationsElement != null)
			root.appendChild(relationsElement);
		if (predicatesElement != null)
			root.appendChild(predicatesElement);
		root.appendChild(constraintsElement);
		document.appendChild(root);
		document.normalize();
		return document;
	}

	/**
	 * @param document
	 *            is the document from which the information will be extracted
	 * @return rectrieve a set of name containing the name of all relations specified in the given
	 *         document.
	 */
	public static HashSet<String> getRelationNames(Document document) {
		// A document with no relations element (nothing in extension) has no relation names.
		Element element = XMLManager.getFirstElementByTagNameFromRoot(document, "relations");
		if (element == null)
			return new HashSet<String>();
		NodeList elementList = element.getElementsByTagName("relation");
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < elementList.getLength(); i++) {
			Element relationElement = (Element) elementList.item(i);
			String name = relationElement.getAttribute("name");
			set.add(name);
		}
		return set;
	}

	/**
	 * @param document
	 *            is the document from which the information will be extracted
	 * @return retrieve a set of name containing the name of all constraints specified in the given
	 *         document.
	 */
	public static HashSet<String> getConstraintNames(Document document) {
		Element constraintsElement = XMLManager.getFirstElementByTagNameFromRoot(document,
				"constraints");
		NodeList constraintList = constraintsElement.getElementsByTagName("constraint");
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < constraintList.getLength(); i++) {
			Element constraintElement = (Element) constraintList.item(i);
			String name = constraintElement.getAttribute("name");
			set.add(name);
		}
		return set;
	}
}
