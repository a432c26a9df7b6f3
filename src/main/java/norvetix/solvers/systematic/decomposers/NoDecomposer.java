/*
 * Keeps the search whole: it always reports one piece, and building it returns 1.
 */
package norvetix.solvers.systematic.decomposers;

import norvetix.problem.Variable;

public class NoDecomposer extends Decomposer
{
	public int getNbPieces() {
		return 1;
	}
	
	public void initialize(Variable variable) {
	}
		
	public void split() {
	}
	
	public int buildPiece(int num) {
		return 1;
	}
}
