/*
 * Handles the first SAX pass: each domain element stores its values under its name, and each
 * variable element looks up its domain by name, builds the variable and registers it both in the
 * problem's name map and in the problem. Lookups happen as start tags arrive, so a domain must
 * precede the variables that use it. A repeated domain or variable name stops the parse with an
 * exception.
 */
package problems.XMLProblem1_0;

import norvetix.constraints.ConstraintBuilder;
import norvetix.exceptions.BadValueXMLAttributeException;
import norvetix.exceptions.NotFoundXMLAttributeException;
import norvetix.problem.Variable;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class VariableHandler extends DefaultHandler {
	
	private Problem0 problem;
	/**
	 * Domain name to its values; it lives only for this pass and is not copied into the problem.
	 */
	private Map<String, int[]> domainMap = new HashMap<String, int[]>();
	
	public VariableHandler(Problem0 problem) {
		this.problem = problem;
	}
	
	private void dealWithDomain(Attributes attributes) {
		String name=null;
		String values=null;
		for (int i=0;i<attributes.getLength();i++) {
   			String qualifiedName = attributes.getQName(i);
   			if (qualifiedName.equals("name")) name = attributes.getValue(i);
   			if (qualifiedName.equals("values")) values = attributes.getValue(i);
   		}
		if (name == null) throw new NotFoundXMLAttributeException("Missing name of a domain");
		if (values == null) throw new NotFoundXMLAttributeException("Missing values of a domain");
		// The first definition is never overwritten; a second one with the same name throws.
		if (domainMap.containsKey(name))
			throw new BadValueXMLAttributeException("Tow domains with the same name");
		else domainMap.put(name,ConstraintBuilder.buildDomainValues(values));
	}

	private void dealWithVariable(Attributes attributes) {
		String name=null;
		String domain=null;
		for (int i=0;i<attributes.getLength();i++) {
   			String qualifiedName = attributes.getQName(i);
   			if (qualifiedName.equals("name")) name = attributes.getValue(i);
   			if (qualifiedName.equals("domain")) domain = attributes.getValue(i);
   		}
		if (name == null) throw new NotFoundXMLAttributeException("Missing name of a variable");
		if (domain == null) throw new NotFoundXMLAttributeException("Missing domain of a variable");
		int[] values = domainMap.get(domain);
		// A missing domain, or one declared after the variable, stops the parse here.
		if (values == null) throw new RuntimeException();
		Variable variable = ConstraintBuilder.buildVariable(problem,name,values);
		// The variable is already built at this point; a repeated name throws, and neither the map
		// nor the problem receives it.
		if (problem.getMap().containsKey(name)) 
				throw new BadValueXMLAttributeException("Two variables with the same name");
		else {
			problem.getMap().put(name,variable);
			problem.addVariable(variable);
		}
	}
	
	/**
	 * Other elements are ignored, and only attributes are read, so element text is not collected.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equals("domain")) dealWithDomain(attributes);
		else if (qName.equals("variable")) dealWithVariable(attributes); 
	}

}
