package norvetix.problem.cliques;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;

/**
 * A path of length two in the constraint graph: two binary constraints (edges) that share a third variable. Together with a binary constraint linking the two other
 * variables, it forms a triangle (a ternary clique); see PathManager.
 */
public class Path {

	// ===============================================================================
	// Attributs
	// ===============================================================================

	/** The binary constraint linking the first variable to the third one. */
	public final Constraint edge1;

	/** The binary constraint linking the second variable to the third one. */
	public final Constraint edge2;

	/** The variable shared by the two edges. */
	public final Variable variable3;

	// ===============================================================================
	// Methods
	// ===============================================================================

	/**
	 * Builds a path formed by the two given binary constraints, both of which involve the given variable.
	 */
	public Path(Constraint edge1, Constraint edge2, Variable variable3) {
		// The constructor does not check that both edges involve variable3; any caller building a
		// path must make sure they do, or triangles built from it are wrong.
		this.edge1 = edge1;
		this.edge2 = edge2;
		this.variable3 = variable3;
	}

	@Override
	public String toString() {
		// The three parts are printed in the order edge1, edge2, variable3.
		return "path(" + edge1 + ", " + edge2 + ", " + variable3 + ")";
	}
}
