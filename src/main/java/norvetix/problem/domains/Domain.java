package norvetix.problem.domains;

import norvetix.constants.NorvetixConstants;
import norvetix.constraints.Constraint;
import norvetix.constraints.extension.ExtensionConstraintSTRb;
import norvetix.problem.Explanations;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.elements.Elements;

/**
 * This is the root class for representing domains of variables.
 */

public abstract class Domain {

	// ***********************************************************************
	// ---- Static fields ----
	// ***********************************************************************

	/**
	 * The total number of values removed for all the domains of the problem. It
	 * is used for inner information and statistics only.
	 */
	private static int nbValuesRemoved;

	/**
	 * It sets the number of values removed for the problem
	 */
	public static void setNbValuesRemoved(int nb) {
		// Shared by all domains of all problems in the JVM; not synchronized.
		nbValuesRemoved = nb;
	}

	/**
	 * It re-initializes to 0 the number of values removed for the problem
	 */
	public static void resetNbValuesRemoved() {
		nbValuesRemoved = 0;
	}

	/**
	 * It returns the number of values removed for the problem since the last
	 * reset
	 * 
	 * @return the number of values removed for the problem
	 */
	public static int getNbValuesRemoved() {
		return nbValuesRemoved;
	}

	// **********************************************************************
	// ---- Fields ----
	// **********************************************************************

	/**
	 * The (current) solver in which the domain is involved. The solver may be
	 * unassigned (i.e. equal to null).
	 */
	protected SystematicSolver solver;

	/**
	 * It sets the solver associated with the domain. Note that, for the moment,
	 * domains are linked to only one solver (systematic one).
	 */
	public void setSolver(Solver solver) {
		if (solver instanceof SystematicSolver)
			this.solver = (SystematicSolver) solver;
	}

	/**
	 * The variable to which the domain is associated.
	 */
	protected Variable variable;

	/**
	 * It returns the variable to which the domain is associated.
	 */
	public Variable getVariable() {
		return variable;
	}

	/** The identifier of the domain (identical to the identifier of the variable). */
	public int getId() {
		return variable.getId();
	}

	/**
	 * The name of the class implementing the domain.
	 */
	protected String domainTypeName;

	/**
	 * It returns the name of the class of the current domain.
	 */
	public String getDomainTypeName() {
		return domainTypeName;
	}

	/**
	 * It updates the name of the class of the current domain.
	 * 
	 * @param domainTypeName
	 *            the name of domain class
	 */
	public void setDomainTypeName(String domainTypeName) {
		this.domainTypeName = domainTypeName;
	}

	/**
	 * Object that handle (store and manage) the elements of the domain.
	 */
	protected Elements elements;

	private double[] weights;

	/**
	 * It returns the object that handles (stores and manages) the elements (or
	 * indexes of elements) of the domain
	 */
	public Elements getElements() {
		return elements;
	}

	/**
	 * The object handling the explanations of value removals for the domain. If
	 * null is assigned, then it means that explanations records are disabled
	 * for this kind of domain (e.g., small domains). This is the default
	 * situation.
	 */
	protected Explanations explanations;

	/**
	 * It returns the object that handles the explanations of value removals
	 * (null means that explanation recording is disabled)
	 */
	public Explanations getExplanations() {
		return explanations;
	}

	/**
	 * This field indicates if the domain is constructed with integer values and
	 * also if every value of the domain is equal to its index.
	 */
	protected boolean indexValueSimilarity;

	/**
	 * It indicates if the domain has every real value equal to its associated
	 * index. This may save many time performance in the conversion between
	 * indexes and values. In many instances, the method toValue(idx) will just
	 * return idx.
	 */
	public boolean getIndexValueSimilarity() {
		return indexValueSimilarity;
	}

	/**
	 * removalExplanations[j] contains the culprit constraint that is
	 * responsible for the removal of the value at index j such that it not the
	 * origin of a decision for the related variable (i.e., the value has not
	 * been removed during a decision).
	 */
	protected Constraint[] removalExplanations;

	/**
	 * -10 means that no unique index has been set; any other value overrides the elements in
	 * getRandomIndex and getUniqueIndex.
	 */
	protected int uniqueIndex = NorvetixConstants.UNDEFINED;
	
	protected Object[] objectValues;

	/**
	 * It returns the object associated with the given value
	 */
	public Object getObjectValue(int valueIndex) {
		return objectValues[valueIndex];
	}

	/**
	 * It assigns array of objects to the domain.
	 */
	public void setObjectValues(Object[] objectValues) {
		this.objectValues = objectValues;
	}

	/**
	 * The maximum possible size for the domain.
	 */
	private int maximumSize;

	/**
	 * It returns the maximum possible size for the domain.
	 */
	public int getMaximumSize() {
		return maximumSize;
	}

	final public int getCurrentSize() {
		return elements.getNbPresentElements();
	}

	/**
	 * It returns the number of values that have been removed from current
	 * domain.
	 */
	public int getNbLostElements() {
		return elements.getNbAbsentElements();
	}

	public boolean isEmpty() {
		if (elements.getNbPresentElements() == 0)
			return true;
		return false;
	}

	/**
	 * weights is never allocated here, so this throws unless a subclass sets it; incrementWeightOf
	 * checks for null instead.
	 */
	public double getWeightOf(int i) {
		return weights[i];
	}

	public void incrementWeightOf(int i) {
		if (weights != null)
			weights[i]++;
	}

	/**
	 * It returns the index of the first value in the domain The iteration over
	 * indexes follows the natural order of value (from the smallest to the
	 * largest value) unless the class redefines this method
	 */
	final public int getFirstValidIndex() {
		return elements.getFirstPresent();
	}

	public final int getFirstValidValue() {
		return toValue(elements.getFirstPresent());
	}

	public int getRandomIndex() {
		if (uniqueIndex != NorvetixConstants.UNDEFINED)
			return uniqueIndex;
		// Draws from the resolution's random generator, so results depend on its seed.
		return elements.getRandomElement(variable.getProblem().getResolution().getRandom());
	}

	/**
	 * It returns the index of the last value in the domain The iteration over
	 * indexes follows the natural order of value (from the smallest to the
	 * largest value) unless the class redefines this method
	 */
	public final int getLastValidIndex() {
		return elements.getLastPresent();
	}

	/**
	 * It returns the last value of the domain The iteration over indexes
	 * follows the natural order of value (from the smallest to the largest
	 * value) unless the class redefines this method
	 */
	public final int getLastValidValue() {
		return toValue(elements.getLastPresent());

	}

	/**
	 * It gives the index of the first value of the domain strictly greater than
	 * the given index if such a value exists; otherwise -1 is returned. The
	 * iteration over indexes follows the natural order of value (from the
	 * smallest to the largest value) unless the class redefines this method
	 */
	public int getNextValidIndexAfter(int index) {
		return elements.getNextPresent(index);
	}

	/**
	 * uniqueIndex designates, if this value is different of -10, the single
	 * value in the domain. This should be set for example in the domain of new
	 * variables.
	 */
	public void setUniqueIndex(int uniqueIndex) {
		this.uniqueIndex = uniqueIndex;
	}

	/**
	 * It returns the ratio between the current size of the domain and its size
	 * before the removals made at the current depth.
	 * 
	 * @return the impact of the current value of the variable
	 */
	public double getImpactAtCurrentDepth() {
		int currentDepth = variable.getProblem().getSolver().getCurrentDepth();
		double nb = elements.getNbAbsentElementsAtDepth(currentDepth);
		// Current size over size at the start of this depth; for example 3 present and 2 removed
		// here gives 3 / 5 = 0.6, and 1.0 when nothing was removed.
		return getCurrentSize() / (nb + getCurrentSize());
	}

	// ***********************************************************************
	// ---- Constructor ----
	// ***********************************************************************

	public Domain(Variable variable, int maximumSize) {
		this.variable = variable;
		this.maximumSize = maximumSize;
		// Per-value removal culprits are kept only when state recording is enabled (technic > 0).
		int stateRecordingTechnic = ConfigurationManager.getInt(0, "search/stateRecording", "technic");
		if (stateRecordingTechnic > 0) {
			removalExplanations = new Constraint[maximumSize];
		}
	}

	/**
	 * It checks if the domain has every real value equal to its associated
	 * index.
	 */
	private boolean determineIndexValueSimilarity() {
		// Only present indexes are checked; run from fix() after initialize(), all indexes are
		// present.
		for (int i = elements.getFirstPresent(); i != -1; i = elements.getNextPresent(i)) {
			int value = toValue(i);
			if (value != i)
				return false;
			assert i == toIndex(value); // we verify if toIndex and toValue are
			// inverse
		}
		return true;
	}

	/**
	 * It initializes the elements of the domain, records the solver (and the
	 * explanations when the backtracking mode requires them) and determines
	 * whether every value is equal to its index.
	 */
	public void fix() {
		elements.initialize();

		// Recording where domain is concerned
		Solver solver = variable.getProblem().getSolver();
		if (solver instanceof SystematicSolver) {
			setSolver(solver);
			// explanations are not recorded for backtracking mode SBT
			if (((SystematicSolver) solver).getBacktrackingMode() != NorvetixConstants.SBT)
				explanations = new Explanations(this);
		}
		indexValueSimilarity = determineIndexValueSimilarity();
	}

	// ***********************************************************************
	// ---- Conversion methods ----
	// ***********************************************************************

	/**
	 * It returns the index associated with the given value if it is in the
	 * domain; -1 is returned otherwise.
	 */
	public abstract int toIndex(int value);

	/**
	 * It returns the real value associated with the given index. If the index
	 * is incorrect the method may lead to an exception; but not always.
	 */
	public abstract int toValue(int index);

	// ***********************************************************************
	// ---- Membership methods ----
	// ***********************************************************************

	/**
	 * If the domain has a single value, then it returns the index of this
	 * value.
	 */
	public int getUniqueIndex() {
		if (uniqueIndex == NorvetixConstants.UNDEFINED) {
			return elements.getUniquePresentElement();
		} else {
			return uniqueIndex;
		}
	}

	/**
	 * If the domain has a single value, then it returns the unique value of the
	 * domain.
	 */
	public int getUniqueValue() {
		return toValue(getUniqueIndex());
	}

	/**
	 * It returns true if the index is within the domain ; it returns false
	 * otherwise
	 */
	final public boolean hasIndex(int index) {
		return elements.isPresent(index);
	}

	/**
	 * It returns true if the value is within the domain ; it returns false
	 * otherwise
	 */
	public boolean hasRealValue(int realValue) {
		// An out-of-domain value gives toIndex -1, so the elements must accept -1 and report it
		// absent.
		return elements.isPresent(toIndex(realValue));
	}

	/**
	 * It returns true if a value has been removed at the current depth. It
	 * returns false otherwise.
	 */
	public boolean isThereAtLeastARemovalAtCurrentDepth() {
		int depth = elements.getLastAbsentLevel();
		// -1 means nothing was ever removed, which must not match a current depth.
		return depth == -1 ? false : depth == variable.getProblem().getSolver().getCurrentDepth();
	}

	// ***********************************************************************
	// ---- Loops ----
	// ***********************************************************************

	/**
	 * It gives the index of the first present element strictly greater than
	 * the given index if such an element exists; otherwise -1 is returned.
	 */
	public final int getFirstValidIndexStrictlyGreaterThan(int index) {
		return elements.getNextPresent(index);
	}

	// ***********************************************************************
	// Basic domain reductions
	// ***********************************************************************

	/**
	 * It removes the element associated with the given index.
	 * 
	 * @param index
	 *            the index of the element to be removed
	 * @param culpritVariables
	 *            the culprit variables (used by the AC algorithms to record
	 *            explanations)
	 * @param nbCulpritVariables
	 *            the number of culptrit variables (used by the AC algorithms to
	 *            record explanations)
	 */
	public void removeElementAt(int index, Variable[] culpritVariables, int nbCulpritVariables) {
		assert !variable.isAssigned() : "The variable " + variable + " is assigned to "
				+ variable.getDomain().getFirstValidIndex();
		// Requires a solver; fix() must have been called with a systematic solver first.
		int depth = solver.getCurrentDepth();
		if (removalExplanations != null)
			removalExplanations[index] = (depth == 0 ? Constraint.TAG : null);
		if (explanations != null) {
			explanations.setExplanationOf(index, culpritVariables, nbCulpritVariables);
		} else {
			// Without explanations, the variable is pushed on the solver trail once per depth,
			// before the first removal at that depth, so backtracking can restore it.
			if (elements.getLastAbsentLevel() != depth)
				solver.push(variable);
			assert elements.getLastAbsentLevel() <= depth;
		}
		// The depth passed here lets restoreElementsRemovedAtLevelGreaterThanOrEqualTo undo the
		// removal.
		elements.remove(index, depth);
		nbValuesRemoved++;
	}

	/**
	 * It removes the element associated with the given index.
	 * 
	 * @param index
	 *            the index of the element to be removed
	 */
	public void removeElementAt(int index) {
		removeElementAt(index, null, 0);
	}

	/**
	 * It removes the element associated with the given index.
	 * 
	 * @param index
	 *            the index of the element to be removed
	 * @param culpritConstraint
	 *            the culprit constraint
	 */
	public void removeElementAt(int index, Constraint culpritConstraint) {
		removeElementAt(index, culpritConstraint.getInvolvedVariables(), culpritConstraint.getNbInvolvedVariables());
		// A removal at depth 0 keeps its permanent tag instead of naming the constraint.
		if (removalExplanations != null && removalExplanations[index] != Constraint.TAG)
			removalExplanations[index] = culpritConstraint;
	}

	/**
	 * It removes all the values of the domain that are greater than or equal to
	 * the given value. The procedure makes no attempt to check that the new
	 * bound would not be greater than the initial lower bound.
	 */
	public void removeAllValuesGE(int realValue) {
		// Walks down from the largest value and stops at the first value below the bound, so
		// values must be ordered increasingly with indexes.
		for (int i = elements.getLastPresent(); i != -1 && toValue(i) >= realValue; i = elements.getPrevPresent(i))
			removeElementAt(i, null, 0);
	}

	/**
	 * It removes all the values of the domain that are strictly greater than
	 * the given value. The procedure makes no attempt to check that the new
	 * bound would not be greater than the initial lower bound.
	 */
	public void removeAllValuesGT(int realValue) {
		for (int i = elements.getLastPresent(); i != -1 && toValue(i) > realValue; i = elements.getPrevPresent(i))
			removeElementAt(i, null, 0);
	}

	/**
	 * It removes all the values of the domain that are lower than or equal to
	 * the given value. The procedure makes no attempt to check that the new
	 * bound would not be lower than the initial upper bound.
	 */
	public void removeAllValuesLE(int realValue) {
		// Walks up from the smallest value and stops at the first value above the bound; same
		// ordering requirement.
		for (int i = elements.getFirstPresent(); i != -1 && toValue(i) <= realValue; i = elements.getNextPresent(i))
			removeElementAt(i, null, 0);
	}

	/**
	 * It removes all the values of the domain that are strictly lower than the
	 * given value. The procedure makes no attempt to check that the new bound
	 * would not be lower than the initial upper bound.
	 */
	public void removeAllValuesLT(int realValue) {
		for (int i = elements.getFirstPresent(); i != -1 && toValue(i) < realValue; i = elements.getNextPresent(i))
			removeElementAt(i, null, 0);
	}

	// ***********************************************************************
	// Reductions that cannot be undone ever
	// ***********************************************************************

	/**
	 * It removes definitively the element associated with the given index.
	 * WARNING: for inner use only.
	 */
	public void removeDefinitivelyElementAt(int index) {
		assert !variable.isAssigned() : "The variable " + variable + " is assigned";
		// With no constraints yet the removal is recorded at depth 0 directly, without a solver,
		// and STRb tables are updated.
		if (variable.getProblem().getConstraints() == null) {
			if (explanations != null)
				explanations.setExplanationOf(index, new Variable[0], 0);
			if (removalExplanations != null)
				removalExplanations[index] = Constraint.TAG;
			elements.remove(index, 0);
			nbValuesRemoved++;
			ExtensionConstraintSTRb.updateWhenRemoval(variable, index, 0);
		} else {
			removeElementAt(index, new Variable[0], 0);
		}
	}

	/**
	 * Reused one-element array naming the variable itself as culprit, avoiding an allocation per
	 * call; not safe for concurrent use.
	 */
	private Variable[] auto = new Variable[1];

	/**
	 * It returns the number of values removed
	 */
	public int reduceToElementAt(int index) {
		assert !variable.isAssigned() && hasIndex(index) : variable + " has lost " + index;
		int size = elements.getNbPresentElements();
		auto[0] = variable;
		// Iterating while removing relies on getNextPresent still working from a just-removed
		// index.
		for (int i = elements.getFirstPresent(); i != -1; i = elements.getNextPresent(i))
			if (i != index)
				removeElementAt(i, auto, 1);
		assert (elements.getNbPresentElements() == 1);
		// Number of values removed; for example 5 present before gives 4.
		return size - 1;
	}

	// ***********************************************************************
	// ---- Overall removals ----
	// ***********************************************************************

	/**
	 * Adds the element to the domain. The variable must be future to add a
	 * value.
	 * 
	 * @param index
	 *            the index of the element to add
	 */
	public void addElementAt(int index) {
		assert variable.isFuture();
		elements.add(index);
	}

	/**
	 * It restores all values removed from the lower given depth-level.
	 * 
	 * @param depth
	 *            a depth-level
	 */
	public void restoreElementsRemovedAtLevelGreaterThanOrEqualTo(int depth) {
		elements.restoreElementsAtLevelGreaterThanOrEqualTo(depth);
	}

	// ***********************************************************************
	// ---- Representation and display ----
	// ***********************************************************************

	/**
	 * It returns the string one gets by concatenating all values in the domain,
	 * separated by a space and using the natural ordering on values. When there
	 * are consecutive values, these ones are denoted using the form
	 * first..last
	 */
	public String getStringListOfValues() {
		if (elements.getNbPresentElements() == 0)
			return "";
		int current = elements.getFirstPresent();
		int previous = toValue(current);
		int succ;
		boolean startedInterval = false;
		StringBuffer sb = new StringBuffer();
		current = elements.getNextPresent(current);
		while (current != -1) {
			succ = toValue(current);
			// A gap in values closes any open run; consecutive values open a run printed as
			// first..last, so values 1 2 3 5 print as 1..3 5.
			if (succ != previous + 1) {
				if (startedInterval) {
					sb.append(previous + "");
					startedInterval = false;
				} else
					sb.append(previous);
				sb.append(" ");
			} else if (!startedInterval) {
				sb.append(previous + "..");
				startedInterval = true;
			}
			previous = succ;
			current = elements.getNextPresent(current);
		}
		if (startedInterval)
			sb.append(previous + "");
		else
			sb.append(previous);
		return sb.toString();
	}

	/**
	 * It returns the domain representation.
	 */
	public String toString() {
		return "dom(" + variable.getName() + ")";
	}

	/**
	 * Displays the domain, but only general information.
	 */
	public void display() {
		System.out.println("  Domain " + this + " (ivs = " + indexValueSimilarity + ")");
		System.out.println("\t initialSize = " + elements.getInitialSize() + " and currentSize = "
				+ elements.getNbPresentElements());
		System.out.println("\t first index = " + elements.getFirstPresent() + " and last index = "
				+ elements.getLastPresent());
		if (elements.getNbPresentElements() != 0)
			System.out
					.println("\t first value = " + toValue(elements.getFirstPresent()) + " and last value = "
							+ toValue(elements.getLastPresent()));
	}

	/**
	 * Displays the domain, but also the list of values and the elements. This
	 * must be used only when this is really required (one can quickly get
	 * overflow!).
	 */
	public void displayExhaustively() {
		display();
		System.out.println("\t values = {" + getStringListOfValues() + "}");
		System.out.println("Elements\n" + elements);
	}

	// ***********************************************************************
	// ---- Controls ----
	// ***********************************************************************

	/**
	 * It controls all domain explanations. For each removal of value, it
	 * controls that the explaitnation is well defined.
	 */
	public boolean controlExplanations() {
		if (explanations != null)
			return explanations.controlAllExplanations();
		return true;
	}

}
