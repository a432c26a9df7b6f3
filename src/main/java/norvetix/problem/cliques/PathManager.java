package norvetix.problem.cliques;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManagerOptimal;
import norvetix.tools.elements.Elements;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Computes, for each binary constraint, the triangles it closes with a third variable (paths) and,
 * on request, the pairs of unconstrained variables linked through a common neighbour (prepaths).
 */
public class PathManager {

	// ===============================================================================
	// Attributs
	// ===============================================================================

	/** The related problem. */
	private Problem problem;

	// ----------------------------------------------------------------------------------------
	// Pairs of constraints whose union is not a clique
	// ----------------------------------------------------------------------------------------

	/** The number of pathes. */
	private int nbPathes;

	/** The number of constraints involved in pathes. */
	private int nbConstraintsInvolvedInPathes;

	/**
	 * The set of pathes. Recall that a pathes is composed of two binary
	 * constraints.
	 */
	private Path[][] pathes;

	/**
	 * allPathes[cid] contains all the pathes of the constraint of identifier
	 * cid if it is a binary constraint. Other pathes are not stored.
	 */
	public Path[][] getAllPathes() {
		return pathes;
	}

	/**
	 * pathes[cid] contains all the pathes of the constraint of identier cid if
	 * it is a binary constraint. Other pathes are not stored.
	 */
	public Path[] getPathes(int constId) {
		return pathes[constId];
	}

	// ----------------------------------------------------------------------------------------
	// Pairs of constraints built upon all the nonbinary constraints
	// ----------------------------------------------------------------------------------------

	/** The number of prepathes. */
	private int nbPrepathes;

	/**
	 * The number of universal constraints involved in at least two prepathes.
	 * The corresponding prepathes are stored in prepathes.
	 */
	private int nbUniversalConstraintsInvolvedInAtLeastTwoPrepathes;

	/**
	 * The set of prepathes. Note that a prepathes is composed of two binary
	 * constraints and a universal constraint, even if the problem has
	 * non-universal nonbinary constraints, and even if the universal constraint
	 * is not a unique clique.
	 */
	private Path[][] prepathes;

	/**
	 * A prepathes associated with a universal prepathes. The two Paths of an
	 * element of prepathes are linked by the corresponding universal
	 * constraint. Only those pairs containing at least two prepathes are
	 * stored. Note that a prepathes is composed of two binary constraints and a
	 * universal constraint, even if the problem has non-universal nonbinary
	 * constraints, and even if the universal constraint is not a unique clique.
	 */
	public Path[][] getPrepathes() {
		return prepathes;
	}

	// ----------------------------------------------------------------------------------------
	// Reasoning about pathes
	// ----------------------------------------------------------------------------------------

	/**
	 * Returns the (position of) path of the form (c0,c1,vf) found in pathes of
	 * c.
	 * 
	 * @param c
	 *            a binary constraint
	 * @param vf
	 *            the third variable forming the clique with c
	 */
	public int getPositionOfPathWith(Constraint c, Variable vf) {
		// Only binary constraints get an array; a nonbinary constraint leaves a null slot, so
		// calling this with one throws a NullPointerException.
		Path[] pathes = this.pathes[c.getId()];
		for (int i = 0; i < pathes.length; i++)
			if (pathes[i].variable3 == vf)
				return i;
		// -1 when no path of c goes through vf; callers must check before indexing
		// pathes[c.getId()].
		return -1;
	}

	// ----------------------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------------------

	/**
	 * Creates the (unique) paths manager of the problem.
	 * 
	 * @param problem
	 *            the problem handled by the clique manager
	 */
	public PathManager(Problem problem) {
		this.problem = problem;

		// at the moment, we do not manage binary constraints whose signatures
		// are
		// shared by several binary constraints
		// it is possible to bypass this problem, see note of the
		// method fixPathes()
		assert problem.getNbConstraintsWithSimilarSignatures() == 0;

		// Paths are built once here; a later change of the constraint graph needs an explicit call
		// to fixPathes().
		fixPathes();
	}

	// ----------------------------------------------------------------------------------------
	// Management of Pathes
	// ----------------------------------------------------------------------------------------

	/**
	 * Fixes all pathes of the problem.
	 * 
	 * Note : is it possible to detect whether all constraints of the problem
	 * have distinct signatures. If it is not the case, all pathes involving
	 * binary constraints sharing identical signatures must be removed and
	 * replaced by a unique path. Note: the
	 * reasoning with path as defined here is based on the usual path. It is not
	 * possible to deduce a constraint between edge1 and edge2 from a removal in
	 * another constraint.
	 */
	public void fixPathes() {
		this.nbPathes = 0;
		this.nbConstraintsInvolvedInPathes = 0;
		// Indexed by constraint id, so ids are assumed to run from 0 to getNbConstraints()-1.
		this.pathes = new Path[problem.getNbConstraints()][];
		Collection<Path> list1;
		Constraint edge1, edge2;
		for (Constraint edge0 : problem.getConstraints()) {
			if (edge0.getArity() != 2)
				continue;
			list1 = new LinkedList<Path>();
			for (Variable vf : problem.getVariables()) {
				// Skipping the two variables of edge0 keeps vf a true third vertex of the
				// triangle.
				if (edge0.isBinding(vf))
					continue;
				// edge1 always links variable 0 of edge0 to vf and edge2 links variable 1 to vf;
				// getPathSupport relies on this pairing of x with edge1 and y with edge2.
				edge1 = edge0.getInvolvedVariable(0).getBinaryConstraintWith(vf);
				if (edge1 == null)
					continue;
				edge2 = edge0.getInvolvedVariable(1).getBinaryConstraintWith(vf);
				if (edge2 == null)
					continue;
				list1.add(new Path(edge1, edge2, vf));
			}
			// Stored even when empty, so every binary constraint has a non-null, possibly
			// zero-length array.
			pathes[edge0.getId()] = list1.toArray(new Path[list1.size()]);
			if (list1.size() > 0) {
				this.nbConstraintsInvolvedInPathes += 1;
				this.nbPathes += list1.size();
			}
		}
		// Each triangle is found once from each of its three edges, so nbPathes / 3 gives the
		// number of triangles; for example one triangle gives nbPathes = 3 and 1 printed.
		System.out.println("nbConstraintsInvolvedInCliques = " + nbConstraintsInvolvedInPathes + " nb cliques = "
				+ nbPathes / 3);
	}

	/**
	 * Returns the number of pairs of unconstrained variables that reach two
	 * prepathes when adding the prepathes built from the binary constraint c.
	 */
	private int addPrepathes(Constraint c, boolean direction, List<Path>[][] precliquesByVariables) {
		// direction picks which end of c is var0; calling with both true and false covers every
		// neighbour of both ends.
		Variable var0 = (direction ? c.getInvolvedVariable(0) : c.getInvolvedVariable(1));
		Variable var1 = (direction ? c.getInvolvedVariable(1) : c.getInvolvedVariable(0));
		Constraint edge1, edge2;
		Path clique;
		int nb = 0;
		Variable vf;
		for (Constraint cs : var1.getInvolvingConstraints()) {
			// Requiring cs to have a larger id than c makes each pair of binary constraints
			// produce a given prepath from one side only.
			if (cs.getArity() != 2 || cs.getId() <= c.getId())
				continue;
			vf = cs.getFirstVariableDifferentFrom(var1);
			// Only pairs (var0, vf) with no binary constraint between them form a prepath;
			// constrained pairs are already triangles.
			if (var0.getBinaryConstraintWith(vf) != null)
				continue;
			// edge1 is the constraint touching the smaller-id end and edge2 the one touching the
			// larger-id end, so edge order follows variable ids.
			edge1 = (var0.getId() < vf.getId() ? c : cs);
			edge2 = (var0.getId() > vf.getId() ? c : cs);
			clique = new Path(edge1, edge2, var1);
			// The pair is keyed with the smaller id first so (a,b) and (b,a) share one list in the
			// upper triangle of the matrix.
			int idMin = Math.min(vf.getId(), var0.getId());
			int idMax = Math.max(vf.getId(), var0.getId());
			if (precliquesByVariables[idMin][idMax] == null)
				precliquesByVariables[idMin][idMax] = new LinkedList<Path>();
			precliquesByVariables[idMin][idMax].add(clique);
			// Counted exactly when a list reaches size 2, so each pair with at least two prepaths
			// is counted once no matter how many more are added.
			if (precliquesByVariables[idMin][idMax].size() == 2)
				nb++;
		}
		return nb;
	}

	/**
	 * Fixes all prepathes of the problem.
	 */
	public void fixPrepathes() {
		this.nbPrepathes = 0;
		this.nbUniversalConstraintsInvolvedInAtLeastTwoPrepathes = 0;

		// An n-by-n matrix of lists, mostly null, with only entries with i < j ever filled; memory
		// grows with the square of the number of variables.
		List<Path>[][] precliquesByVariables = new LinkedList[problem.getNbVariables()][problem.getNbVariables()];

		for (Constraint c : problem.getConstraints()) {
			if (c.getArity() != 2)
				continue;

			nbUniversalConstraintsInvolvedInAtLeastTwoPrepathes += addPrepathes(c, true, precliquesByVariables);
			nbUniversalConstraintsInvolvedInAtLeastTwoPrepathes += addPrepathes(c, false, precliquesByVariables);
		}

		// Sized by the count from addPrepathes, which equals the number of lists holding two or
		// more prepaths, so the scan below fills it exactly.
		prepathes = new Path[nbUniversalConstraintsInvolvedInAtLeastTwoPrepathes][];
		int nbPrecliques_ = 0;

		loop: for (int i = 0; i < precliquesByVariables.length; i++) {
			for (int j = i + 1; j < precliquesByVariables[i].length; j++) {
				List<Path> list = precliquesByVariables[i][j];
				if (list == null || list.size() < 2)
					continue;
				prepathes[nbPrecliques_] = new Path[list.size()];
				Iterator<Path> iter = list.iterator();
				for (int k = 0; k < prepathes[nbPrecliques_].length; k++)
					prepathes[nbPrecliques_][k] = iter.next();
				nbPrepathes += list.size();
				nbPrecliques_++;
				// Stops early once every counted pair is stored; the remaining cells cannot hold
				// further lists of size two or more.
				if (nbPrecliques_ == nbUniversalConstraintsInvolvedInAtLeastTwoPrepathes)
					break loop;
			}
		}
		System.out
				.println("nbUniversalConstraintsInvolvedInAtLeastTwoPrecliques = "
						+ nbUniversalConstraintsInvolvedInAtLeastTwoPrepathes + " nb precliques = " + nbPrepathes);
	}

	// ----------------------------------------------------------------------------------------
	// Reasoning with pathes
	// ----------------------------------------------------------------------------------------

	/**
	 * Returns the index of the first value of the third variable of the given
	 * path supporting the value (pair of indexes) in support from start
	 * (included) or -1 if the value has no support on the path.
	 * 
	 * @param c
	 *            a binary constraint
	 * @param support
	 *            a pair of indexes
	 * @param start
	 *            indicates the first index to consider for searching supports
	 *            (-1 for the first present index).
	 * @return the index of the supporting value or -1 if there is none.
	 */
	public int getPathSupport(Constraint c, int[] support, Path clique, int start,
			SupportManagerOptimal supportManager) {
		// support[0] is the index for variable 0 of c and support[1] for variable 1, matching the
		// edge1/edge2 order set up in fixPathes.
		return getPathSupport(c.getInvolvedVariable(0), c.getInvolvedVariable(1), support[0], support[1], start,
				clique, supportManager);
	}

	/**
	 * Returns the index of the first value of the third variable of the path
	 * at position cliquePosition in the pathes of c supporting the value (pair
	 * of indexes) in support from start (included) or -1 if the value has no
	 * support on this path.
	 * 
	 * @param c
	 *            a binary constraint
	 * @param support
	 *            a pair of indexes
	 * @param cliquePosition
	 *            the position of the path in the pathes of c
	 * @return the index of the supporting value or -1 if there is none.
	 */
	public int getPathSupport(Constraint c, int[] support, int cliquePosition, int start,
			SupportManagerOptimal supportManager) {
		return getPathSupport(c.getInvolvedVariable(0), c.getInvolvedVariable(1), support[0], support[1], start,
				pathes[c.getId()][cliquePosition], supportManager);
	}

	/**
	 * Returns the index of the first value of the third variable of the path
	 * supporting both the value (x,idx0) and the value (y,idx1) from start
	 * (included) or -1 if there is no such support on the path.
	 * 
	 * @param x
	 *            the first variable
	 * @param y
	 *            the second variable
	 * @param idx0
	 *            the first index of the couple of value in the support
	 * @param idx1
	 *            the second index of the couple of value in the support
	 * @param start
	 *            indicates the first index to consider for searching supports
	 *            (-1 for the first present index).
	 * @param clique
	 *            the path
	 * @param supportManager
	 *            a support manager (may be null)
	 * @return the index of the supporting value or -1 if there is none.
	 */
	public int getPathSupport(Variable x, Variable y, int idx0, int idx1, int start, Path clique,
			SupportManagerOptimal supportManager) {
		// x must be in edge1 and y in edge2, with vf in both; getPositionOf is used on that basis.
		Constraint edge1 = clique.edge1;
		Constraint edge2 = clique.edge2;
		Variable vf = clique.variable3;

		// Retrieving all information concerning the access to tuples
		final int[] tuple1 = edge1.getTupleManager().getLocalTuple();
		// The local tuple is shared by the constraint's tuple manager, so this call overwrites
		// whatever tuple was there before.
		tuple1[edge1.getPositionOf(x)] = idx0;
		edge1.getTupleManager().setCurrentTuple(tuple1);
		final int p = edge1.getPositionOf(vf);

		final int[] tuple2 = edge2.getTupleManager().getLocalTuple();
		tuple2[edge2.getPositionOf(y)] = idx1;
		edge2.getTupleManager().setCurrentTuple(tuple2);
		final int q = edge2.getPositionOf(vf);

		// Retrieving all information concerning iterating all indexes for vf
		Elements values = vf.getDomain().getElements();
		if (start == -1)
			start = values.getFirstPresent();
		// With a support manager the start index is raised to last supports already found,
		// skipping values already known to fail.
		if (supportManager != null) {
			int idxx;
			idxx = supportManager.getLastSupportFromBrotherOf(edge1, x, idx0);
			if (idxx > start)
				start = idxx;
			idxx = supportManager.getLastSupportFromBrotherOf(edge2, y, idx1);
			if (idxx > start)
				start = idxx;
			// The raised start may be an absent index, so it is moved to the next present one; it
			// may become -1.
			if (!values.isPresent(start))
				start = values.getNextPresent(start);
			// Values of vf whose recorded supports on edge1 or edge2 lie beyond idx0 or idx1 are
			// skipped as well.
			while (start != -1
					&& (supportManager.getLastSupportFromBrotherOf(edge1, vf, start) > idx0 || supportManager
							.getLastSupportFromBrotherOf(edge2, vf, start) > idx1))
				start = values.getNextPresent(start);
			assert start == -1 || values.isPresent(start);
		}

		// The first present value of vf compatible with both (x,idx0) and (y,idx1) is a support;
		// -1 if none or if start is -1.
		for (int idxz = start; idxz != -1; idxz = values.getNextPresent(idxz)) {
			tuple1[p] = idxz;
			tuple2[q] = idxz;
			if (edge1.checkCurrentTupleOfAssistant() && edge2.checkCurrentTupleOfAssistant())
				return idxz;
		}
		return -1;

	}

	/**
	 * Test at the present time if the tuple wx is path-consistent with every
	 * path of the given set of pathes. wx is composed of the pair idx0 of
	 * values of x and y.
	 * 
	 * @param x
	 *            the first variable
	 * @param y
	 *            the second variable
	 * @param clique0
	 *            an array of pathes representing all ternary cliques formed by
	 *            x, y and another variable
	 * @return false if a path contained in clique0 links idx0 to no tuple
	 *         that is currently allowed, otherwise true
	 */
	public boolean isPathConsistent(Variable x, Variable y, int[] idx0, Path[] clique0,
			SupportManagerOptimal supportManager) {
		int idx0_ = idx0[0];
		int idx1_ = idx0[1];
		// An empty array of paths gives true, so a binary constraint in no triangle is always
		// path-consistent.
		for (Path c : clique0)
			if (getPathSupport(x, y, idx0_, idx1_, -1, c, supportManager) == -1)
				return false;
		return true;
	}

	public boolean isPathConsistent(Variable x, Variable y, int[] idx0, Path[] clique0) {
		return isPathConsistent(x, y, idx0, clique0, null);
	}

	/**
	 * Test at the present time if the tuple located by support for the
	 * constraint c is path-consistent with every path of the pathes of c.
	 * 
	 * @param c
	 *            a binary constraint
	 * @param support
	 *            the support sought
	 * @return false if a path of c links support to no tuple that is
	 *         currently allowed, otherwise true
	 */
	public boolean isPathConsistent(Constraint c, int[] support, SupportManagerOptimal supportManager) {
		assert c.getArity() == 2;
		// Fails with a NullPointerException if c is nonbinary and assertions are off, since its
		// slot in pathes is null.
		return isPathConsistent(c.getInvolvedVariable(0), c.getInvolvedVariable(1), support, pathes[c.getId()],
				supportManager);
	}

	public boolean isPathConsistent(Constraint c, int[] support) {
		assert c.getArity() == 2;
		return isPathConsistent(c.getInvolvedVariable(0), c.getInvolvedVariable(1), support, pathes[c.getId()], null);
	}

	// ----------------------------------------------------------------------------------------
	// Displaying
	// ----------------------------------------------------------------------------------------

	/**
	 * Displays all prepathes (composed of two binary constraints and a
	 * universal constraint, even it the problem has nonbinary constraints which
	 * are not universal).
	 */
	public void displayAllPrepathes() {
		// Throws NullPointerException if fixPrepathes() has not been called, as prepathes is only
		// built there.
		System.out.println("Nb prepath airs = " + prepathes.length);
		for (int k = 0; k < prepathes.length; k++) {
			System.out.println("Prepath pair " + k);
			for (int i = 0; i < prepathes[k].length; i++)
				System.out.println(" " + prepathes[k][i]);
		}
	}

	/**
	 * Displays all pathes.
	 */
	public void displayAllPathes() {
		final int nbConstraints = problem.getConstraints().length;
		for (int k = 0; k < nbConstraints; k++) {
			Constraint c = problem.getConstraint(k);
			System.out.println("Pathes from " + c);
			// Nonbinary constraints have a null entry and no pathes to list.
			for (int i = 0; pathes[k] != null && i < pathes[k].length; i++)
				System.out.println("  " + pathes[k][i]);
		}
	}

	/**
	 * Displays all paths.
	 */
	public void displayPathes() {
		System.out.println("Pathes :");
		int cpt = 0;
		final int nbConstraints = problem.getConstraints().length;
		for (int k = 0; k < nbConstraints; k++) {
			Constraint c = problem.getConstraint(k);
			for (int i = 0; pathes[k] != null && i < pathes[k].length; i++) {
				Path p = pathes[k][i];
				// A triangle is listed from each of its three edges; printing only when c has the
				// smallest id of the three shows it once.
				if (p.edge1.getId() < c.getId() || p.edge2.getId() < c.getId())
					continue;
				System.out.println("  edge0 = " + c + ", " + pathes[k][i]);
				cpt++;
			}
		}
		System.out.println("  => " + cpt + " pathes");
	}
}
