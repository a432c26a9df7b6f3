package norvetix.propagation.forward.cpc;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.constraints.extension.structures.ExtensionStructure;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.propagationSets.NewPropagationSet;
import norvetix.propagation.propagationSets.PropagationSet;
import norvetix.propagation.propagationSets.Queue;
import norvetix.solvers.Solver;
import norvetix.tools.elements.Elements;

public class SDC3 extends ConservativePathConsistency {

	@Override
	public boolean guaranteeConsistencyOfValueSingletons() {
		return false;
	}

	// ==================================================================================================
	// ============================================ ATTACHING ===========================================
	// ==================================================================================================

	/** Array containing the constraints. In fact, this array only contains binary constraints, indexed by the ids of their two variables. */
	private Constraint[][] constraintsAccess;

	/** The queue of values (variable,index) on which a singleton test must be performed. */
	private Queue queue;

	/** The queues used to implement dedicated queues for (variable,index). */
	private NewPropagationSet[][] queues;
	
	private Queue removedTuples;

	private Queue queueBis;

	private Queue[][] queuesBis;

	private int[] frontiers;
	

	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		// Construct the array with constraints
		Constraint[] constraints = solver.getConstraints();
		constraintsAccess = new Constraint[solver.getNbVariables()][];
		// Triangular layout: the constraint between ids a > b is stored at [a][b]. Row i has
		// length i, so row 0 is empty.
		for (int i = 0; i < constraintsAccess.length; i++)
			constraintsAccess[i] = new Constraint[i];
		// Counts binary constraints. The total must equal n(n-1)/2, one per pair of variables (for
		// example 6 for 4 variables), or the solver is rejected.
		int cpt = 0;
		for (Constraint constraint : constraints) {
			if (constraint.getArity() != 2)
				continue;
			cpt++;
			int id1 = constraint.getInvolvedVariable(0).getId();
			int id2 = constraint.getInvolvedVariable(1).getId();
			if (id1 > id2)
				constraintsAccess[id1][id2] = constraint;
			else
				constraintsAccess[id2][id1] = constraint;
		}
		// Check that the number of binary constraints equals the number of pairs of variables
		if (cpt != solver.getNbVariables() * (solver.getNbVariables() - 1) / 2)
			throw new IncompatiblePropertiesException();

		removedTuples = new Queue();
		removedTuples.attachTo(this);

		// Initialize and fill the queues
		queue = new Queue();
		queue.attachTo(this);
		queues = new NewPropagationSet[variables.length][];
		for (int i = 0; i < queues.length; i++) {
			// Indexed by value index, so sized to the largest domain size a variable can have.
			queues[i] = new NewPropagationSet[variables[i].getDomain().getMaximumSize()];
			for (int j = 0; j < queues[i].length; j++) {
				queues[i][j] = new NewPropagationSet();
				queues[i][j].attachTo(this);
			}
		}

		queueBis = new Queue();
		queueBis.attachTo(this);

		queuesBis = new Queue[variables.length][];
		for (int i = 0; i < queuesBis.length; i++) {
			queuesBis[i] = new Queue[variables[i].getDomain().getMaximumSize()];
			for (int j = 0; j < queuesBis[i].length; j++) {
				queuesBis[i][j] = new Queue();
				queuesBis[i][j].attachTo(this);
			}
		}

		frontiers = new int[variables.length];
	}

	// ==================================================================================================
	// ========================================= CONSERVATIVE CONSISTENCY ===============================
	// ==================================================================================================

	/**
	 * Handles the removal of the tuple (variable1,index1,variable2,index2)
	 * 
	 * Updates constraints accordingly for every other variable3
	 * - the constraint relative to variable1 and variable3 is updated
	 * - the constraint relative to variable2 and variable3 is updated
	 * - the tuples involving (variable3,index3) that have lost their last support are removed one by one
	 */
	private void removeTuple(Variable variable1, int uindex1, Variable variable2, int uindex2, boolean first) {
		// ======= First, get the constraint(s) and simplify condition that currentTuple of (intermediate) constraints is updated ========
		int idVar1 = variable1.getId();
		Elements elements1 = variable1.getDomain().getElements();
		int idVar2 = variable2.getId();
		Elements elements2 = variable2.getDomain().getElements();
		// Lookups always index with the larger id first, as required by the triangular layout.
		Constraint constraint1 = (idVar2 > idVar1) ? constraintsAccess[idVar2][idVar1] : constraintsAccess[idVar1][idVar2];
		int[] tuple1 = constraint1.getTupleManager().getLocalTuple();
		int pos1 = constraint1.getInvolvedVariable(0) == variable1 ? 0 : 1;
		int bro1 = pos1 == 0 ? 1 : 0;
		constraint1.getTupleManager().setCurrentTuple(tuple1);
		// ======= Second, enqueue the values concerned by the removal for new singleton tests ========
		if (!first && !queues[idVar1][uindex1].isPresent(variable2)) {
			queue.add(variable1, uindex1);
			queues[idVar1][uindex1].add(variable2);
		}
		if (!queues[idVar2][uindex2].isPresent(variable1)) {
			queue.add(variable2, uindex2);
			queues[idVar2][uindex2].add(variable1);
		}
		for (Variable variable3 : variables) {
			if (variable3 == variable1 || variable3 == variable2)
				continue;
			// ======= Third, get the constraints involving variable3 ========
			int idVar3 = variable3.getId();
			Constraint constraint2 = (idVar3 > idVar1) ? constraintsAccess[idVar3][idVar1] : constraintsAccess[idVar1][idVar3];
			Constraint constraint3 = (idVar3 > idVar2) ? constraintsAccess[idVar3][idVar2] : constraintsAccess[idVar2][idVar3];
			// ======= Fourth, adjust constraints accordingly ========
			int[] tuple2 = constraint2.getTupleManager().getLocalTuple();
			int pos2 = constraint2.getInvolvedVariable(0) == variable1 ? 0 : 1;
			int bro2 = pos2 == 0 ? 1 : 0;
			tuple2[pos2] = uindex1;
			constraint2.getTupleManager().setCurrentTuple(tuple2);

			int[] tuple3 = constraint3.getTupleManager().getLocalTuple();
			int pos3 = constraint3.getInvolvedVariable(0) == variable2 ? 0 : 1;
			int bro3 = pos3 == 0 ? 1 : 0;
			tuple3[pos3] = uindex2;
			constraint3.getTupleManager().setCurrentTuple(tuple3);
			// ======= Fifth, handle all (variable3, uindex3) ========
			Elements elements3 = variable3.getDomain().getElements();
			for (int uindex3 = elements3.getFirstPresent(); uindex3 != -1; uindex3 = elements3.getNextPresent(uindex3)) {
				// The support searches below overwrite tuple2[pos2] and tuple3[pos3], so all four
				// positions are reset for each uindex3. The arrays are the current tuples of their
				// constraints, so checkCurrentTupleOfAssistant reads these writes directly.
				tuple2[pos2] = uindex1;
				tuple2[bro2] = uindex3;
				tuple3[pos3] = uindex2;
				tuple3[bro3] = uindex3;
				// Only values (variable3,uindex3) compatible with both (variable1,uindex1) and
				// (variable2,uindex2) can have lost their path support through the removed tuple.
				if (!constraint2.checkCurrentTupleOfAssistant() || !constraint3.checkCurrentTupleOfAssistant())
					continue;
				// ======= Sixth, check that ((variable2,uindex2),(variable3,uindex3)) has another support on variable1 ========
				boolean found = false;
				// Looks for another value of variable1, besides uindex1, that is compatible with
				// both (variable2,uindex2) and (variable3,uindex3).
				tuple1[bro1] = uindex2;
				tuple2[bro2] = uindex3;
				for (int cpt1 = elements1.getFirstPresent(); cpt1 != -1; cpt1 = elements1.getNextPresent(cpt1))
					if (cpt1 != uindex1) {
						tuple1[pos1] = cpt1;
						if (!constraint1.checkCurrentTupleOfAssistant())
							continue;
						tuple2[pos2] = cpt1;
						if (constraint2.checkCurrentTupleOfAssistant()) {
							found = true;
							break;
						}
					}
				if (!found) { // removal of the tuple ((variable2,uindex2),(variable3,uindex3))
					assert (elements2.isPresent(uindex2) && elements3.isPresent(uindex3));
					// A cascade entry is recorded only when removeTuple returns true.
					// queuesBis[variable2][uindex2] holds the partners whose tuple with it was
					// removed.
					if (constraint3.removeTuple(tuple3)) {
						queueBis.add(variable2, uindex2);
						queuesBis[variable2.getId()][uindex2].add(variable3, uindex3);
					}
				}
				// ======= Similarly check that ((variable1,uindex1),(variable3,uindex3)) has another support on variable2 ========
				found = false;
				// The previous search left tuple1[pos1] at some cpt1, so it is set back to uindex1
				// before searching variable2.
				tuple1[pos1] = uindex1;
				tuple3[bro3] = uindex3;
				for (int cpt2 = elements2.getFirstPresent(); cpt2 != -1; cpt2 = elements2.getNextPresent(cpt2))
					if (cpt2 != uindex2) {
						tuple1[bro1] = cpt2;
						if (!constraint1.checkCurrentTupleOfAssistant())
							continue;
						tuple3[pos3] = cpt2;
						if (constraint3.checkCurrentTupleOfAssistant()) {
							found = true;
							break;
						}
					}
				if (!found) {
					// The first search may have left tuple2[pos2] at a cpt1, so the exact tuple to
					// remove is rebuilt.
					tuple2[pos2] = uindex1;
					tuple2[bro2] = uindex3;
					assert (elements1.isPresent(uindex1) && elements3.isPresent(uindex3));
					if (constraint2.removeTuple(tuple2)) {
						queueBis.add(variable1, uindex1);
						queuesBis[variable1.getId()][uindex1].add(variable3, uindex3);
					}
				}
			}
		}
	}

	/**
	 * Removes, from the binary extension constraints involving variable, the tuples pairing (variable,uindex) with the values removed during the singleton test.
	 */
	private void removeConservativelyTuplesFrom(Variable variable, int uindex) {
		assert (removedTuples.size() == 0);
		// ============================        For all constraints involving variable        ===========================
		for (Constraint constraint : variable.getInvolvingConstraints()) {
			if (constraint.getArity() != 2 || !(constraint instanceof ExtensionConstraint))
				continue;
			// ============================  find removed tuples of this constraint ===========================
			int variablePosition = (constraint.getInvolvedVariable(0) == variable ? 0 : 1);
			int brotherPosition = (variablePosition == 0 ? 1 : 0);
			Variable brotherVariable = constraint.getInvolvedVariable(brotherPosition);
			int[] tmp = constraint.getTupleManager().getLocalTuple();
			tmp[variablePosition] = uindex;
			Elements brotherElements = brotherVariable.getDomain().getElements();
			// Visits the brother values removed during the singleton test, newest first, and stops
			// at those with absent level 0. The pairs (variable,uindex)-(brother,index) are
			// removed from the constraint. A pair that removeTuple reports false for (already
			// disallowed) is not propagated.
			for (int brotherIndex = brotherElements.getLastAbsent(); brotherIndex != -1 && brotherElements.getAbsentLevelOf(brotherIndex) != 0; brotherIndex = brotherElements.getPrevAbsent(brotherIndex)) {
				tmp[brotherPosition] = brotherIndex;
				if (constraint.removeTuple(tmp))
					removedTuples.add(brotherVariable, brotherIndex);
			}
		}
	}

	/**
	 * Performs a singleton test on the specified (variable,uindex) starting from current state of problem. When full is equal to true, a complete propagation is performed after the assignment.
	 * Otherwise, only the modifications recorded in the dedicated queue of (variable,uindex) are taken into account.
	 */
	protected void performSingletonTest(Variable variable, int uindex, boolean full) {
		nbSingletonTests++;
		// Removals made inside the test are undone, so the global counter is restored to its value
		// from before the test.
		int before = Domain.getNbValuesRemoved();
		// ================================  assign (variable,index)  ====================================
		solver.doAssignment(variable, uindex);
		assert (propagationSet.size() == 0);
		// ================================ quickly prepare a new propagation set ===========================

		PropagationSet ps = propagationSet;
		// Swaps in the dedicated set of (variable,uindex), so a partial test only sees the changes
		// recorded for that value. The original set is put back before returning.
		propagationSet = queues[variable.getId()][uindex];
		// ====================================  enforce consistency ========================================
		boolean consistent = true;
		if (!full) {
			((NewPropagationSet) propagationSet).updateCounters();
			// ========================== simply check the consistency of the queue ==========================

			int idVar1 = variable.getId();
			for (Variable variable2 : variables) {
				if (variable2 != variable) {
					int idVar2 = variable2.getId();
					Constraint constraint = (idVar2 > idVar1) ? constraintsAccess[idVar2][idVar1] : constraintsAccess[idVar1][idVar2];
					int[] tuple = constraint.getTupleManager().getLocalTuple();
					int pos = constraint.getInvolvedVariable(0) == variable ? 0 : 1;
					int bro = pos == 0 ? 1 : 0;
					tuple[pos] = uindex;
					constraint.getTupleManager().setCurrentTuple(tuple);
					Domain domain = variable2.getDomain();
					Elements elements = domain.getElements();
					// Filters each other domain directly against the binary constraint with
					// variable fixed to uindex. A domain that becomes empty makes the test fail.
					for (int index2 = elements.getFirstPresent(); index2 != -1; index2 = elements.getNextPresent(index2)) {
						tuple[bro] = index2;
						if (!constraint.checkCurrentTupleOfAssistant())
							domain.removeElementAt(index2);
					}
					if (elements.getNbPresentElements() == 0) {
						consistent = false;
						break;
					}
				}
			}
			consistent = consistent && checkConsistencyOfPropagationSet();
		} else {
			consistent = super.checkConsistencyAfterAssignmentOf(variable);
			// The value has just been fully tested, so any pending entry for it is dropped. In
			// partial mode the caller has already dequeued it.
			queue.remove(variable, uindex);
		}
		// ================================= restore old propagation set ============================
		assert (propagationSet.size() == 0);
		propagationSet = ps;

		assert (!consistent || controlConsistency(false)) : "problem after singleton test: " + variable + " = " + uindex;

		// Must run before the assignment is undone, because it reads the removal levels the test
		// left on the brother domains.
		if (consistent)
			removeConservativelyTuplesFrom(variable, uindex);
		// ================================ undo singleton test (variable,index) ============================
		solver.undoAssignmentOf(variable);
		solver.undoPropagationOf(variable);
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
		Domain.setNbValuesRemoved(before);
		assert !(queue.isPresent(variable, uindex));
		if (consistent) {
			// After the undo, each tuple removed conservatively is propagated to third variables.
			// first is true so that the value just tested is not put back in the queue.
			while (removedTuples.size() > 0) {
				Variable variable2 = removedTuples.getVariable(0);
				int index2 = removedTuples.getIndex(0);
				removedTuples.remove(0);
				assert (variable2.getDomain().hasIndex(index2));
				removeTuple(variable, uindex, variable2, index2, true);
			}
			// Drains the cascade: removeTuple may remove further tuples and record them in
			// queueBis/queuesBis, and these are handled until none remain.
			while (queueBis.size() > 0) {
				Variable variable1 = queueBis.getVariable(0);
				int index1 = queueBis.getIndex(0);
				queueBis.remove(0);

				Queue queueTer = queuesBis[variable1.getId()][index1];
				while (queueTer.size() > 0) {
					Variable variable2 = queueTer.getVariable(0);
					int index2 = queueTer.getIndex(0);
					queueTer.remove(0);
					removeTuple(variable1, index1, variable2, index2, false);
				}
			}
		} else {
			assert removedTuples.size() == 0;
			// ================================  remove uindex from domain of variable ====================================
			nbEffectiveSingletonTests++;
			// Removed after the undo, so the pruning takes place at the current level and not
			// inside the test.
			variable.getDomain().removeElementAt(uindex);
		}
	}

	/**
	 * Fill initially the queues with the prunings computed by singleton test.
	 * 
	 * @return <code>true</code> if the initialization succeeds without any domain wipe-out
	 * 
	 **/
	private boolean initialize() {
		for (Variable variable : variables) {
			Domain domain = variable.getDomain();
			Elements elements = domain.getElements();
			for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
				performSingletonTest(variable, index, true);
				if (!variable.getDomain().hasIndex(index)) {
					if (variable.getCurrentDomainSize() == 0) {
						culprit = variable;
						return false;
					}
					// A value removed by its test is refuted and propagated. Then every value
					// compatible with it, or with anything pruned as a result, is queued for a new
					// test.
					if (!updateQueuesWhenValueRemoved(variable, index))
						return false;
				}
				// On interruption the method returns true with the queue not fully processed.
				if (solver.getResolution().isFinished()) // interruption
					return true;
			}
		}
		System.out.println(" END init SPACE3 : nbValuesRemoved=" + Domain.getNbValuesRemoved() + " nbTuplesRemoved=" + ExtensionStructure.getNbTuplesRemoved() + " nbSC=" + nbSingletonTests);
		return true;
	}


	/**
	 * Updates the queues when (variable1,index1) is removed: the values compatible with it are enqueued.
	 */
	private void updateQueuesWrt(Variable variable1, int index1) {
		int idVar1 = variable1.getId();
		for (Variable variable2 : variables) {
			if (variable2 == variable1)
				continue;
			int idVar2 = variable2.getId();
			Constraint constraint = (idVar2 > idVar1) ? constraintsAccess[idVar2][idVar1] : constraintsAccess[idVar1][idVar2];
			int[] tuple = constraint.getTupleManager().getLocalTuple();
			int pos = constraint.getInvolvedVariable(0) == variable1 ? 0 : 1;
			int bro = pos == 0 ? 1 : 0;
			tuple[pos] = index1;
			constraint.getTupleManager().setCurrentTuple(tuple);
			Elements elements = variable2.getDomain().getElements();
			for (int index2 = elements.getFirstPresent(); index2 != -1; index2 = elements.getNextPresent(index2)) {
				tuple[bro] = index2;
				if (constraint.checkCurrentTupleOfAssistant() && !queues[idVar2][index2].isPresent(variable1)) {
					queue.add(variable2, index2);
					queues[idVar2][index2].add(variable1);
				}
			}
		}
	}

	/**
	 * Updates the queues when (variable1,index1) is removed, as well as for the values removed by the subsequent propagation.
	 */
	private boolean updateQueuesWhenValueRemoved(Variable variable1, int index1) {
		for (int i = 0; i < variables.length; i++) {
			// Saves the last absent index of every variable before propagating. It can be -1 when
			// nothing is absent, and the walk below then runs to the end of the list.
			frontiers[i] = variables[i].getDomain().getElements().getLastAbsent();
		}
		if (!super.checkConsistencyAfterRefutationOf(variable1, solver.getCurrentDepth() + 1))
			return false;
		// ===============================  update the queues from removal of variable,index ===============================
		updateQueuesWrt(variable1, index1);
		// ==========================  update the queues from prunings done by AC from it ==================================
		for (int i = 0; i < variables.length; i++) {
			Elements elements = variables[i].getDomain().getElements();
			// Walks each absent list backwards from its newest removal down to the frontier saved
			// before propagation, so only values removed by this refutation and its propagation
			// are visited. This relies on getLastAbsent returning the most recently removed value.
			for (int j = elements.getLastAbsent(); j != frontiers[i]; j = elements.getPrevAbsent(j)) {
				updateQueuesWrt(variables[i], j);
			}
		}
		return true;
	}

	@Override
	public boolean checkConservativeConsistency() {
		queue.clear();
		if (!initialize())
			return false;
		while (queue.size() > 0) {
			// ================================  get a value to be tested ====================================
			Variable variable = queue.getVariable(0);
			int index = queue.getIndex(0);
			queue.remove(0);
			// Values removed after they were enqueued are skipped.
			if (!(variable.getDomain().hasIndex(index)))
				continue;
			// ================================ conservatively enforce consistency using SAC ====================================
			performSingletonTest(variable, index, false);
			if (!variable.getDomain().hasIndex(index)) {
				if (variable.getCurrentDomainSize() == 0) {
					culprit = variable;
					return false;
				}
				if (!updateQueuesWhenValueRemoved(variable, index))
					return false;
			}
			if (solver.getResolution().isFinished()) // interruption
				return true;
		}
		return true;
	}

}
