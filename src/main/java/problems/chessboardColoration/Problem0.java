/*
 * Models coloring every cell of an nbRows by nbColumns board with one of nbColors colors so that
 * no rectangle of cells has all four corners the same color. setParametersOfInstance must run
 * first, since the name, description, variable and constraint methods all cast and read the shared
 * parameters object. addVariables creates cells row by row, so cell (r, c) is variable
 * r*nbColumns+c. addConstraints relies on that indexing to find each rectangle's corners.
 */
package problems.chessboardColoration;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

/**
 * a problem for asking that all squares of a chessboard be colored
 * a constraint says that all rectangles must have not their four corners with the same color
 */
public class Problem0 extends Problem {

	@Override
	public String getName() {
		return "Chessboard_Coloration" ;
	}	
	

	@Override
	public String getInstanceName() {
		// For 4 rows, 5 columns and 3 colors this yields "cc-4-5-3".
		String s = "cc-" + ((Parameters)parameters).nbRows ;
		s += "-"+((Parameters)parameters).nbColumns ;
		s += "-"+((Parameters)parameters).nbColors ;
		return s;
	}

	
	@Override
	public String getDescription() {
		int nbRows = ((Parameters)parameters).nbRows ;
		int nbColumns = ((Parameters)parameters).nbColumns ;
		int nbColors = ((Parameters)parameters).nbColors ;
		String s = "This is the chessboard coloration problem where all squares of a chessboard composed of " + nbRows + " rows and ";
		s += nbColumns + " colomns must be colored. ";
		s+= "There are exactly " + nbColors + " available colors and the four corners of any rectangle extracted from the chessboard ";
		s += "must not be assigned the same color." ;
		return s;		
	}


	class Parameters implements IParameters {
		int nbRows = 	ArgumentsManager.getIntParameter("nbRows", "Number of rows : ", 2, 1000);
		int nbColumns = ArgumentsManager.getIntParameter("nbColumns","Number of columns : ", 2, 1000);
		int nbColors = ArgumentsManager.getIntParameter("nbColors","Number of colors : ", 2, 1000);
	}
	
	@Override
	protected void setParametersOfInstance(int numInstance) {
		// The instance number is added after the arguments are read, so instance 2 with 4 rows and
		// 5 columns builds a 6 by 7 board; the color count is unchanged.
		parameters = new Parameters();
		((Parameters)parameters).nbRows += numInstance;
		((Parameters)parameters).nbColumns += numInstance;
	}

	@Override
	protected void addVariables() {
		int nbRows = ((Parameters)parameters).nbRows ;
		int nbColumns = ((Parameters)parameters).nbColumns ;
		int nbColors = ((Parameters)parameters).nbColors ;
		// construction of the chessboard (made of variables)
		for(int i = 0; i < nbRows; i++)
			for(int j = 0; j < nbColumns; j++)
				addVariable(new Variable(this, 0, nbColors-1));			
	}
	

	@Override
	protected void addConstraints() {
		int nbRows = ((Parameters)parameters).nbRows ;
		int nbColumns = ((Parameters)parameters).nbColumns ;

		// All rectangles must have not four corners colored with the same color
		for(int i = 0; i< nbRows-1; i++)
			for(int j = 0; j< nbColumns-1; j++)
				for(int k = j+1; k<nbColumns; k++)
					for(int l=i+1; l<nbRows; l++) {
						// Corners use the row-major indexing of addVariables; with 3 columns, rows
						// 0 and 2 and columns 0 and 1 give indices 0, 1, 6 and 7.
						int leftUpCorner = i*nbColumns+j;
						int rightUpCorner = i*nbColumns+k;
						int leftDownCorner = l*nbColumns+j;
						int rightDownCorner = l*nbColumns+k;
						
						Variable[] involvedVariables = {getVariable(leftUpCorner), getVariable(rightUpCorner), getVariable(leftDownCorner), getVariable(rightDownCorner)};
						// The disjunction of all six pairwise inequalities is false only when all
						// four corners are equal, so three equal corners are still allowed.
						String predicate = PredicateTokens.or(PredicateTokens.ne(involvedVariables[0],involvedVariables[1]), 
								PredicateTokens.or(PredicateTokens.ne(involvedVariables[0],involvedVariables[2]), 
										PredicateTokens.or(PredicateTokens.ne(involvedVariables[0],involvedVariables[3]),
												PredicateTokens.or(PredicateTokens.ne(involvedVariables[1],involvedVariables[2]), 
														PredicateTokens.or(PredicateTokens.ne(involvedVariables[1],involvedVariables[3]),
																PredicateTokens.ne(involvedVariables[2],involvedVariables[3]))))));
						// Since i < l and j < k, each rectangle gets exactly one constraint; a 2
						// by 2 board gets a single one.
						addConstraint(new IntensionConstraint(this, involvedVariables, predicate));
		}
	}	
}
