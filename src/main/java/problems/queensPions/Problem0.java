/*
 * Builds a constraint model that places queens one per row, pions anywhere on a square board, or
 * both, depending on a formulation number. Parameters reads the inputs. addVariables puts the
 * queen variables first and the pion variables after them, and the constraint methods rely on that
 * layout, with nbQueens splitting the variables array. addConstraints adds queen, pion and linking
 * constraints according to the formulation.
 */
package problems.queensPions;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

public class Problem0 extends Problem {

	@Override
	public String getName() {
		return "Queens Pions";
	}

	@Override
	public String getInstanceName() {
		String aux = ((Parameters) parameters).formulation == 3 ? "-add" : (((Parameters) parameters).formulation == 4 ? "-mul" : "");
		// Size 8, 8 queens, 3 pions and formulation 3 give queensPions-8-3-add. The queen count is
		// written only when it differs from the board size.
		String aux2 = ((Parameters) parameters).chessboardSize + "-" + (((Parameters) parameters).chessboardSize == ((Parameters) parameters).nbQueens ? "" : (((Parameters) parameters).nbQueens + "-"));
		return "queensPions-" + aux2 + ((Parameters) parameters).nbPions + aux;
	}

	@Override
	public String getDescription() {
		String s = "This is a Queens-Pions problem instance. ";
		s += "On a chessboard of size " + ((Parameters) parameters).chessboardSize + "*" + ((Parameters) parameters).chessboardSize + ", ";
		s += ((Parameters) parameters).nbQueens + " queens and " + ((Parameters) parameters).nbPions + " pions must be placed.";
		// The distinct-squares sentence appears only for formulation 4, the one case where
		// addConstraints adds linking constraints.
		s += ((Parameters) parameters).formulation == 4 ? " Queens and Pions must be assigned distinct squares" : "";
		return s;
	}

	@Override
	protected void setParametersOfInstance(int numInstance) {
		// Only the pion count (if there are pions) grows with numInstance; board size and queen count stay as read.
		parameters = new Parameters();
		((Parameters) parameters).nbPions += ((Parameters) parameters).formulation == 1 ? 0 : numInstance;
	}

	private String	formulationComment	= "formulation \n1 : queens problem \n2 : pions problem \n3 : queens problem + pions problem without links \n4 : queens problem + pions problem + with links \n  => your choice : ";

	class Parameters implements IParameters {
		int	chessboardSize	= ArgumentsManager.getIntParameter("chessboardSize", "Chessboard size : ", 1, 1000);
		int	formulation;
		int	nbQueens;
		int	nbPions;

		Parameters() {
			formulation = ArgumentsManager.getIntParameter("formulation", formulationComment, 1, 4);
			// The queen count always equals the board size except in formulation 2, where it is
			// zero; it is never read separately.
			nbQueens = formulation == 2 ? 0 : chessboardSize;
			nbPions = formulation == 1 ? 0 : ArgumentsManager.getIntParameter("nbPions", "Nb of pions : ", 1, 1000);
		}
	}

	@Override
	protected void addVariables() {
		Parameters p = (Parameters) parameters;

		for (int i = 0; i < p.nbQueens; i++)
			addVariable(new Variable(this, 0, p.chessboardSize - 1));
		for (int i = 0; i < p.nbPions; i++)
			addVariable(new Variable(this, 0, p.chessboardSize * p.chessboardSize - 1));
	}

	private void addQueenSubproblem() {
		Parameters p = (Parameters) parameters;

		for (int i = 0; i < p.nbQueens - 1; i++) {
			for (int j = i + 1; j < p.nbQueens; j++) {
				Variable[] involvedVariables = new Variable[] { variables[i], variables[j] };
				// The row distance is a constant taken from the variable ids, so the queen
				// variables must be created first.
				String rowDistance = Math.abs(variables[i].getId() - variables[j].getId()) + "";
				String colDistance = PredicateTokens.abs(PredicateTokens.sub(involvedVariables[0], involvedVariables[1]));
				String predicate = PredicateTokens.and(PredicateTokens.ne(involvedVariables[0], involvedVariables[1]), PredicateTokens.ne(colDistance,
						rowDistance));

				addConstraint(new IntensionConstraint(this, involvedVariables, predicate));
			}
		}
	}

	private void addPionSubproblem() {
		Parameters p = (Parameters) parameters;

		// Every pair of pions must take different values that are less than nbPions - 1 apart.
		// With nbPions 4, values 10 and 12 pass (distance 2) but 10 and 13 fail (distance 3).
		for (int i = p.nbQueens; i < variables.length - 1; i++) {
			for (int j = i + 1; j < variables.length; j++) {
				Variable[] involvedVariables = new Variable[] { variables[i], variables[j] };
				String distance = PredicateTokens.abs(PredicateTokens.sub(involvedVariables[0], involvedVariables[1]));
				String predicate = PredicateTokens.and(PredicateTokens.lt(distance, (p.nbPions - 1) + ""), PredicateTokens.ne(involvedVariables[0], involvedVariables[1]));

				addConstraint(new IntensionConstraint(this, involvedVariables, predicate));
			}
		}
	}

	private void addLinkingSubproblem() {
		Parameters p = (Parameters) parameters;

		for (int i = 0; i < p.nbQueens; i++) {
			for (int j = p.nbQueens; j < variables.length; j++) {
				Variable[] involvedVariables = new Variable[] { variables[i], variables[j] };
				// A queen and a pion conflict only when the pion's column (value mod size) equals
				// the queen's value and its row (value div size) equals the queen's id.
				String predicate = PredicateTokens.or(PredicateTokens.ne(involvedVariables[0], PredicateTokens.mod(involvedVariables[1], p.chessboardSize + "")), PredicateTokens
								.ne(variables[i].getId() + "", PredicateTokens.div(involvedVariables[1], p.chessboardSize + "")));

				addConstraint(new IntensionConstraint(this, involvedVariables, predicate));
			}
		}
	}

	@Override
	protected void addConstraints() {
		Parameters p = (Parameters) parameters;

		// Formulation 1 adds queens only, 2 pions only, 3 both unlinked, and 4 both with linking.
		if (p.formulation != 2)
			addQueenSubproblem();
		if (p.formulation != 1)
			addPionSubproblem();
		if (p.formulation == 4) // i.e. with links
			addLinkingSubproblem();
	}
}
