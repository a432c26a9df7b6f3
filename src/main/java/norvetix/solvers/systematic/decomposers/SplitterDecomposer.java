/*
 * Splits the search on the variable chosen next by the solver's ordering heuristic into two
 * pieces, each keeping half of its present values. split records the present indexes into the
 * buffer that attachTo sizes, so attachTo must come first. buildPiece removes one half and returns
 * 1 if propagation then stays consistent, 0 otherwise.
 */
package norvetix.solvers.systematic.decomposers;

import norvetix.problem.Variable;
import norvetix.solvers.systematic.DecomposerSolver;
import norvetix.tools.elements.Elements;

public class SplitterDecomposer extends Decomposer
{
	private Variable variable;
	
	private int nbPieces;
	
	Variable splitVariable;
	
	private int[] presentElements;
	private int nbElements;
		
	@Override
	public void attachTo(DecomposerSolver solver) {
		super.attachTo(solver);
		this.presentElements = new int[(int) solver.getProblem().getMaxConstraintDomainSize()];
	}

	public int getNbPieces() {
		return nbPieces;
	}

	public void initialize(Variable variable) {
		this.variable = variable;
	}
			
	public void split() {
		splitVariable = solver.getVariableOrderingHeuristic().getNextVariable();
		Elements elements = splitVariable.getDomain().getElements();
		int size = elements.getNbPresentElements();
		// One piece when the chosen variable is the one given to initialize or has a single value
		// left.
		if(splitVariable == variable || size == 1) {
			nbPieces = 1;
			return;
		}

		int i = 0;
		for(int index=elements.getFirstPresent(); index != -1; index=elements.getNextPresent(index))
			presentElements[i++] = index;
		nbElements = i;
		
		nbPieces = 2;	
	}
	
	public int buildPiece(int num) {
		if(nbPieces == 1)
			return 1;
		// With 5 indexes, piece 0 removes the first 2 and keeps 3, while piece 1 removes the last
		// 3 and keeps 2.
		if(num == 0) {
			for(int i=0; i<nbElements/2; i++) 
				splitVariable.getDomain().removeElementAt(presentElements[i]);	
		}
		else {
			for(int i=nbElements/2; i<nbElements; i++)
				splitVariable.getDomain().removeElementAt(presentElements[i]);
		}		
		return solver.getSearchPropagationTechnique().checkConsistencyAfterRefutationOf(splitVariable, solver.getCurrentDepth()) ? 1 : 0;
	}
}
