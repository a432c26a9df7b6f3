package norvetix.constraints;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.solvers.variableManagers.VariableManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is the root of all constraints. A constraint involves a scope (an array of variables, where a variable may appear
 * several times) and its relation is given by checkRealValues. Constraints and propagation work on tuples of indexes; the field
 * values holds the real values of the tuple being checked.
 */
public abstract class Constraint implements Comparable<Constraint> {

	// ************************************************************************
	// ***** Static fields
	// ************************************************************************

	/**
	 * A sentinel constraint (without problem and with an empty scope), used as a special mark (for instance for permanent removals).
	 */
	public static final Constraint TAG = new Constraint(null, new Variable[0]) {
		// Always allows. Its problem is null, so it must not go through checkIndexes, which
		// increments the problem's check counter.
		@Override
		public boolean checkRealValues(int[] values) {
			return true;
		}
	};

	// ************************************************************************
	// ***** Fields
	// ************************************************************************

	/**
	 * The problem to which the constraint belongs.
	 */
	protected Problem problem;

	/**
	 * The variables involved in the constraint (one per position).
	 */
	protected Variable[] involvedVariables;

	/**
	 * The real values of the tuple being checked (filled by checkIndexes before calling checkRealValues).
	 */
	protected int[] values;

	/**
	 * The distinct variables involved in the constraint, in order of first appearance.
	 */
	private Variable[] distinctVariables;

	/**
	 * The identifier of the constraint (its position in the array of constraints of the problem), set by Problem.addConstraint.
	 */
	private int id = -1;

	private String name;

	/**
	 * A key identifying the relation of the constraint (used to share structures).
	 */
	private String key;

	/**
	 * The weighted degree of the constraint (1 initially, incremented on each conflict).
	 */
	private double weightedDegree = 1;

	/**
	 * The weight (cost) of the constraint, 1 by default.
	 */
	private int weight = 1;

	/**
	 * Indicates whether the support seeking may be attentive to candidate values (it is switched off for control checks).
	 */
	private boolean candidateAttentive;

	protected TupleManager tupleManager;

	protected DomainManager domainManager;

	/**
	 * The conflicts structure of the constraint, null if the constraint has none.
	 */
	protected ConflictsStructure conflictsStructure;

	/**
	 * The manager of past and future variables of the scope, built when first asked for.
	 */
	private VariableManager variableManager;

	/**
	 * The tuples (of indexes) removed from the relation of the constraint (null as long as no tuple has been removed).
	 */
	private Set<List<Integer>> removedTuples;

	/**
	 * The tuple of the unique indexes of the domains, built by checkCurrent.
	 */
	private int[] currentIndexes;

	// ************************************************************************
	// ***** Constructor
	// ************************************************************************

	/**
	 * Builds a constraint involving the specified variables. The constraint is recorded by each distinct variable of its scope; it
	 * must then be added to the problem by Problem.addConstraint (which sets its id).
	 */
	public Constraint(Problem problem, Variable[] involvedVariables) {
		this.problem = problem;
		this.involvedVariables = involvedVariables;
		// Allocated once and refilled on each check, so checkRealValues must not keep a reference
		// to it.
		this.values = new int[involvedVariables.length];
		this.currentIndexes = new int[involvedVariables.length];
		List<Variable> list = new ArrayList<Variable>();
		for (Variable variable : involvedVariables)
			if (!list.contains(variable)) {
				list.add(variable);
				variable.addInvolvingConstraint(this);
			}
		distinctVariables = list.toArray(new Variable[list.size()]);
		tupleManager = new TupleManager(involvedVariables);
		domainManager = new DomainManager(involvedVariables, distinctVariables);
	}

	// ************************************************************************
	// ***** Basic accessors
	// ************************************************************************

	public Problem getProblem() {
		return problem;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name of the constraint, "C" followed by its id if no name has been given
	 */
	public String getName() {
		// The id is -1 until setId is called, so a constraint without a name shows as "C-1" before
		// it is added to the problem.
		return name == null ? "C" + id : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getArity() {
		return involvedVariables.length;
	}

	public Variable[] getInvolvedVariables() {
		return involvedVariables;
	}

	public Variable getInvolvedVariable(int position) {
		return involvedVariables[position];
	}

	/**
	 * @return the number of positions of the scope (the arity)
	 */
	public int getNbInvolvedVariables() {
		return involvedVariables.length;
	}

	public TupleManager getTupleManager() {
		return tupleManager;
	}

	public DomainManager getDomainManager() {
		return domainManager;
	}

	public ConflictsStructure getConflictsStructure() {
		return conflictsStructure;
	}

	public boolean isCandidateAttentive() {
		return candidateAttentive;
	}

	public void setCandidateAttentive(boolean candidateAttentive) {
		this.candidateAttentive = candidateAttentive;
	}

	// ************************************************************************
	// ***** Scope
	// ************************************************************************

	/**
	 * @return the first position of the specified variable in the scope, -1 if it is not involved
	 */
	public int getPositionOf(Variable variable) {
		// Only the first position is returned; later positions of the same variable are ignored.
		for (int i = 0; i < involvedVariables.length; i++)
			if (involvedVariables[i] == variable)
				return i;
		return -1;
	}

	/**
	 * @return true if the specified variable is involved in the constraint
	 */
	public boolean isBinding(Variable variable) {
		return getPositionOf(variable) != -1;
	}

	/**
	 * @return the first involved variable different from the specified one, null if there is none
	 */
	public Variable getFirstVariableDifferentFrom(Variable variable) {
		// Null for an empty scope, or when every position holds the given variable, as in scope
		// (x, x).
		for (Variable involvedVariable : involvedVariables)
			if (involvedVariable != variable)
				return involvedVariable;
		return null;
	}

	/**
	 * @return true if the constraint involves exactly the variables of the specified array (in any order)
	 */
	public boolean hasSetOfVariablesEqualTo(Variable[] variables) {
		// Every given variable must be in the scope, and together they must cover all distinct
		// variables; duplicates in the argument are allowed. With scope (x, y, x), [y, x] and [x,
		// y, y] match, [x] does not.
		Set<Variable> set = new HashSet<Variable>();
		for (Variable variable : variables) {
			if (getPositionOf(variable) == -1)
				return false;
			set.add(variable);
		}
		return set.size() == distinctVariables.length;
	}

	/**
	 * @return true if the constraint involves a future variable different from the specified one
	 */
	public boolean hasAnotherFutureVariableThan(Variable variable) {
		// Distinct variables are used, so a repeated variable is looked at only once.
		for (Variable involvedVariable : distinctVariables)
			if (involvedVariable != variable && involvedVariable.isFuture())
				return true;
		return false;
	}

	/**
	 * @return the number of distinct future variables involved in the constraint
	 */
	public int getNbFutureVariables() {
		int cpt = 0;
		for (Variable variable : distinctVariables)
			if (variable.isFuture())
				cpt++;
		return cpt;
	}

	/**
	 * @return the manager of past and future variables of the scope (built at first call, and then kept up to date by the variables)
	 */
	public VariableManager getVariableManager() {
		// Built lazily: until this first call, updateVariableManagerWith drops assignment events.
		if (variableManager == null)
			variableManager = new VariableManager(distinctVariables);
		return variableManager;
	}

	/**
	 * Called when the specified variable (involved in the constraint) has just been assigned or unassigned.
	 */
	public void updateVariableManagerWith(Variable variable, boolean assigned) {
		// Nothing to keep up to date as long as the manager has not been asked for.
		if (variableManager == null)
			return;
		if (assigned)
			variableManager.assign(variable);
		else
			variableManager.unassign(variable);
	}

	// ************************************************************************
	// ***** Weights
	// ************************************************************************

	public double getWeightedDegree() {
		return weightedDegree;
	}

	/**
	 * Increments the weighted degree of the constraint. The weighted degree of a variable being the sum of the weighted degrees of
	 * its constraints involving at least two future variables, the one of each (distinct) variable is also incremented if the
	 * constraint involves at least two future variables.
	 */
	public void incrementWeightedDegree() {
		weightedDegree++;
		// The constraint's own degree always grows, but the variables' degrees grow only while it
		// involves two future variables, keeping them equal to the sum described above.
		if (getNbFutureVariables() >= 2)
			for (Variable variable : distinctVariables)
				variable.incrementWeightedDegree();
	}

	/**
	 * Adds (sign = 1) or subtracts (sign = -1) the weighted degree of the constraint to the weighted degree of each of its (distinct)
	 * variables; called when the constraint starts or stops involving at least two future variables.
	 */
	public void shiftWeightedDegreesOfVariables(int sign) {
		for (Variable variable : distinctVariables)
			variable.setWeightedDegree(variable.getWeightedDegree() + sign * (long) weightedDegree);
	}

	public void resetWeightedDegree() {
		// Only this constraint's degree is reset; whatever was already added to the variables'
		// degrees is left as is.
		weightedDegree = 1;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	// ************************************************************************
	// ***** Checks
	// ************************************************************************

	/**
	 * Checks the specified tuple of real values.
	 * 
	 * @return true if the tuple is allowed by the constraint
	 */
	public abstract boolean checkRealValues(int[] values);

	/**
	 * Checks the specified tuple of indexes: the field values is filled with the corresponding real values, which are checked by
	 * checkRealValues. A tuple that has been removed (see removeTuple) is not allowed.
	 */
	public boolean checkIndexes(int[] indexes) {
		// Counted on every call, including rejections by removed tuples and calls made while
		// counting conflicts or listing tuples.
		problem.incrementNbConstraintChecks();
		// Removed tuples are rejected before any conversion, so checkRealValues never sees them. A
		// list is built for the lookup only once some tuple has been removed.
		if (removedTuples != null && removedTuples.contains(toList(indexes)))
			return false;
		for (int i = 0; i < values.length; i++)
			values[i] = involvedVariables[i].getDomain().toValue(indexes[i]);
		return checkRealValues(values);
	}

	/**
	 * Checks the tuple formed by the unique index of the domain of each involved variable (all variables must be assigned, or have a
	 * unique index set, as in local search).
	 */
	public boolean checkCurrent() {
		for (int i = 0; i < currentIndexes.length; i++)
			currentIndexes[i] = involvedVariables[i].getDomain().getUniqueIndex();
		return checkIndexes(currentIndexes);
	}

	/**
	 * Checks the current tuple of the tuple manager.
	 */
	public boolean checkCurrentTupleOfAssistant() {
		return checkIndexes(tupleManager.getCurrentTuple());
	}

	/**
	 * @return true if every index of the specified tuple, except the one at the specified position, is present in the current domain
	 *         of the corresponding variable (and positions holding the same variable hold the same index)
	 */
	public boolean checkValidityOf(int[] tuple, int position) {
		// The excluded position is not tested, since the index being supported may already be
		// absent. isCoherent still checks repeated variables, including at that position.
		for (int i = 0; i < tuple.length; i++)
			if (i != position && !involvedVariables[i].getDomain().hasIndex(tuple[i]))
				return false;
		return tupleManager.isCoherent(tuple);
	}

	/**
	 * Removes the specified tuple of indexes from the relation of the constraint.
	 * 
	 * @return true if the tuple has been removed, false if it was already not allowed
	 */
	public boolean removeTuple(int[] tuple) {
		// A tuple that is already rejected (including one already removed) is not added again, so
		// the set holds each removal once. This check is also counted.
		if (!checkIndexes(tuple))
			return false;
		if (removedTuples == null)
			removedTuples = new HashSet<List<Integer>>();
		removedTuples.add(toList(tuple));
		return true;
	}

	private static List<Integer> toList(int[] tuple) {
		// Arrays compare by identity, so tuples are stored as lists, which compare by content: [1,
		// 2] finds an earlier [1, 2].
		List<Integer> list = new ArrayList<Integer>(tuple.length);
		for (int index : tuple)
			list.add(index);
		return list;
	}

	// ************************************************************************
	// ***** Seeking supports and conflicts (over the current domains)
	// ************************************************************************

	/**
	 * Seeks, from the first valid tuple where the variable at position1 has index1 (and the variable at position2 has index2, if
	 * position2 is not -1), a tuple accepted by checkIndexes. If first is false, the search starts after the given tuple.
	 */
	private boolean seek(int position1, int index1, int position2, int index2, int[] tuple, boolean first, boolean support) {
		// Fails when both fixed positions hold the same variable with different indexes: no tuple
		// can satisfy both.
		if (!tupleManager.initIteration(tuple, position1, index1, position2, index2))
			return false;
		// When resuming, the given tuple must come from an earlier iteration with the same fixed
		// positions. initIteration only rewrites the fixed positions, and setNextTuple advances
		// from the rest.
		boolean valid = first ? tupleManager.setFirstTuple() : tupleManager.setNextTuple();
		while (valid) {
			// support selects what stops the search: an accepted tuple (true) or a rejected one
			// (false).
			if (checkIndexes(tuple) == support)
				return true;
			valid = tupleManager.setNextTuple();
		}
		return false;
	}

	/**
	 * Seeks the first (in lexicographic order) valid tuple with the specified index at the specified position that is allowed by the
	 * constraint. Valid means that each index is present in the current domain (the index at the specified position need not be).
	 * 
	 * @return true if such a tuple exists (it is then recorded in the specified tuple)
	 */
	public boolean seekSupport(int position, int index, int[] tuple) {
		return seek(position, index, -1, -1, tuple, true, true);
	}

	/**
	 * Seeks the first valid tuple, strictly after the specified one, with the specified index at the specified position that is
	 * allowed by the constraint.
	 */
	public boolean seekAnotherSupport(int position, int index, int[] tuple) {
		return seek(position, index, -1, -1, tuple, false, true);
	}

	/**
	 * Seeks a support with the specified index at the specified position, using the local tuple.
	 */
	public boolean seekSupport(int position, int index) {
		// On this shortcut the local tuple is not set to a support, so callers must not read it
		// after a true result.
		if (conflictsStructure != null && conflictsStructure.isSurelySupported(this, position, index))
			return true;
		// The local tuple is shared and is overwritten here.
		return seekSupport(position, index, tupleManager.getLocalTuple());
	}

	/**
	 * Seeks a support with index1 at position1 and index2 at position2.
	 */
	public boolean seekSupport(int position1, int index1, int position2, int index2, int[] tuple) {
		return seek(position1, index1, position2, index2, tuple, true, true);
	}

	/**
	 * Seeks a support (any valid tuple allowed by the constraint), using the local tuple.
	 */
	public boolean seekSupport() {
		return seek(-1, -1, -1, -1, tupleManager.getLocalTuple(), true, true);
	}

	/**
	 * Seeks a conflict, i.e. a valid tuple with the specified index at the specified position that is not allowed by the
	 * constraint, using the local tuple.
	 */
	public boolean seekConflict(int position, int index) {
		return seek(position, index, -1, -1, tupleManager.getLocalTuple(), true, false);
	}

	/**
	 * Sets the specified tuple to the first support of the constraint (over the current domains).
	 */
	public boolean getFirstSupport(int[] tuple) {
		return seek(-1, -1, -1, -1, tuple, true, true);
	}

	/**
	 * Sets the specified tuple to the next support of the constraint (over the current domains).
	 */
	public boolean getNextSupport(int[] tuple) {
		return seek(-1, -1, -1, -1, tuple, false, true);
	}

	// ************************************************************************
	// ***** Structures
	// ************************************************************************

	/**
	 * @return the key under which the structures of the constraint may be shared, null if they must not be shared (the default)
	 */
	protected String getKeyOfStructure() {
		// Null keeps every structure of the constraint private; subclasses return a key to allow
		// sharing.
		return null;
	}

	/**
	 * Builds the conflicts structure of the constraint if its number of valid tuples is within Problem.SIZE_LIMIT (else it is counted
	 * as unbuilt); the structure already built (in the specified map) for the same key of structure is shared.
	 */
	public void buildConflictsStructure(Map<String, ConflictsStructure> structures) {
		long size = domainManager.getCurrentDomainSize();
		String key = getKeyOfStructure();
		// -1 means the product overflowed. An unknown size or one above the limit leaves the
		// structure unbuilt, and seekSupport then always iterates.
		if (size == -1 || size > Problem.SIZE_LIMIT)
			problem.incrementNbUnbuiltConflictsStructures();
		else if (key != null && structures.containsKey(key)) {
			// Sharing relies on equal keys meaning the same relation over the same kind of
			// domains. The counts were made by the first constraint that built the structure.
			conflictsStructure = structures.get(key);
			conflictsStructure.getAssociatedConstraints().add(this);
			problem.incrementNbSharedConflictStructures();
		} else {
			conflictsStructure = new ConflictsStructure(this);
			problem.incrementNbConflictsStructures();
			// Only keyed structures are offered to later constraints.
			if (key != null)
				structures.put(key, conflictsStructure);
		}
	}

	/**
	 * Makes the structures of the constraint its own ones (no more shared with other constraints). Here, only the conflicts
	 * structure is concerned.
	 */
	public void cloneStructures(boolean onlyConflictsStructure) {
		if (conflictsStructure != null)
			conflictsStructure = conflictsStructure.cloneFor(this);
	}

	/**
	 * Updates the conflicts structure (if any) when a variable of the scope has lost values since the specified frontiers (for
	 * each variable id, the last absent index before the last propagation).
	 */
	public void updateConflictsStructures(int[] frontiers) {
		if (conflictsStructure == null)
			return;
		for (Variable variable : distinctVariables)
			if (variable.getDomain().getElements().getLastAbsent() != frontiers[variable.getId()]) {
				// Cloning comes first because update requires an unshared structure. One recount
				// covers all variables, hence the return.
				conflictsStructure = conflictsStructure.cloneFor(this);
				conflictsStructure.update(this);
				return;
			}
	}

	// ************************************************************************
	// ***** Predicates and relations (for saving instances)
	// ************************************************************************

	/**
	 * @return the names of the constants of the constraint (none by default); mode 3 asks for symbolic names
	 */
	public String[] getNamesOfConstants(int mode) {
		return new String[0];
	}

	/**
	 * @return the static method getPredicateExpression(String[], String[]) of the class of the constraint, null if there is none
	 */
	private Method getPredicateExpressionMethod() {
		try {
			// getMethod finds public methods, inherited ones included. Only a static one is kept,
			// since it is invoked without a receiver.
			Method method = getClass().getMethod("getPredicateExpression", String[].class, String[].class);
			return Modifier.isStatic(method.getModifiers()) ? method : null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * @return true if the class of the constraint gives a predicate expression (static method getPredicateExpression)
	 */
	public boolean canBeDefinedByAPredicate() {
		return getPredicateExpressionMethod() != null;
	}

	/**
	 * @return the predicate expression of the constraint, built from the names of the involved variables and the names of the
	 *         constants (given by getNamesOfConstants(mode))
	 */
	public String getPredicateExpression(int mode) {
		Method method = getPredicateExpressionMethod();
		if (method == null)
			return null;
		String[] variableNames = Problem.buildArrayWithVariableNamesOf(involvedVariables);
		try {
			// The explicit Object array passes the two String arrays as two arguments rather than
			// spreading them as varargs.
			return (String) method.invoke(null, new Object[] { variableNames, getNamesOfConstants(mode) });
		} catch (Exception e) {
			// Checked reflection failures are rethrown unchecked with the constraint's name.
			throw new IllegalStateException("predicate expression of " + this + " not available", e);
		}
	}

	/**
	 * @return the names of the involved variables separated by spaces (default names if canonical)
	 */
	public String getStringListOfVariables(boolean canonical) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < involvedVariables.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(canonical ? involvedVariables[i].getDefaultName() : involvedVariables[i].getName());
		}
		return sb.toString();
	}

	/**
	 * Sets the specified tuple to the first tuple of indexes (in lexicographic order) over the initial domains.
	 * 
	 * @return false if an initial domain is empty
	 */
	protected boolean setFirstTupleOfInitialDomains(int[] tuple) {
		// All zeros is the first tuple. An empty domain anywhere means no tuple at all.
		java.util.Arrays.fill(tuple, 0);
		for (Variable variable : involvedVariables)
			if (variable.getDomain().getMaximumSize() == 0)
				return false;
		return true;
	}

	/**
	 * Sets the specified tuple to the next tuple of indexes (in lexicographic order) over the initial domains.
	 * 
	 * @return false if the specified tuple is the last one
	 */
	protected boolean setNextTupleOfInitialDomains(int[] tuple) {
		int i = tuple.length - 1;
		// Odometer step from the last position. With maximum sizes (2, 3), (0, 2) becomes (1, 0),
		// and (1, 2) has no successor.
		while (i >= 0 && tuple[i] == involvedVariables[i].getDomain().getMaximumSize() - 1)
			tuple[i--] = 0;
		if (i < 0)
			return false;
		tuple[i]++;
		return true;
	}

	/**
	 * @return the tuples of real values over the initial domains that are allowed (supports) or, if they are fewer, not allowed
	 *         (conflicts), as "v1 v2|v3 v4 #supports2" or "... #conflictsN"
	 */
	public String getStringListOfTuples() {
		StringBuffer supports = new StringBuffer(), conflicts = new StringBuffer();
		int nbSupports = 0, nbConflicts = 0;
		int[] tuple = new int[involvedVariables.length];
		for (boolean found = setFirstTupleOfInitialDomains(tuple); found; found = setNextTupleOfInitialDomains(tuple))
			if (tupleManager.isCoherent(tuple)) {
				// Going through checkIndexes makes removed tuples count as conflicts, and each
				// check is counted.
				boolean allowed = checkIndexes(tuple);
				StringBuffer sb = allowed ? supports : conflicts;
				if (sb.length() > 0)
					sb.append('|');
				for (int i = 0; i < tuple.length; i++)
					sb.append(i == 0 ? "" : " ").append(involvedVariables[i].getDomain().toValue(tuple[i]));
				if (allowed)
					nbSupports++;
				else
					nbConflicts++;
			}
		// The shorter list is written, and supports win a tie. With 3 supports and 1 conflict, the
		// result is "a b #conflicts1".
		if (nbConflicts < nbSupports)
			return conflicts + " #conflicts" + nbConflicts;
		return supports + " #supports" + nbSupports;
	}

	// ************************************************************************
	// ***** Comparison and display
	// ************************************************************************

	/**
	 * Constraints are ordered by their scopes (compared lexicographically on the ids of the variables), then by names.
	 */
	public int compareTo(Constraint constraint) {
		// Scopes are compared on ids over their common prefix, then a shorter scope comes first,
		// so (1, 2) precedes (1, 2, 0).
		int length = Math.min(involvedVariables.length, constraint.involvedVariables.length);
		for (int i = 0; i < length; i++) {
			int cmp = Integer.compare(involvedVariables[i].getId(), constraint.involvedVariables[i].getId());
			if (cmp != 0)
				return cmp;
		}
		if (involvedVariables.length != constraint.involvedVariables.length)
			return Integer.compare(involvedVariables.length, constraint.involvedVariables.length);
		// Names compare as strings, so default names order "C10" before "C9".
		return getName().compareTo(constraint.getName());
	}

	@Override
	public String toString() {
		return getName();
	}

	public void display() {
		System.out.println("Constraint " + getName() + " (" + getClass().getSimpleName() + ") of arity " + getArity() + " with scope "
				+ getStringListOfVariables(false) + " (wdeg=" + weightedDegree + ", weight=" + weight + ")");
	}

	public void displayExhaustively() {
		display();
		for (Variable variable : distinctVariables)
			System.out.println("  " + variable + " : " + variable.getDomain().getStringListOfValues());
		if (removedTuples != null)
			System.out.println("  " + removedTuples.size() + " removed tuples");
	}
}
