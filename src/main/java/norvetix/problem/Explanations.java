package norvetix.problem;

import norvetix.constraints.Constraint;
import norvetix.problem.domains.Domain;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.elements.Elements;

/**
 * Per-domain record of why each index was removed, as the set of variables blamed for it; indices
 * with no culprits and a count of zero are unexplained.
 */
public class Explanations {

	/**
	 * Stored in nbCulprits in place of a count: the index stays removed whatever is unassigned,
	 * and it has no culprits.
	 */
	public static final int DEFINITIVELY_REMOVED = -1;
	
	private Domain domain;
	private Variable[] variables;
	private boolean[][] culpritStatus; // [index][variableID] = true if variableID is a cause of the removal of index
	private Variable[][] culprits;     // [index] = (cause1, cause2, ...)
	private int[] nbCulprits; // the real number of culprits (there may be free space because of deletion)

	public Variable getCulprit(int index, int i) {
		assert i<nbCulprits[index];
		return culprits[index][i];
	}

	public int getNbCulpritsOf(int index) {
		return nbCulprits[index];
	}

	public Explanations(Domain d) {
		this.domain = d;
		variables = domain.getVariable().getProblem().getVariables();
		// Rows are sized by the domain's maximum size. Columns are sized by the variable count,
		// since duplicates are filtered and no index can have more culprits than there are
		// variables.
		culpritStatus = new boolean[domain.getMaximumSize()][variables.length];
		culprits = new Variable[domain.getMaximumSize()][variables.length];
		nbCulprits = new int[domain.getMaximumSize()];	
	}

	public void setDefinitiveExplanationOf(int index) {
		assert controlNoExplanation(index);
		nbCulprits[index] = DEFINITIVELY_REMOVED;
	}

	public boolean hasDefinitiveExplanation(int index) {
		if (nbCulprits[index] == DEFINITIVELY_REMOVED) return true;
		return false;
	}

	public void setAutoExplanationOf(int index) {
		assert controlNoExplanation(index);
		// The domain's own variable is the only culprit, so the index comes back only when that
		// variable is unassigned.
		culpritStatus[index][domain.getId()] = true;
		culprits[index][0] = domain.getVariable();
		nbCulprits[index] = 1;
	}
	
	/**
	 * Add a potentially new culprit for removing the given index
	 *
	 * @param index The index to be removed.
	 * @param culprit A potentially new culprit.
	 *
	 */
	private void addPotentiallyNewCulprit(int index, Variable culprit) {
		// The status flag keeps a culprit from being stored twice, which keeps the row within
		// variables.length.
		if (!culpritStatus[index][culprit.getId()]) {
			culpritStatus[index][culprit.getId()] = true;
			culprits[index][nbCulprits[index]++] = culprit;
		}		
	}

	private int explanationMode = 3; 
	
	public void setExplanationOf(int invalidIndex, Variable[] culprits, int sizeUntil) {
		assert controlNoExplanation(invalidIndex) && (culprits == null || sizeUntil >= 0);
		if (culprits == null) { // The explanation of the removal of invalidIndex is all the previous assigned variables
			VariableManager vm = ((SystematicSolver) domain.getVariable().getProblem().getSolver()).getVariableManager();
			// Past variables are walked from the most recent back to the first. They are distinct,
			// so no duplicate check is needed.
			for(Variable variable = vm.getLastPastVariable() ; variable != null ; variable = vm.getPrevPastVariableBefore(variable)) {
				culpritStatus[invalidIndex][variable.getId()] = true;
				this.culprits[invalidIndex][nbCulprits[invalidIndex]++] = variable;
			} 
		} else {
			// A constraint on this variable alone explains the removal by this variable itself.
			if (sizeUntil == 1 && culprits[0] == domain.getVariable()) {
				setAutoExplanationOf(invalidIndex); return;
			}
			for (int i=0 ; i<sizeUntil ; i++) {
				if (culprits[i] != domain.getVariable()) {
					// an unassigned culprit is replaced by the culprits of its removed values
					if (!culprits[i].isAssigned()) {
						Explanations otherExplanations = culprits[i].getDomain().getExplanations();
						Elements elements = culprits[i].getDomain().getElements();
						// A definitively removed index has a count of -1, so the inner loop adds
						// nothing for it.
						for(int index=elements.getLastAbsent() ; index != -1 ; index = elements.getPrevAbsent(index))
							for(int j=0 ; j<otherExplanations.nbCulprits[index] ; j++) {
								addPotentiallyNewCulprit(invalidIndex, otherExplanations.culprits[index][j]);
							}
					} else addPotentiallyNewCulprit(invalidIndex, culprits[i]);
				}
			}
		}
		// If nothing was collected, for example when there are no past variables, the removal
		// becomes definitive.
		if (nbCulprits[invalidIndex] == 0) setDefinitiveExplanationOf(invalidIndex);
	}
	
	public void setExplanationOf(int invalidIndex, Constraint culprit) {
		Variable[] culprits = culprit.getInvolvedVariables();
		setExplanationOf(invalidIndex, culprits, culprits.length);
	}
	
	public void removeExplanationOf(int index, Variable exPastVariable) {
		// Only indices blamed on exPastVariable are touched. Definitive ones have no status flags
		// set, so they are skipped.
		if (!culpritStatus[index][exPastVariable.getId()]) return; 
		assert nbCulprits[index] != DEFINITIVELY_REMOVED && controlOneExplanation(index, exPastVariable);
		// Every flag is cleared so that controlNoExplanation holds before the index is
		// re-explained.
		for(int i=0 ; i<nbCulprits[index] ; i++) culpritStatus[index][culprits[index][i].getId()] = false;
		nbCulprits[index] = 0;
		// While its own variable is still assigned, the index stays removed and is blamed on that
		// variable. Otherwise it returns to the domain.
		if (domain.getVariable().isAssigned()) setAutoExplanationOf(index);
		else domain.addElementAt(index);
	}
	
	public void removeExplanationsSetFrom(Variable exPastVariable) {
		for(int index=0 ; index<culpritStatus.length ; index++) 
			removeExplanationOf(index, exPastVariable);
	}

	/**
	 * Forgets the explanation (possibly definitive) of the specified index, which is put back in the domain by the
	 * solver itself (chronological restoration of the removals made at some depth).
	 */
	public void clearExplanationOf(int index) {
		for (int i = 0; i < nbCulprits[index]; i++)
			culpritStatus[index][culprits[index][i].getId()] = false;
		nbCulprits[index] = 0;
	}

	public void removeDefinitiveExplanationOf(int index) {
		assert nbCulprits[index] == DEFINITIVELY_REMOVED;
		nbCulprits[index] = 0;
		domain.addElementAt(index); 
	}
	
	/**
	 * Print all the explanations.
	 * Remark: Display may be slow if there is a lot of value to display.
	 */
	public void displayExplanations() {
		System.out.println("Explanations of " + domain);
		for(int i=0 ; i<culprits.length ; i++)
			if (nbCulprits[i] != 0) {
				String s = "";
				if (nbCulprits[i] != DEFINITIVELY_REMOVED) 
					for(int j=0 ; j<nbCulprits[i] ; j++) 
						s += culprits[i][j] + "<-" + culprits[i][j].getDomain().getUniqueValue() + " ";
				else s = "definitively removed ";
				System.out.println("expl(" + domain.getVariable() + "!=" + i + ") is " + s);
			}
		
	}

	/**
	 * Ensure that the index has no explanation at all.
	 * 
	 * @param index The index to check.
	 * @return true if its no explanation of this index, false otherwise.
	 */
	public boolean controlNoExplanation(int index) {
		if (nbCulprits[index] > 0) return false;
		for(int i=0 ; i<culpritStatus[index].length ; i++) 
			if (culpritStatus[index][i]) return false;
		return true;
	}
	
	
	/**
	 * Ensure that the index has exactly one valid explanation.
	 *
	 * @param index The index to check.
	 * @param pastVariable A recently assigned variable. 
	 * @return true if this index has exactly one (possibly definitive) explanation, false otherwise.
	 */
	public boolean controlOneExplanation(int index, Variable pastVariable) {		
		if (nbCulprits[index] == Explanations.DEFINITIVELY_REMOVED) return controlNoExplanation(index);
		if (nbCulprits[index] == 0) {
				System.out.println("Index " + index + " from " + domain + " should have one explanation");
				return false;
		}
		return controlExplanationOf(index, pastVariable);
	}
	
	public boolean controlOneExplanation(int index) {
		return controlOneExplanation(index, null);
	}
	
	/**
	 * Ensure that the index is explained only by some assigned variables.
	 *
	 * @param index The index to check.
	 * @param pastVariable A recently assigned variable. 
	 * @return true if an invalid index is explained only by some past variables
	 */
	public boolean controlExplanationOf(int index, Variable pastVariable) {
		if (nbCulprits[index] == Explanations.DEFINITIVELY_REMOVED) return controlNoExplanation(index);
	
		int cpt = 0;
		for (int i=0 ; i<culpritStatus[index].length ; i++) { // i is a variable of the problem
			if (culpritStatus[index][i]) {				
				// pastVariable is accepted even when it is not currently assigned.
				if (variables[i].isAssigned() || variables[i] == pastVariable) {
					boolean found = false;
					for(int j=0 ; !found && j<nbCulprits[index] ; j++) {
						if (culprits[index][j] == variables[i]) found = true;
					}
					if (!found) {
						System.out.println("Index " + index + " from " + domain + " explained by a future variable " + variables[i]);
						return false;
					}
					cpt++;
				} else {
					System.out.println("Index " + index + " from " + domain + " explained by a future variable " + variables[i]);
					return false;
				}
			}
		}
		// Flags and the culprits list must agree one to one.
		if (cpt != nbCulprits[index]) {
			System.out.println("Index " + index + " from " + domain + " has incoherent explanation");
			return false;
		}
		return true;
	}
	
	public boolean controlExplanationOf(int index) {
		return controlExplanationOf(index, null);
	}
	
	/**
	 * Ensure that all explanation is coherent
	 * @return true if it's the case, false otherwise
	 */
	public boolean controlAllExplanations() {
		// Invariant: an absent index has exactly one explanation, and a present index has none.
		for(int index = 0; index < culpritStatus.length; index++) {
			if (!domain.hasIndex(index)) {
				if (!controlOneExplanation(index)) return false;
			} else if (!controlNoExplanation(index)) return false;
		}
		return true;
	}

}
