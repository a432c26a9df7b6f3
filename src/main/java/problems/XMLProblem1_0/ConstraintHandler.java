package problems.XMLProblem1_0;

import norvetix.constraints.Constraint;
import norvetix.exceptions.BadValueXMLAttributeException;
import norvetix.exceptions.NotFoundXMLAttributeException;
import norvetix.problem.Variable;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Second SAX pass over the instance file. It reacts only to constraint elements and relies on the
 * variables already put in the problem's name map by the first pass.
 */
public class ConstraintHandler extends DefaultHandler { 
		
	private Problem0 problem;
	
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
			involvedVariables[i] = (Variable)problem.getMap().get(st.nextToken()); 
			if (involvedVariables[i] == null)
				throw new BadValueXMLAttributeException();	
		}
		return involvedVariables;
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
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
		Constraint constraint = null;
		problem.addConstraint(constraint);
	}
}
