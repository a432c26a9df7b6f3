package norvetix.constraints.extension;

import norvetix.constraints.extension.structures.ExtensionStructure;
import norvetix.constraints.extension.structures.TuplesList;
import norvetix.constraints.global.GlobalConstraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.exceptions.MissingImplementationException;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.elements.Elements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint with STR
////////////////////////////////////////////////////////////////////////////

public class ExtensionConstraintSTR extends ExtensionConstraint implements GlobalConstraint {
	// the constraints whose lists of tuples must be restored when backtracking
	protected static List<ExtensionConstraintSTR> staticConstraints;

	/**
	 * Restores every constraint registered in staticConstraints at the given level. It does
	 * nothing if no STR constraint has been built yet.
	 */
	public static void updateWhenBacktracking(int level) {
		if(staticConstraints == null)
			return;
		for(ExtensionConstraintSTR ec: staticConstraints)
			ec.restore(level);
	}

	// to obtain various implementations of STR, depending on the fields that are set
	protected boolean fullIteration = true;
	protected boolean reinsertBefore; // reinsert removed tuples before (other ones) or after (residues if set)
	protected boolean residuesBefore; // residues of tuple are first reinserted or not

	protected int first, last; // for the simply linked list of valid tuples (for the current first, last and next values)
	protected int[] nexts; // for the links of the simply linked list of valid tuples
	private int[] headsOfEliminatedTuples; // the first element of the simply linked list of invalid tuples for a given depth in the search
	private int[] tailsOfEliminatedTuples; // the last element of the simply linked list of invalid tuples for a given depth in the search

	protected boolean[][] presents; // presents[x][a] indicates if a support has been found for the value a of the variable at position x
	protected int nbFutureVariables; // the number of (future) variable involved in the constraint
	protected int[] futureVariablePositions; // to store the position of (future) variables involved in the constraint
	protected int nbGlobalValuesToBeSupported; // the number of values (of future domains) that need an active support (resetted from one instantation of isConsistent to another one)
	protected int[] nbValuesToBeSupported; // for each future variable, the number of values that need to be supported for the variable             
	protected TuplesList extensionStructure; // the extension structure (necessarily an instance of TuplesList)
	protected int firstResidue, lastResidue;

	// reinserts the tuples that have been eliminated at the given level
	protected void restore(int level) {
		// Nothing was eliminated at this level. tailsOfEliminatedTuples[level] is only read when
		// the head is not -1.
		if(headsOfEliminatedTuples[level] == -1)
			return;
		// The eliminated chain is put in front of the valid tuples. If the valid list was empty,
		// its tail also becomes the new last.
		if(reinsertBefore) {
			nexts[tailsOfEliminatedTuples[level]] = first;
			if(first == -1)
				last = tailsOfEliminatedTuples[level];
			first = headsOfEliminatedTuples[level];
		}
		else {
			// The eliminated chain is appended after last. If the valid list was empty, it becomes
			// the whole list.
			if(first != -1)
				nexts[last] = headsOfEliminatedTuples[level];
			else
				first = headsOfEliminatedTuples[level];
			last = tailsOfEliminatedTuples[level];
		}
		// This marks the level as empty, so a second restore of the same level does nothing.
		headsOfEliminatedTuples[level] = -1;
	}

	@Override
	protected ExtensionStructure buildExtensionStructure() {
		return new TuplesList(this);
	}

	/********************************************************************************
	 * Constructors
	 ********************************************************************************/

	public ExtensionConstraintSTR(Problem problem, Variable[] variables) {
		super(problem, variables);

		// The shared registry is restarted when its first entry belongs to another problem, so a
		// new problem never restores the tuple lists of an earlier one.
		if(staticConstraints == null || staticConstraints.get(0).getProblem() != problem)
			staticConstraints = new ArrayList<ExtensionConstraintSTR>();
		staticConstraints.add(this);

		// Variant 1 stops scanning once every value is supported. Variant 2 also puts restored
		// tuples in front. Variant 3 puts them behind and moves residues to the front. Any other
		// value keeps the defaults (full scan, restored tuples appended).
		int variant = ConfigurationManager.getInt(problem.getLevelInResolution(), "problem/extension", "variant");
		if(variant == 1) {
			fullIteration = false;
		}
		else if(variant == 2) {
			fullIteration = false;
			reinsertBefore = true;
		}
		else if(variant == 3) {
			fullIteration = false;
			reinsertBefore = false;
			residuesBefore = true;
		}
		ConfigurationManager.getString(0, "preprocessing/propagationTechnique/supportManager", "class");
	}

	/**
	 * This builds the valid list over all tuples in storage order. For example, with 3 tuples
	 * nexts = {1, 2, -1}, first = 0 and last = 2. With zero tuples nexts[-1] would throw, hence
	 * the assert.
	 */
	protected void manageSharing() {
		this.extensionStructure = (TuplesList) super.extensionStructure; // we necessarily have a TuplesList
		assert(extensionStructure.getTuples().length > 0);
		this.first = 0;
		this.nexts = new int[extensionStructure.getTuples().length]; 
		for(int i = 0; i < nexts.length; i++)
			nexts[i] = i+1;
		nexts[nexts.length-1] = -1;
		this.last = nexts.length - 1;

		// These arrays are indexed by search depth, so valid levels are 0 to the number of
		// variables.
		headsOfEliminatedTuples = new int[getProblem().getNbVariables() + 1];
		Arrays.fill(headsOfEliminatedTuples, -1);
		tailsOfEliminatedTuples = new int[getProblem().getNbVariables() + 1];
		Arrays.fill(tailsOfEliminatedTuples, -1);

		this.presents = new boolean[involvedVariables.length][];
		for(int i = 0; i < presents.length; i++)
			presents[i] = new boolean[involvedVariables[i].getDomain().getMaximumSize()];

		this.futureVariablePositions = new int[involvedVariables.length];
		this.nbValuesToBeSupported = new int[involvedVariables.length];

	}

	/**
	 * Only allowed tuples are supported. manageSharing must run after super.setSupports because it
	 * reads the structure built there.
	 */
	@Override
	public void setSupports(int[][] tuples, boolean allowedTuples) {
		if(!allowedTuples)
			throw new IncompatiblePropertiesException();
		super.setSupports(tuples, allowedTuples);
		manageSharing();
	}

	/********************************************************************************
	 * Methods for propagation
	 ********************************************************************************/

	protected void initializeBeforePropagation() {
		// This resets per-call counters. Each future variable starts with all its current values
		// unsupported.
		nbGlobalValuesToBeSupported = 0;
		nbFutureVariables = 0;
		for(Variable variable = getFirstFutureVariable(); variable != null; variable = getNextFutureVariableAfter(variable)) {
			int variablePosition = getPositionOf(variable);
			nbGlobalValuesToBeSupported += variable.getCurrentDomainSize();
			nbValuesToBeSupported[variablePosition] = variable.getCurrentDomainSize();
			futureVariablePositions[nbFutureVariables++] = variablePosition;
			Arrays.fill(presents[variablePosition], false); // for each variable involved in the constraint, we set each corresponding element of presents to false
		}
	}

	/**
	 * Unlinks current from the valid list, where previous is its predecessor (-1 when current is
	 * first). It then pushes current onto the eliminated list of this level, and the first tuple
	 * pushed there becomes the tail.
	 */
	protected void remove(int previous, int current, int level) {
		if(previous == -1) // i.e., we remove the first valid tuple
			first = nexts[current];
		else
			// the removed valid tuple was not the first one
			nexts[previous] = nexts[current];
		if(nexts[current] == -1) // i.e., we remove the last valid tuple
			last = previous;

		// we add the removed tuple to the simply linked list of invalid tuples
		nexts[current] = headsOfEliminatedTuples[level];
		if(headsOfEliminatedTuples[level] == -1)
			tailsOfEliminatedTuples[level] = current;
		headsOfEliminatedTuples[level] = current;
	}

	/**
	 * Same unlinking as remove, but the tuple is pushed onto the residue list instead. The
	 * residues end up in reverse order of discovery.
	 */
	protected void storeResidue(int previous, int current) {
		if(previous == -1) // i.e., we remove the first valid tuple
			first = nexts[current];
		else
			// the removed valid tuple was not the first one
			nexts[previous] = nexts[current];
		if(nexts[current] == -1) // i.e., we remove the last valid tuple
			last = previous;
		nexts[current] = firstResidue;
		if(firstResidue == -1)
			lastResidue = current;
		firstResidue = current;
	}

	/**
	 * Removes every value left unsupported. It returns false, without removing anything, when some
	 * future domain would become empty. The loop ends early once no value remains unsupported.
	 */
	protected boolean updateDomains() {
		// we have to remove values of future domains that are not supported (using the elements in presents)
		SystematicSolver solver = (SystematicSolver) problem.getSolver();
		ForwardPropagationTechnique propagationTechnique = (ForwardPropagationTechnique) solver.getCurrentPropagationTechnique();

		for(Variable variable = getFirstFutureVariable(); nbGlobalValuesToBeSupported > 0 && variable != null; variable = getNextFutureVariableAfter(variable)) {
			int variablePosition = getPositionOf(variable);
			int nbRemovals = nbValuesToBeSupported[variablePosition];
			if(nbRemovals == 0)
				continue; // all values of the variable are supported
			// nbRemovals is the count of unsupported values of this variable. The inner loop stops
			// as soon as that many have been removed.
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

		// The valid list is scanned once. Invalid tuples are moved to the eliminated list of the
		// current depth, so backtracking below this depth brings them back.
		initializeBeforePropagation();
		SystematicSolver solver = (SystematicSolver) problem.getSolver();
		int level = solver.getCurrentDepth();
		Variable lastPastVariable = solver.getVariableManager().getLastPastVariable();
		int lastAssignedVariablePosition = lastPastVariable == null ? -1 : getPositionOf(lastPastVariable);
		int lastAssignedIndex = lastAssignedVariablePosition == -1 ? -1 : lastPastVariable.getDomain().getUniqueIndex();

		// we process the simply linked list for finding S+
		int cpt = 0;
		firstResidue = -1;
		int previous = -1, current, next;
		for(current = first; current != -1; current = next) {
			// nexts[current] is saved here because remove and storeResidue overwrite it.
			next = nexts[current]; // for saving the next position in case of removal
			int[] checkedTuple = extensionStructure.getTuple(current);
			boolean valid = true;
			{
				valid = checkValidityOf(checkedTuple); // the method checkValidityOf() may be overriden
			}
			if(valid) {
				int nbbefore = nbGlobalValuesToBeSupported;
				for(int i = 0; i < nbFutureVariables; i++) {
					int position = futureVariablePositions[i];
					if(!presents[position][checkedTuple[position]]) {
						nbGlobalValuesToBeSupported--;
						nbValuesToBeSupported[position]--;
						presents[position][checkedTuple[position]] = true;
					}
				}

				// previous only advances when current stays in place. After remove or
				// storeResidue, current is no longer in the list.
				if(residuesBefore && nbbefore > nbGlobalValuesToBeSupported) // as some values have been supported, the tuple is stored as a residue
					storeResidue(previous, current);
				else
					previous = current;
				if(!fullIteration) {
					if(nbGlobalValuesToBeSupported == 0)
						break;
				}
			}
			else {
				remove(previous, current, level);
				cpt++;
			}
		}

		// The residue chain is spliced in front of the remaining valid tuples.
		if(residuesBefore && firstResidue != -1) { // we restore the list
			nexts[lastResidue] = first;
			if(first == -1)
				last = lastResidue;
			first = firstResidue;
		}

		return updateDomains();
	}

	public void updateElement(Document document, Element constraintElement, boolean canonicalForm) {
		throw new MissingImplementationException();
	}

}
