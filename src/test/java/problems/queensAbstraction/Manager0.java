package problems.queensAbstraction;

import norvetix.abstraction.AbstractionManager;
import norvetix.abstraction.TrivialApproximationRelation;

/**
 * Links each queen of the concrete problem (level 0) to the queen of the same row of the abstract problem (level 1): a solution of
 * the abstract problem gives its value to each concrete queen.
 */
public class Manager0 extends AbstractionManager {

	@Override
	protected void addApproximationRelations() {
		// Variable i of one problem is paired with variable i of the other, so both problems must
		// declare their queens in the same row order and number.
		for (int i = 0; i < getConcreteProblem().getNbVariables(); i++)
			addApproximationRelation(new TrivialApproximationRelation(this, getConcreteProblem().getVariable(i).getDomain(), getAbstractProblem().getVariable(i).getDomain()));
	}
}
