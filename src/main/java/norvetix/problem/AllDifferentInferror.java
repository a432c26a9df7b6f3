package norvetix.problem;

import norvetix.constraints.Constraint;
import norvetix.constraints.binary.DifferentFrom;
import norvetix.constraints.global.AllDifferent;
import norvetix.tools.elements.Elements;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Infers allDifferent constraints from the binary difference constraints of a problem. A binary constraint is a difference constraint when it is a DifferentFrom
 * constraint, or when it allows exactly the pairs of distinct values of the current domains of its two variables (for instance an intension constraint ne(X,Y) or a
 * table of conflicts (v,v)). The difference constraints form a graph over variables; each clique of at least three variables of this graph gives an allDifferent
 * constraint, added to the problem (the binary constraints are kept).
 * 
 * The setting problem/alldiff@mode selects the cliques: 1 covers the graph, each difference constraint being used by at most one clique (grown greedily from the first
 * uncovered difference constraint); any other non-zero value grows a maximal clique from every difference constraint and keeps the distinct ones.
 */
public class AllDifferentInferror {

	/**
	 * The maximal number of pairs of values enumerated to decide whether a binary constraint is a difference constraint.
	 */
	private static final long PAIRS_LIMIT = Problem.SIZE_LIMIT;

	private Problem problem;

	/**
	 * neighbours[id] gives the ids of the variables linked to the variable of the given id by a difference constraint.
	 */
	private BitSet[] neighbours;

	/**
	 * The difference constraints, as pairs of variable ids.
	 */
	private List<int[]> edges = new ArrayList<int[]>();

	private int nbBuiltCliques;

	/**
	 * @return the number of cliques found (i.e. of allDifferent constraints added to the problem)
	 */
	public int getNbBuiltCliques() {
		return nbBuiltCliques;
	}

	/**
	 * Infers and adds to the given problem the allDifferent constraints as the setting problem/alldiff@mode says. The variables of the problem must be stored in its
	 * array; the constraints are taken from its collection.
	 */
	public AllDifferentInferror(Problem problem) {
		this.problem = problem;
		int mode = ConfigurationManager.getInt(problem.getLevelInResolution(), "problem/alldiff", "mode");
		buildGraph();
		// Any mode other than 1, including 0, selects maximal cliques.
		List<BitSet> cliques = mode == 1 ? buildCoveringCliques() : buildMaximalCliques();
		for (BitSet clique : cliques) {
			Variable[] scope = new Variable[clique.cardinality()];
			int i = 0;
			// Scope variables are placed in increasing id order.
			for (int id = clique.nextSetBit(0); id >= 0; id = clique.nextSetBit(id + 1))
				scope[i++] = problem.getVariable(id);
			problem.addConstraint(new AllDifferent(problem, scope));
		}
		nbBuiltCliques = cliques.size();
		// Only the allDifferent constraints added here are counted.
		problem.incrementNbAddedConstraints(nbBuiltCliques);
	}

	// ************************************************************************
	// ***** Difference constraints
	// ************************************************************************

	/**
	 * Returns true if the constraint is a binary constraint that allows exactly the pairs of distinct (current) values of its two variables.
	 */
	static boolean isDifferenceConstraint(Constraint constraint) {
		if (constraint.getArity() != 2)
			return false;
		Variable x = constraint.getInvolvedVariable(0), y = constraint.getInvolvedVariable(1);
		// Excluding a constraint on the same variable twice keeps the graph free of self-loops.
		// Without this, best would stay in its own candidates and the growing loops would never
		// end.
		if (x == y)
			return false;
		// DifferentFrom is accepted without enumerating the pairs of values.
		if (constraint instanceof DifferentFrom)
			return true;
		// The product is computed in long: for example, 100000 × 100000 = 10^10 overflows int.
		// Above the limit, the constraint is not treated as a difference constraint, even if it is
		// one.
		if ((long) x.getDomain().getCurrentSize() * y.getDomain().getCurrentSize() > PAIRS_LIMIT)
			return false;
		Elements elementsX = x.getDomain().getElements(), elementsY = y.getDomain().getElements();
		int[] values = new int[2];
		for (int i = elementsX.getFirstPresent(); i != -1; i = elementsX.getNextPresent(i))
			for (int j = elementsY.getFirstPresent(); j != -1; j = elementsY.getNextPresent(j)) {
				values[0] = x.getDomain().toValue(i);
				values[1] = y.getDomain().toValue(j);
				boolean different = values[0] != values[1];
				// Every pair must be allowed exactly when its real values differ. One mismatch
				// either way rejects the constraint.
				if (constraint.checkRealValues(values) != different)
					return false;
			}
		return true;
	}

	private void buildGraph() {
		Variable[] variables = problem.getVariables();
		neighbours = new BitSet[variables.length];
		for (int i = 0; i < neighbours.length; i++)
			neighbours[i] = new BitSet(variables.length);
		for (Constraint constraint : problem.getCollectedConstraints()) {
			if (!isDifferenceConstraint(constraint))
				continue;
			int x = constraint.getInvolvedVariable(0).getId(), y = constraint.getInvolvedVariable(1).getId();
			// Duplicate constraints on the same pair, in either order, yield a single edge,
			// because both directions are set together.
			if (neighbours[x].get(y))
				continue;
			neighbours[x].set(y);
			neighbours[y].set(x);
			edges.add(new int[] { x, y });
		}
	}

	// ************************************************************************
	// ***** Cliques
	// ************************************************************************

	/**
	 * Grows a maximal clique from the given edge: while some variable is linked to all variables of the clique, the one having most neighbours among such variables is
	 * added (the smallest id on ties).
	 */
	private BitSet growCliqueFrom(int[] edge) {
		BitSet clique = new BitSet(neighbours.length);
		clique.set(edge[0]);
		clique.set(edge[1]);
		// Invariant: every candidate is adjacent to every member of the clique. Intersecting with
		// the neighbours of best keeps it true and removes best itself.
		BitSet candidates = (BitSet) neighbours[edge[0]].clone();
		candidates.and(neighbours[edge[1]]);
		while (!candidates.isEmpty()) {
			// The candidates are not empty, and every score is at least 0, so best is always
			// assigned.
			int best = -1, bestScore = -1;
			for (int v = candidates.nextSetBit(0); v >= 0; v = candidates.nextSetBit(v + 1)) {
				BitSet tmp = (BitSet) neighbours[v].clone();
				tmp.and(candidates);
				// A strict comparison over increasing ids keeps the smallest id on ties.
				if (tmp.cardinality() > bestScore) {
					best = v;
					bestScore = tmp.cardinality();
				}
			}
			clique.set(best);
			candidates.and(neighbours[best]);
		}
		return clique;
	}

	/**
	 * Returns cliques (of at least three variables) such that each difference constraint belongs to at most one of them.
	 */
	private List<BitSet> buildCoveringCliques() {
		List<BitSet> cliques = new ArrayList<BitSet>();
		BitSet[] covered = new BitSet[neighbours.length];
		for (int i = 0; i < covered.length; i++)
			covered[i] = new BitSet(neighbours.length);
		for (int[] edge : edges) {
			// An edge already covered by an earlier clique starts no new clique.
			if (covered[edge[0]].get(edge[1]))
				continue;
			// the clique is grown in the graph of the uncovered difference constraints
			BitSet clique = new BitSet(neighbours.length);
			clique.set(edge[0]);
			clique.set(edge[1]);
			BitSet candidates = uncoveredNeighboursOf(edge[0], covered);
			candidates.and(uncoveredNeighboursOf(edge[1], covered));
			while (!candidates.isEmpty()) {
				int best = -1, bestScore = -1;
				for (int v = candidates.nextSetBit(0); v >= 0; v = candidates.nextSetBit(v + 1)) {
					BitSet tmp = uncoveredNeighboursOf(v, covered);
					tmp.and(candidates);
					if (tmp.cardinality() > bestScore) {
						best = v;
						bestScore = tmp.cardinality();
					}
				}
				clique.set(best);
				candidates.and(uncoveredNeighboursOf(best, covered));
			}
			for (int v = clique.nextSetBit(0); v >= 0; v = clique.nextSetBit(v + 1))
				covered[v].or(clique);
			// A two-variable clique adds nothing, because its binary constraint is kept anyway.
			if (clique.cardinality() >= 3)
				cliques.add(clique);
		}
		return cliques;
	}

	private BitSet uncoveredNeighboursOf(int v, BitSet[] covered) {
		BitSet set = (BitSet) neighbours[v].clone();
		set.andNot(covered[v]);
		return set;
	}

	/**
	 * Returns the distinct maximal cliques (of at least three variables) grown from each difference constraint.
	 */
	private List<BitSet> buildMaximalCliques() {
		List<BitSet> cliques = new ArrayList<BitSet>();
		Set<BitSet> set = new HashSet<BitSet>();
		for (int[] edge : edges) {
			BitSet clique = growCliqueFrom(edge);
			// BitSet equality rejects a clique already grown from another edge. Cliques are never
			// modified after being added, so their hashes stay stable.
			if (clique.cardinality() >= 3 && set.add(clique))
				cliques.add(clique);
		}
		return cliques;
	}
}
