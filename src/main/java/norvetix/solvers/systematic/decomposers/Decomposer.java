/*
 * Base for strategies that split a DecomposerSolver's search into pieces; attachTo stores the
 * solver that subclasses read through the protected field.
 */
package norvetix.solvers.systematic.decomposers;

import norvetix.problem.Variable;
import norvetix.solvers.systematic.DecomposerSolver;

public abstract class Decomposer
{
	protected DecomposerSolver solver;
	
	public void attachTo(DecomposerSolver solver) {
		this.solver = solver;
	}
	
	public abstract int getNbPieces();
		
	public abstract void initialize(Variable variable);
	
	public abstract void split();
	
	public abstract int buildPiece(int num);
}
