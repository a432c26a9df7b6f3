package problems.colouredQueens;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

/**
 * the coloured queens problem
 *
 * Queens must be placed on a regular chessboard of size n*n in such a way that they do not attack each other
 * A queen can attack horizontally, vertically, and diagonally
 * The chessboard is colored : there are exactly n different available colours - There is strictly ONE queen 
 * per row, per column, and per colour !
 * 
 */
public class Problem0 extends Problem {

	@Override
	public String getName() {
		return "colouredQueens";
	}	

	private Variable[][] queensVariables ;
	
	@Override
	protected void setParametersOfInstance(int numInstance) {
		// The instance number enlarges the board: instance 1 with nbQueens = 8 gives a 9x9 board.
		parameters = new Parameters();
		((Parameters)parameters).nbQueens += numInstance;
	}

	class Parameters implements IParameters {
		int nbQueens =  ArgumentsManager.getIntParameter("nbQueens" , "Nb of queens : " , 1 , 1000) ;
	}
	
	@Override
	protected void addVariables() {
		int nbQueens = ((Parameters)parameters).nbQueens ;
		queensVariables = new Variable[nbQueens][nbQueens] ;
		// Fill matrices with queens' variables
		for(int i = 0 ; i < nbQueens ; i++)
			for(int j = 0 ; j < nbQueens ; j++) {
				// Each cell holds the color given to it, from 1 to nbQueens; the inequality
				// constraints make rows, columns and diagonals use distinct colors.
				queensVariables[i][j] = new Variable(this, 1, nbQueens) ;
				addVariable(queensVariables[i][j]) ;
			}
	}
	

	@Override
	protected void addConstraints() {
		int nbQueens = ((Parameters)parameters).nbQueens ;
		// One constraint for asking that per row, there is at most one queen 
		for (int i = 0 ; i < nbQueens ; i++)
			for (int j = 0 ; j < nbQueens - 1 ; j++)
				for (int k = j + 1 ; k < nbQueens ; k++)
					addConstraint(new IntensionConstraint(this, new Variable[]{queensVariables[i][j], queensVariables[i][k]}, 
							PredicateTokens.ne(queensVariables[i][j], queensVariables[i][k]))) ;
		//	One constraint for asking that per column, there is at most one queen
		for (int j = 0 ; j < nbQueens ; j++)
			for (int i = 0 ; i < nbQueens - 1 ; i++) 
				for (int k = i + 1 ; k < nbQueens ; k++)
					addConstraint(new IntensionConstraint(this, new Variable[]{queensVariables[i][j], queensVariables[k][j]}, 
							PredicateTokens.ne(queensVariables[i][j], queensVariables[k][j]))) ;
		// One constraint for asking that per diagonal, there is at most one queen
		for(int i = 0 ; i < nbQueens * nbQueens ; i++)
			for (int j = i + 1 ; j < nbQueens * nbQueens ; j++) {
				// Cells are numbered row by row: with n = 4, cell 6 is row 1, column 2.
				int row1 = i / nbQueens ;
				int column1 = i % nbQueens ; 
				int row2 = j / nbQueens ;
				int column2 = j % nbQueens ;
				// Equal row and column distances mean both cells share a diagonal or an
				// anti-diagonal.
				if(Math.abs(row1-row2)==Math.abs(column1-column2))
					addConstraint(new IntensionConstraint(this, new Variable[]{queensVariables[row1][column1], 
							queensVariables[row2][column2]}, 
							PredicateTokens.ne(queensVariables[row1][column1],queensVariables[row2][column2]))) ;						
			}
	}
}
