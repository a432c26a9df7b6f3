package norvetix.xml;

import norvetix.problem.Problem;

import java.util.StringTokenizer;

import org.w3c.dom.Document;

/**
 * Builds an XML document describing (the present part of) a problem. Subclasses write a given format of the XCSP family.
 */
public abstract class ProblemDocumentBuilder {

	/**
	 * The state of the problem to be described, i.e. the problem and its present variables and constraints.
	 */
	protected State state;

	/**
	 * True if constraints that can be defined by a predicate must be written in intension.
	 */
	protected boolean predicateForm;

	/**
	 * True if the document must be written in canonical form (no name for the problem).
	 */
	protected boolean canonicalForm;

	/**
	 * The document being built.
	 */
	protected Document document;

	/**
	 * domainNamesOfVariables[id] is the name of the domain element of the variable of the given id (filled while writing variables).
	 */
	protected String[] domainNamesOfVariables;

	/**
	 * The constructor only stores the settings. The document is not created here.
	 */
	protected ProblemDocumentBuilder(State state, boolean predicateForm, boolean canonicalForm) {
		this.state = state;
		this.predicateForm = predicateForm;
		this.canonicalForm = canonicalForm;
	}

	/**
	 * Builds and returns the document describing the problem of the state.
	 */
	protected abstract Document buildDocument();

	/**
	 * Returns the number of values of a domain given as a string of values and intervals, as written by Domain.getStringListOfValues(). For example "0 2..3" gives 3.
	 */
	public int getNbValuesOf(String values) {
		// Single values count 1 each and an interval a..b counts b-a+1. For example, "0 2..3"
		// gives 1 + 2 = 3, "-2..1" gives 4, and an empty string gives 0.
		int nb = 0;
		StringTokenizer st = new StringTokenizer(values);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			int position = token.indexOf("..");
			if (position == -1)
				nb++;
			else
				nb += Integer.parseInt(token.substring(position + 2)) - Integer.parseInt(token.substring(0, position)) + 1;
		}
		return nb;
	}

	// ************************************************************************
	// ***** static access
	// ************************************************************************

	/**
	 * Builds and returns an XML document (XCSP 2.1) describing all variables and constraints of the given problem.
	 * 
	 * @param predicateForm
	 *            true if constraints that can be defined by a predicate must be written in intension
	 * @param canonicalForm
	 *            true if the document must be written in canonical form
	 */
	public static Document buildDocumentOf(Problem problem, boolean predicateForm, boolean canonicalForm) {
		// This always uses the 2.1 builder, with a new State built over the whole problem.
		return new ProblemDocumentBuilder2_1(new State(problem), predicateForm, canonicalForm).buildDocument();
	}
}
