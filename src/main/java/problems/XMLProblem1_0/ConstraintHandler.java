package problems.XMLProblem1_0;

import norvetix.constraints.Constraint;
import norvetix.constraints.ConstraintBuilder;
import norvetix.constraints.extension.Semantics;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.exceptions.BadValueXMLAttributeException;
import norvetix.exceptions.NotFoundXMLAttributeException;
import norvetix.instance.intension.PredicateManager;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Second SAX pass over the instance file. It records relations (attributes name, arity, nbTuples and
 * semantics, tuples as text) and predicates (parameters and expression/functional as text), which
 * come before the constraints, and builds each constraint element from the relation or the
 * predicate it names. It relies on the variables already put in the problem's name map by the
 * first pass.
 */
public class ConstraintHandler extends DefaultHandler { 
		
	private Problem0 problem;

	private Map<String, int[][]> mapOfTuples = new HashMap<String, int[][]>();

	private Map<String, Semantics> mapOfSemantics = new HashMap<String, Semantics>();

	/**
	 * The predicates in universal postfix form (keys: names).
	 */
	private Map<String, String[]> mapOfPredicates = new HashMap<String, String[]>();

	/**
	 * The attributes of the relation or the name of the predicate being read, and the text of the current element.
	 */
	private String name, formalParameters;

	private int arity, nbTuples;

	private Semantics semantics;

	private StringBuilder text = new StringBuilder();
	
	ConstraintHandler(Problem0 problem) {
		this.problem = problem;
	}
	
	/**
	 * Turns a space-separated scope into variables, in the order written. For example, "X0 X2"
	 * gives two entries. A name that is not in the map raises BadValueXMLAttributeException.
	 */
	private Variable[] extractInvolvedVariablesFrom(String stringListOfVariables) {
		StringTokenizer st = new StringTokenizer(stringListOfVariables," "); 
		Variable[] involvedVariables = new Variable[st.countTokens()];
		for(int i=0;i<involvedVariables.length;i++) {
			involvedVariables[i] = problem.getMap().get(st.nextToken()); 
			if (involvedVariables[i] == null)
				throw new BadValueXMLAttributeException();	
		}
		return involvedVariables;
	}
	
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("relation")) {
			mapOfTuples.put(name, ConstraintBuilder.buildTuples(nbTuples, arity, text.toString()));
			mapOfSemantics.put(name, semantics);
		} else if (qName.equals("parameters"))
			formalParameters = text.toString();
		else if (qName.equals("functional"))
			mapOfPredicates.put(name, PredicateManager.buildUniversalPostfixExpression(text.toString(), formalParameters));
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		text.setLength(0);
		if (qName.equals("relation")) {
			name = attributes.getValue("name");
			arity = Integer.parseInt(attributes.getValue("arity"));
			nbTuples = Integer.parseInt(attributes.getValue("nbTuples"));
			semantics = Semantics.searchFrom(attributes.getValue("semantics"));
		} else if (qName.equals("predicate"))
			name = attributes.getValue("name");
		if (!qName.equals("constraint")) return;
		String name=null,scope=null,predicate=null,supports=null,relation=null;
		for (int i=0;i<attributes.getLength();i++) {
   			String qualifiedName = attributes.getQName(i);
   			if (qualifiedName.equals("name")) name = attributes.getValue(i);
   			if (qualifiedName.equals("scope")) scope = attributes.getValue(i);
   			if (qualifiedName.equals("predicate")) predicate = attributes.getValue(i);
   			if (qualifiedName.equals("relation")) relation = attributes.getValue(i); 
   			if (qualifiedName.equals("supports")) supports = attributes.getValue(i);
   		}
		if (scope == null) throw new NotFoundXMLAttributeException("Missing variables attribute(s)");
		// A constraint needs a scope and either a predicate or a relation attribute. A supports
		// attribute alone does not pass this check.
		if (predicate == null && relation == null )
			throw new NotFoundXMLAttributeException("Missing predicate or conflicts or supports attribute(s)");	
		if (name == null) System.out.println(name + " null in " + this.getClass());
		Variable[] involvedVariables = extractInvolvedVariablesFrom(scope);
		Constraint constraint;
		// A relation is given in extension; a predicate takes the variables of the scope, in order, as effective parameters.
		if (relation != null && mapOfTuples.containsKey(relation))
			constraint = ConstraintBuilder.buildExtensionConstraint(problem, involvedVariables, mapOfTuples.get(relation), mapOfSemantics.get(relation), null);
		else if (relation == null && mapOfPredicates.containsKey(predicate))
			constraint = new IntensionConstraint(problem, involvedVariables, PredicateManager.buildNewUniversalPostfixExpression(mapOfPredicates.get(predicate), scope,
					Problem.buildArrayWithVariableNamesOf(involvedVariables)));
		else
			throw new BadValueXMLAttributeException("Unknown relation or predicate in constraint " + name);
		if (name != null)
			constraint.setName(name);
		problem.addConstraint(constraint);
	}
}
