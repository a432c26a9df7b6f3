package norvetix.solvers.systematic;

import norvetix.problem.Variable;

/**
 * This class manages the decisions of the current branch of a systematic solver (binary branching).
 * A decision is encoded by an int: the positive decision (variable = value) of the index a of the
 * variable x is offsets[x] + a + 1, and the negative decision (variable != value) is its opposite. As
 * no decision is 0, any non-positive decision is a refutation.
 */
public class DecisionManager {

	/**
	 * This class records, for each variable, the sizes of the subtrees rooted at its assignments that
	 * have been proved unsatisfiable (the size of a subtree is its number of visited nodes, the root
	 * included).
	 */
	public static class TreeSizeStatistiker {

		private long[] sumSizes;

		private int[] nbTrees;

		public TreeSizeStatistiker(int nbVariables) {
			sumSizes = new long[nbVariables];
			nbTrees = new int[nbVariables];
		}

		/** Records an unsatisfiable subtree of the specified size rooted at an assignment of the specified variable. */
		public void add(Variable variable, long size) {
			sumSizes[variable.getId()] += size;
			nbTrees[variable.getId()]++;
		}

		/** Returns the average size of the unsatisfiable subtrees rooted at assignments of the variable (1 when none has been recorded). */
		public int getAverageUnsatisfiableTreesSize(Variable variable) {
			int id = variable.getId();
			// Integer division is used: sizes summing to 7 over 2 trees give 3. The result is
			// never below 1.
			return nbTrees[id] == 0 ? 1 : (int) Math.max(1, sumSizes[id] / nbTrees[id]);
		}
	}

	private SystematicSolver solver;

	/** offsets[i] is the sum of the maximum domain sizes of the variables whose id is lower than i. */
	private int[] offsets;

	/** For each absolute encoding minus 1, the variable of the decision. */
	private Variable[] variablesOfCodes;

	/** The decisions of the current branch. */
	private int[] decisions;

	/** failed[i] indicates if the decision at position i comes from an assignment directly proved inconsistent. */
	private boolean[] failed;

	/** For each decision, the number of visited nodes when it was taken. */
	private long[] nbVisitedNodesAt;

	/** For each decision, the number of solutions found when it was taken. */
	private int[] nbFoundSolutionsAt;

	private int nbDecisions;

	private TreeSizeStatistiker treeSizeStatistiker;

	public DecisionManager(SystematicSolver solver) {
		this.solver = solver;
		Variable[] variables = solver.getVariables();
		offsets = new int[variables.length];
		int capacity = 0;
		for (int i = 0; i < variables.length; i++) {
			// Maximum sizes 3, 2 and 4 give offsets 0, 3 and 5 and a capacity of 9. Index 1 of
			// variable 1 is then encoded 5, and its refutation -5.
			offsets[i] = capacity;
			capacity += variables[i].getDomain().getMaximumSize();
		}
		variablesOfCodes = new Variable[capacity];
		for (int i = 0; i < variables.length; i++)
			for (int a = 0; a < variables[i].getDomain().getMaximumSize(); a++)
				variablesOfCodes[offsets[i] + a] = variables[i];
		// a branch contains at most one decision per value of each variable; as many positive
		// decisions may be temporarily added when extracting nogoods
		int size = capacity + variables.length + 1;
		decisions = new int[size];
		failed = new boolean[size];
		nbVisitedNodesAt = new long[size];
		nbFoundSolutionsAt = new int[size];
		treeSizeStatistiker = new TreeSizeStatistiker(variables.length);
	}

	// ************************************************************************
	// ***** Encoding
	// ************************************************************************

	public int getPositiveDecisionFor(Variable variable, int index) {
		// Adding 1 keeps every code away from 0. Ids must match positions in
		// solver.getVariables(), since offsets are built by position.
		return offsets[variable.getId()] + index + 1;
	}

	public int getNegativeDecisionFor(Variable variable, int index) {
		return -getPositiveDecisionFor(variable, index);
	}

	public Variable getVariableIn(int decision) {
		// The absolute value maps both signs to the same slot. -5 gives slot 4, which holds
		// variable 1, and getIndexIn gives 5 - 1 - 3 = 1.
		return variablesOfCodes[Math.abs(decision) - 1];
	}

	public int getIndexIn(int decision) {
		return Math.abs(decision) - 1 - offsets[getVariableIn(decision).getId()];
	}

	/** Returns a readable form of the specified decision, such as "x=1" or "x!=1" (with the real value). */
	public Object getDecisionEncodedBy(int decision) {
		Variable variable = getVariableIn(decision);
		return variable + (decision > 0 ? "=" : "!=") + variable.getDomain().toValue(getIndexIn(decision));
	}

	// ************************************************************************
	// ***** Current branch
	// ************************************************************************

	public int[] getDecisions() {
		return decisions;
	}

	public int getNbDecisions() {
		return nbDecisions;
	}

	/** Returns true if the decision at the specified position comes from an assignment directly proved inconsistent. */
	public boolean isFailedAssignment(int position) {
		return failed[position];
	}

	public TreeSizeStatistiker getTreeSizeStatistiker() {
		return treeSizeStatistiker;
	}

	/** Adds the positive decision (variable = index) at the end of the branch. */
	public void addPositiveDecision(Variable variable, int index) {
		// The counts are taken before the decision is added, so refuteLastDecision can measure the
		// subtree. For example, 120 visited nodes here and 150 at refutation give a size of 30.
		nbVisitedNodesAt[nbDecisions] = solver.getNbVisitedNodes();
		nbFoundSolutionsAt[nbDecisions] = solver.getStatistics().getNbFoundSolutions();
		// The flag is cleared because this slot may hold a stale flag from an earlier decision at
		// the same position.
		failed[nbDecisions] = false;
		decisions[nbDecisions++] = getPositiveDecisionFor(variable, index);
	}

	/** Indicates that the last decision, a positive one, has been directly proved inconsistent. */
	public void setLastDecisionFailed() {
		// This requires at least one decision in the branch.
		failed[nbDecisions - 1] = true;
	}

	/**
	 * Replaces the last decision, a positive one whose subtree has been explored, by the opposite
	 * (negative) decision. A subtree without solution is recorded by the tree size statistiker.
	 */
	public void refuteLastDecision() {
		int position = nbDecisions - 1;
		// This assertion is only checked when assertions are enabled.
		assert decisions[position] > 0;
		// If no solution was found since the decision, its subtree is unsatisfiable.
		if (solver.getStatistics().getNbFoundSolutions() == nbFoundSolutionsAt[position])
			treeSizeStatistiker.add(getVariableIn(decisions[position]), solver.getNbVisitedNodes() - nbVisitedNodesAt[position]);
		// The negative decision keeps the position and the snapshots of the positive one.
		decisions[position] = -decisions[position];
	}

	/** Removes the last decision of the branch. */
	public void removeLastDecision() {
		// Entries above the count are not cleared; they are overwritten by the next additions.
		nbDecisions--;
	}

	/** Keeps only the specified number of decisions. */
	public void setNbDecisions(int nbDecisions) {
		// This truncates the branch. Entries above the new count are ignored, not cleared.
		this.nbDecisions = nbDecisions;
	}
}
