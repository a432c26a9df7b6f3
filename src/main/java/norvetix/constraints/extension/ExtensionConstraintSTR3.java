package norvetix.constraints.extension;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

////////////////////////////////////////////////////////////////////////////
//               Extension Constraint with STR and ST (last)  
////////////////////////////////////////////////////////////////////////////

public class ExtensionConstraintSTR3 extends ExtensionConstraintSTR {
	private int nbValidityVariables, nbSupportsVariables; // the number of current validityVariables (resetted from one instantiation of isConsistent to another one) , the number of current supports Variables
	private int[] validityVariablePositions, supportsVariablePositions; // the list of current validityVariables (resetted from one instantiation of isConsistent to another one) , the list of current supports Variables
	/**
	 * Holds, per position, the last absent index seen by this constraint. A variable whose domain
	 * still reports the same last absent index is skipped in the validity test.
	 */
	private int lastRemoved[]; // for each variable, the last absent index recorded
	private int[][] glastRemoved; // used when glast is set
	private boolean glast; // if some glast is used
	private int glastLevel; // the last depth for which glastRemoved was updated


	/**
	 * Without glast, all recorded marks are discarded. With glast, glastLevel drops to level - 1,
	 * so the next call copies that row. For example, glastLevel 5 and restore(3) give glastLevel
	 * 2.
	 */
	@Override
	protected void restore(int level) {
		super.restore(level);
		if(!glast)
			Arrays.fill(lastRemoved, -2);
		else
			glastLevel = Math.min(glastLevel, level - 1);
	}

	/********************************************************************************
	 * Constructors
	 ********************************************************************************/

	public ExtensionConstraintSTR3(Problem problem, Variable[] variables) {
		super(problem, variables);

		fullIteration = true;

		// For 0 to 3, bit 1 sets reinsertBefore and bit 0 sets residuesBefore (3 sets both).
		// Variants 10 to 13 repeat this with glast.
		int variant = ConfigurationManager.getInt(problem.getLevelInResolution(), "problem/extension", "variant");
		if(variant == 0) {
			reinsertBefore = false;
			residuesBefore = false;
		}
		else if(variant == 1) {
			reinsertBefore = false;
			residuesBefore = true;
		}
		else if(variant == 2) {
			reinsertBefore = true;
			residuesBefore = false;
		}
		else if(variant == 3) {
			reinsertBefore = true;
			residuesBefore = true;
		}
		else if(variant == 10) {
			glast = true;
			reinsertBefore = false;
			residuesBefore = false;
		}
		else if(variant == 11) {
			glast = true;
			reinsertBefore = false;
			residuesBefore = true;
		}
		else if(variant == 12) {
			glast = true;
			reinsertBefore = true;
			residuesBefore = false;
		}
		else if(variant == 13) {
			glast = true;
			reinsertBefore = true;
			residuesBefore = true;
		}
	}

	@Override
	protected void manageSharing() {
		super.manageSharing();
		this.validityVariablePositions = new int[involvedVariables.length];
		this.supportsVariablePositions = new int[involvedVariables.length];
		if(!glast) {
			this.lastRemoved = new int[involvedVariables.length];
			Arrays.fill(lastRemoved, -2);			
		}
		else {
			// There is one row per depth. Only row 0 is initialized, because other rows are filled
			// by copy in isConsistent before use.
			this.glastRemoved = new int[problem.getNbVariables()+1][involvedVariables.length];
			Arrays.fill(glastRemoved[0], -2);
		}
	}

	/********************************************************************************
	 * Methods for propagation
	 ********************************************************************************/

	@Override
	protected void initializeBeforePropagation() {
		nbGlobalValuesToBeSupported = 0;
		nbValidityVariables = 0;
		nbSupportsVariables = 0;
		nbFutureVariables = 0;
		for(Variable variable = getFirstFutureVariable(); variable != null; variable = getNextFutureVariableAfter(variable)) {
			int variablePosition = getPositionOf(variable);
			nbGlobalValuesToBeSupported += variable.getCurrentDomainSize();
			nbValuesToBeSupported[variablePosition] = variable.getCurrentDomainSize();
			if(variable.getDomain().getElements().getLastAbsent() != lastRemoved[variablePosition]) {
				validityVariablePositions[nbValidityVariables++] = variablePosition;
				lastRemoved[variablePosition] = variable.getDomain().getElements().getLastAbsent();
			}
			// Every future variable starts in the support list. updateDomains relies on this list
			// instead of scanning future variables.
			supportsVariablePositions[nbSupportsVariables++] = variablePosition;
			futureVariablePositions[nbFutureVariables++] = variablePosition;
			Arrays.fill(presents[variablePosition], false); // for each variable involved in the constraint, we set each corresponding element of presents to false
		}
	}

	@Override
	protected boolean updateDomains() {
		// we have to remove values of future domains that are not supported (using the elements in presents)
		SystematicSolver solver = (SystematicSolver) problem.getSolver();
		ForwardPropagationTechnique propagationTechnique = (ForwardPropagationTechnique) solver.getCurrentPropagationTechnique();

		for(int i = 0; i < nbSupportsVariables; i++) {
			int variablePosition = supportsVariablePositions[i];
			Variable variable = involvedVariables[variablePosition];
			int nbRemovals = nbValuesToBeSupported[variablePosition];
			// variables whose values are all supported have been discarded from supportsVariablePositions
			assert(nbRemovals != 0);
			nbGlobalValuesToBeSupported -= nbRemovals;
			Domain domain = variable.getDomain();
			Elements elements = domain.getElements();
			// We now have to remove (while checking whether the removal directly provokes a dead-end)
			solver.updateProof(this);
			incrementNbEffectiveRevisionsOf(nbRemovals);
			if(elements.getNbPresentElements() == nbRemovals) { // a dead-end occurs immediately
				propagationTechnique.incrementNbFailuresOf(this, variable, nbRemovals);
				propagationTechnique.setCulprit(variable);
				return false;
			}
			int cnt = 0, index;
			// the iteration over the present elements of the variable domain is unsafe (as we may remove the current value from the domain)
			for(index = elements.getFirstPresent(); cnt < nbRemovals; index = elements.getNextPresent(index)) { // we iterate over all the elements that must be removed
				if(!presents[variablePosition][index]) {
					domain.removeElementAt(index, this); // we remove the corresponding element
					cnt++;
				}
			}

			// The new last absent index is recorded after this constraint's own removals, so they
			// do not trigger a validity check on the next call.
			lastRemoved[variablePosition] = variable.getDomain().getElements().getLastAbsent();
			propagationTechnique.getPropagationSet().updateAfterEffectiveRevisionOf(this, variable, nbRemovals);

		}
		return true;
	}

	/**
	 * This method is called when constraint propagation is launched in order to enforce arc consistency.
	 * It is responsible for enforcing arc consistency, and updating the proof if required.
	 * Returns false if a dead end is encountered
	 */
	@Override
	public boolean isConsistent(Variable eventVariable) {
		SystematicSolver solver = (SystematicSolver) problem.getSolver();
		int level = solver.getCurrentDepth();
		Variable lastPastVariable = solver.getVariableManager().getLastPastVariable();
		int lastAssignedVariablePosition = lastPastVariable == null ? -1 : getPositionOf(lastPastVariable);
		int lastAssignedIndex = lastAssignedVariablePosition == -1 ? -1 : lastPastVariable.getDomain().getUniqueIndex();

		// Rows glastLevel+1 to level are copied from row glastLevel. For example, glastLevel 2 at
		// level 4 copies row 2 into rows 3 and 4. lastRemoved then aliases the row of the current
		// level.
		if(glast) {
			assert(level >= glastLevel);
			for(int level2 = glastLevel+1 ; level2 <= level; level2++)
				System.arraycopy(glastRemoved[glastLevel], 0, glastRemoved[level2], 0, glastRemoved[glastLevel].length);
			lastRemoved = glastRemoved[level];
			glastLevel = level;
		}

		initializeBeforePropagation();


		// we process the simply linked list for finding S+
		firstResidue = -1;
		int previous = -1, current, next;
		for(current = first; current != -1; current = next) {
			next = nexts[current]; // for saving the next position in case of removal
			int[] checkedTuple = extensionStructure.getTuple(current);
			// A tuple must match the value of the last assigned variable when that variable is in
			// the scope.
			boolean valid = lastAssignedVariablePosition == -1 || checkedTuple[lastAssignedVariablePosition] == lastAssignedIndex;
			for(int i = 0; valid && i < nbValidityVariables; i++) {
				int position = validityVariablePositions[i];
				if(!involvedVariables[position].getDomain().hasIndex(checkedTuple[position]))
					valid = false;
			}
			problem.incrementNbValidityChecks();

			// previous is left unchanged because current has been unlinked.
			if(!valid) {
				remove(previous, current, level);

				continue;
			}

			// if we reach this point the tuple is valid
			int nbbefore = nbGlobalValuesToBeSupported;
			// The loop runs backwards so that the swap-remove moves an already visited entry into
			// slot i, and no variable is skipped.
			for(int i = nbSupportsVariables -1 ; i >=0; i--) {
				int position = supportsVariablePositions[i];
				if(!presents[position][checkedTuple[position]]) {
					nbGlobalValuesToBeSupported--;
					nbValuesToBeSupported[position]--;
					if(nbValuesToBeSupported[position] == 0)
						supportsVariablePositions[i] = supportsVariablePositions[--nbSupportsVariables]; // the variable no longer needs supports
					presents[position][checkedTuple[position]] = true;
				}
			}

			if(residuesBefore && nbbefore > nbGlobalValuesToBeSupported) // as some values have been supported, the tuple is stored as a residue
				storeResidue(previous, current);
			else
				previous = current;
		}

		if(residuesBefore && firstResidue != -1) { // we restore the list
			nexts[lastResidue] = first;
			if(first == -1)
				last = lastResidue;
			first = firstResidue;
		}

		return updateDomains();
	}

}
