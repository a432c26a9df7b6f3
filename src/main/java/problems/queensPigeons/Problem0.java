/*
 * Builds a constraint model that places queens one per row on a square board, a closed chain of
 * knight positions, or both, depending on a formulation number read through ArgumentsManager.
 * Parameters reads the board size, the formulation and the knight count. addVariables creates the
 * queen variables first and the knight variables after them. Every constraint method indexes the
 * shared variables array by that layout, with nbQueens as the boundary. addConstraints then adds
 * the queen, knight and linking constraints that the formulation selects.
 */
package problems.queensPigeons;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

public class Problem0 extends Problem {

	@Override
	public String getName() {
		return "Queens Pigeons";
	}

	@Override
	public String getInstanceName() {
		String aux = ((Parameters) parameters).formulation == 3 ? "-add" : (((Parameters) parameters).formulation == 4 ? "-mul" : "");
		// The queen count appears in the name only when it differs from the board size. For size
		// 8, 8 queens, 5 knights and formulation 4 the name is queensPigeons-8-5-mul. Formulation
		// 2, which has no queens, gives queensPigeons-8-0-5.
		String aux2 = ((Parameters) parameters).chessboardSize + "-" + (((Parameters) parameters).chessboardSize == ((Parameters) parameters).nbQueens ? "" : (((Parameters) parameters).nbQueens + "-"));
		return "queensPigeons-" + aux2 + ((Parameters) parameters).nbKnights + aux;
	}

	@Override
	public String getDescription() {
		return "Queens Pigeons";
	}

	@Override
	protected void setParametersOfInstance(int numInstance) {
		// The constructor sets nbQueens to the board size before the shift, so adding numInstance
		// to both keeps them equal. Size 8 with numInstance 2 gives a board of size 10 with 10
		// queens, while formulation 2 keeps zero queens.
		parameters = new Parameters();
		((Parameters) parameters).chessboardSize += numInstance;
		((Parameters) parameters).nbQueens += ((Parameters) parameters).formulation == 2 ? 0 : numInstance;
	}

	private String	formulationComment	= "formulation \n1 : queen problem \n2 : knight problem \n3 : queen problem + knight problem without links \n4 : queen problem + knight problem + with links \n  => your choice : ";

	class Parameters implements IParameters {
		/**
		 * This initializer runs before the constructor body, so chessboardSize is already read
		 * when the constructor derives nbQueens from it.
		 */
		int	chessboardSize	= ArgumentsManager.getIntParameter("chessboardSize", "Chessboard size : ", 1, 1000);
		int	formulation;
		int	nbQueens;
		int	nbKnights;

		Parameters() {
			formulation = ArgumentsManager.getIntParameter("formulation", formulationComment, 1, 4);
			nbQueens = formulation == 2 ? 0 : chessboardSize;
			nbKnights = formulation == 1 ? 0 : ArgumentsManager.getIntParameter("nbKnights", "Nb of knights : ", 1, 1000);
		}
	}

	@Override
	protected void addVariables() {
		Parameters p = (Parameters) parameters;

		// A queen's value is its column; the constraint methods take its row from the variable id.
		for (int i = 0; i < p.nbQueens; i++)
			addVariable(new Variable(this, "Q" + i, 0, p.chessboardSize - 1));
		for (int i = 0; i < p.nbKnights; i++)
			addVariable(new Variable(this, "P" + i, 0, p.nbKnights - 2));
	}
	private void addQueenSubproblem() {
		Parameters p = (Parameters) parameters;

		// Each unordered pair of queens gets one constraint: different columns, and a column
		// distance unequal to the id distance. For example, Q0=1 and Q2=3 differ by 2 in both, so
		// they share a diagonal and are rejected.
		for (int i = 0; i < p.nbQueens - 1; i++) {
			for (int j = i + 1; j < p.nbQueens; j++) {
				Variable[] involvedVariables = new Variable[] { variables[i], variables[j] };
				String rowDistance = Math.abs(variables[i].getId() - variables[j].getId()) + "";
				String colDistance = PredicateTokens.abs(PredicateTokens.sub(involvedVariables[0], involvedVariables[1]));
				String predicate = PredicateTokens.and(PredicateTokens.ne(involvedVariables[0], involvedVariables[1]), PredicateTokens.ne(colDistance,
						rowDistance));

				addConstraint(new IntensionConstraint(this, involvedVariables, predicate));
			}
		}
	}

	private void addKnightSubproblem() {
		Parameters p = (Parameters) parameters;
		int size = p.chessboardSize;

		// Knight values encode a square as row = value div size and col = value mod size.
		// Consecutive knights must be a knight's move apart: on size 8, value 10 (row 1, col 2)
		// and 27 (row 3, col 3) differ by 2 rows and 1 column.
		for (int i = p.nbQueens; i < variables.length - 1; i++) {
			Variable[] involvedVariables = new Variable[] { variables[i], variables[i + 1] };
			String rowDistance = PredicateTokens.abs(PredicateTokens.sub(PredicateTokens.div(involvedVariables[0], size + ""), PredicateTokens.div(involvedVariables[1], size
							+ "")));
			String colDistance = PredicateTokens.abs(PredicateTokens.sub(PredicateTokens.mod(involvedVariables[0], size + ""), PredicateTokens.mod(involvedVariables[1], size
							+ "")));
			String predicate = PredicateTokens.or(PredicateTokens.and(PredicateTokens.eq(rowDistance, "1"), PredicateTokens.eq(colDistance, "2")), PredicateTokens.and(
							PredicateTokens.eq(rowDistance, "2"), PredicateTokens.eq(colDistance, "1")));

			addConstraint(new IntensionConstraint(this, involvedVariables, predicate));

			for (int j = i + 2; j < variables.length; j++) {
				// Non-consecutive knights only need different values. The first/last pair is
				// skipped here because the constraint after the loop links them by a knight's
				// move, closing the chain into a cycle.
				if (i != p.nbQueens || j != variables.length - 1) {
					involvedVariables = new Variable[] { variables[i], variables[j] };
					predicate = PredicateTokens.ne(involvedVariables[0], involvedVariables[1]);
					addConstraint(new IntensionConstraint(this, involvedVariables, predicate));
				}
			}
		}
		// Closing link from the last knight back to the first, using the same knight-move
		// predicate.
		Variable[] involvedVariables = new Variable[] { variables[variables.length - 1], variables[p.nbQueens] };
		String rowDistance = PredicateTokens.abs(PredicateTokens.sub(PredicateTokens.div(involvedVariables[0], size + ""), PredicateTokens.div(involvedVariables[1], size + "")));
		String colDistance = PredicateTokens.abs(PredicateTokens.sub(PredicateTokens.mod(involvedVariables[0], size + ""), PredicateTokens.mod(involvedVariables[1], size + "")));
		String predicate = PredicateTokens.or(PredicateTokens.and(PredicateTokens.eq(rowDistance, "1"), PredicateTokens.eq(colDistance, "2")), PredicateTokens.and(
						PredicateTokens.eq(rowDistance, "2"), PredicateTokens.eq(colDistance, "1")));

		addConstraint(new IntensionConstraint(this, involvedVariables, predicate));
	}

	private void addLinkingSubproblem() {
		Parameters p = (Parameters) parameters;

		// Forbids a knight on a queen's square. Queen i sits at row = id and column = value, and
		// the pair is allowed when either coordinate differs. On size 8, a queen with id 2 and
		// value 5 rejects knight value 21 (row 2, col 5).
		for (int i = 0; i < p.nbQueens; i++) {
			for (int j = p.nbQueens; j < variables.length; j++) {
				Variable[] involvedVariables = new Variable[] { variables[i], variables[j] };
				String predicate = PredicateTokens.or(PredicateTokens.ne(involvedVariables[0], PredicateTokens.mod(involvedVariables[1], p.chessboardSize + "")), PredicateTokens
								.ne(variables[i].getId() + "", PredicateTokens.div(involvedVariables[1], p.chessboardSize + "")));

				addConstraint(new IntensionConstraint(this, involvedVariables, predicate));
			}
		}
	}

	@Override
	protected void addConstraints() {
		Parameters p = (Parameters) parameters;

		// Formulation 1 adds queens only, 2 knights only, 3 both without links, and 4 both with
		// links.
		if (p.formulation != 2)
			addQueenSubproblem();
		if (p.formulation != 1)
			addKnightSubproblem();
		if (p.formulation == 4) // i.e. with links
			addLinkingSubproblem();
	}
}
