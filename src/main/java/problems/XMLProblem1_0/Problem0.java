/*
 * Reads a constraint problem from an XML instance file in two SAX passes over the same file.
 * addVariables parses it with a VariableHandler, which fills the name-to-variable map and adds the
 * variables. addConstraints parses it again with a ConstraintHandler, which resolves each
 * constraint scope through that map. setParametersOfInstance must run first to fix the file name,
 * and addVariables must run before addConstraints, because it builds the parser that
 * addConstraints reuses and fills the map.
 */
package problems.XMLProblem1_0;

import norvetix.ExtractionResolution;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class Problem0 extends Problem {
	private SAXParser saxParser;
	/**
	 * Variable name to Variable: VariableHandler writes it and ConstraintHandler reads it to turn
	 * a scope string into variables.
	 */
	private Map<String, Variable> map = new HashMap<String, Variable>();

	public Map<String, Variable> getMap() {
		return this.map;
	}
	
	public String getName() {
		return "XML Problem";
	}

	public String getDescription() {
		return "XML Problem";
	}



	/**
	 * Per-instance settings; the parameters field holds an instance of this class, so the casts
	 * below depend on setParametersOfInstance having assigned it.
	 */
	class Parameters implements IParameters {
		String instanceFileName;
		boolean universalConstraintPriority;
	}

	protected void setParametersOfInstance(int numInstance) {
		this.parameters = new Parameters();
		// during an extraction, the instance file is given by the resolution itself
		if (resolution instanceof ExtractionResolution) {
			ExtractionResolution er = (ExtractionResolution) resolution;
			// After the first pass or first extraction, the resolution supplies the file, and the
			// early return also skips the universal-constraint question asked at the end.
			if (er.getCurrentPassNumber() > 0 || er.getCurrentExtractionNumber() > 0) {
				((Parameters) parameters).instanceFileName = er.getCurrentExtractionFileName();
				return;
			}
		}
		String s = "Do you want to just solve one instance (yes/no) ?  ";
		boolean single = ArgumentsManager.getBooleanParameter("Single", s);
		if (single) {
			((Parameters) parameters).instanceFileName = ArgumentsManager.getParameter("Name ","Name of the XML file : ");
		} else {
			s = "As you can run several instances with norvetix, you have to enter two parameters: "
					+ "first, the name of the instance series and next, the number of the instances.\n"
					+ "For instance,assume that you have a series of problem instances called:\n"
					+ "\t problem0.xml \n" + "\t problem1.xml \n" + "\t...\n" + "\t problem99.xml \n"
					+ "that are put in ../problems/ " + "wrt the current directory where you are going to run norvetix "
					+ "then you have to enter ../problems/problem as first argument and 5 if you want to start from the "
					+ "instance called problem5.xml.";
			String prefix = ArgumentsManager.getParameter("prefix", s
					+ "\nName (prefix) of the instance series (without number and extension) : ");
			// The first number is bounded to 0..1000000; numInstance is added to it, so successive
			// instances read successive files.
			int number = ArgumentsManager.getIntParameter("number ", " Number of the first file instance : ", 0,
					1000000);
			String suffix = ArgumentsManager.getParameter("suffix", "Extension (suffix) of the instance series : ");
			// The prefix is split at its last separator and rejoined unchanged, so the name is
			// prefix + (number + numInstance) + suffix: prefix ../problems/problem, number 5,
			// numInstance 2 and suffix .xml give ../problems/problem7.xml.
			int index = prefix.lastIndexOf(File.separatorChar);
			String instancePath = (index == -1) ? "" : prefix.substring(0, index + 1);
			String instanceFileNamePrefix = (index == -1) ? prefix : prefix.substring(index + 1);
			((Parameters) parameters).instanceFileName = instanceFileNamePrefix + (number + numInstance);
			((Parameters) parameters).instanceFileName = instancePath + ((Parameters) parameters).instanceFileName + suffix;
		}
		((Parameters) parameters).universalConstraintPriority = ArgumentsManager.getBooleanParameter(
				"Universal", "Do you want to use universal constraint (yes/no) : ");
	}

	/**
	 * Also stores the parser in the field. On failure it prints the error and returns null, so the
	 * later parse call throws and addVariables wraps that in an IllegalStateException.
	 */
	private SAXParser buildSAXParser() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return saxParser = factory.newSAXParser();
		} catch (Exception e) {
			System.out.println(e); e.printStackTrace();
			return null;
		}
	}

	protected void addVariables() {
		// Built once here and reused by addConstraints, so addConstraints depends on this method
		// having run.
		saxParser = buildSAXParser();
		System.out.println("\t<loadingVariables from ='" +((Parameters) parameters).instanceFileName+  "'/>");
		// Any failure while parsing is printed and rethrown, so the instance is not solved with
		// part of its variables.
		try {
			VariableHandler variableHandler = new VariableHandler(this);
			// The file name is passed as the document's URI string, so a relative name resolves
			// against the working directory.
			saxParser.parse(((Parameters) parameters).instanceFileName, variableHandler);
		} catch (Exception e) {
			System.out.println(e); e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	protected void addConstraints() {
		System.out.println("\t<loadingConstraints/>");
		try {
			// A fresh handler starts with empty relation and predicate maps, so each parse
			// rebuilds them from the file.
			ConstraintHandler constraintHandler = new ConstraintHandler(this);
			saxParser.parse(((Parameters) parameters).instanceFileName, constraintHandler);
		} catch (Exception e) {
			System.out.println(e); e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

}
