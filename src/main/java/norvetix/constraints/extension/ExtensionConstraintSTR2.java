/*
 * Runs STR propagation on the list of valid tuples, like its parent, but keeps a residual list of
 * cells, one for each value newly supported during a scan. Each cell records the tuple that first
 * supported the value and where that tuple sits in the scan. On the next call, computeMin finds
 * the earliest cell whose value has since left its domain. updateUntilMin keeps only earlier cells
 * and marks their values as supported. isConsistent then resumes scanning just after that cell's
 * predecessor tuple instead of from the head, and restore returns all cells to the reserve when
 * backtracking.
 */
package norvetix.constraints.extension;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.SystematicSolver;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint with STR2
////////////////////////////////////////////////////////////////////////////

public final class ExtensionConstraintSTR2 extends ExtensionConstraintSTR {
	// Inner class implementing the concept of "Residual List" (list of residues for each value of the domain of each variable)
	class Cell {
		int variablePosition;
		int index;
		/**
		 * 1-based count of valid tuples met in the scan up to and including the tuple that first
		 * supported value index of the variable at variablePosition.
		 */
		int order;
		/**
		 * The tuple just before that supporting tuple in the valid list, or -1 when the supporting
		 * tuple was the head; scanning resumes at nexts[first].
		 */
		int first;
		Cell next;
		Cell(Cell next) { this.next = next; }

		void set(int variablePosition, int index, int order, int first, Cell next) {
			this.variablePosition = variablePosition;
			this.index = index;
			this.order = order;
			this.first = first;
			this.next = next;
		}
	}

	/**
	 * firstCell to lastCell chain the cells recorded so far; cells are taken from, and given back
	 * to, the reserve starting at firstReserve.
	 */
	Cell firstCell;
	Cell lastCell;
	Cell firstReserve;

	public ExtensionConstraintSTR2(Problem problem, Variable[] variables) {
		super(problem, variables);
		firstCell = null;
		firstReserve = new Cell(null);
		// Together with the cell made just above, this fills the reserve with max + 1 cells.
		int max = domainManager.getNbMaximumValues();
		for(int i = 0; i < max; i++) {
			firstReserve = new Cell(firstReserve);
		}
	}

	@Override
	protected void restore(int level) {
		super.restore(level);
		// Every recorded cell is discarded on backtrack by splicing the whole chain, through
		// lastCell, in front of the reserve.
		if(firstCell != null) {
			lastCell.next = firstReserve;
			firstReserve = firstCell; // the cells go back to the reserve
			firstCell = null;
		}
	}

	Cell TAG = new Cell(null);
	// accumulated number of valid tuples met before the first invalid one
	static int gcpt;

	/**
	 * Returns null when there are no cells, TAG when every cell's value is still in its domain,
	 * and otherwise the removed-value cell with the smallest order; for removed cells with orders
	 * 5 and 2, the one with order 2.
	 */
	private Cell computeMin() { // quite expensive operation
		if(firstCell == null)
			return null;
		Cell min = TAG;
		Cell c = firstCell;
		while(c != null) {
			if(!involvedVariables[c.variablePosition].getDomain().hasIndex(c.index)) {
				if(min == TAG || c.order < min.order) {
					min = c;
				}
			}
			c = c.next;
		}
		return min;
	}

	private void updateUntilMin(Cell min) {
		if(firstCell == null)
			return;
		// With no removed-value cell, or one supported by the head tuple, nothing before the
		// resume point is kept, so every cell is recycled.
		if(min == null || min.first == -1) {
			lastCell.next = firstReserve;
			firstReserve = firstCell; // the cells go back to the reserve
			firstCell = null;
			return;
		}
		Cell c = firstCell;
		firstCell = null;
		while(c != null) {
			Cell next = c.next;
			// Cells for assigned variables, for removed values, or not earlier than min are
			// recycled; the kept ones are relinked in reverse order.
			if(involvedVariables[c.variablePosition].isAssigned() || !involvedVariables[c.variablePosition].getDomain().hasIndex(c.index) || c.order >= min.order) {
				c.next = firstReserve;
				firstReserve = c;
			}
			else {
				// A kept cell's value counts as supported again without rescanning its tuple.
				nbGlobalValuesToBeSupported--;
				nbValuesToBeSupported[c.variablePosition]--;
				presents[c.variablePosition][c.index] = true;
				c.next = firstCell;
				if(firstCell == null) {
					lastCell = c;
				}
				firstCell = c;
			}

			c = next;
		}
	}

	@Override
	public boolean isConsistent(Variable eventVariable) {
		initializeBeforePropagation(); // defined in ExtensionConstraintSTR
		SystematicSolver solver = (SystematicSolver) problem.getSolver();
		int level = solver.getCurrentDepth();
		Variable lastPastVariable = solver.getVariableManager().getLastPastVariable();
		int lastAssignedVariablePosition = lastPastVariable == null ? -1 : getPositionOf(lastPastVariable);
		int lastAssignedIndex = lastAssignedVariablePosition == -1 ? -1 : lastPastVariable.getDomain().getUniqueIndex();
		Cell c = computeMin();
		// No cell's value has been removed, so the method returns true at once with no scan and no
		// domain update.
		if(c == TAG) { // no cell refers to a removed value
			System.out.println("tag for " + this + " eventVariable " + eventVariable);
			return true;
		}

		updateUntilMin(c);

		// For a min cell with order 4, scanning starts at nexts[min.first] with nbSupports at 3,
		// so the next valid tuple gets order 4.
		int previous = c == null ? -1 : c.first;
		int current = previous == -1 ? first : nexts[previous];
		int nbSupports = previous == -1 ? 0 : c.order - 1;
		boolean deb = true;
		int cpt = 0;
		while(current != -1) { // we process the simply linked list for finding S+
			int[] checkedTuple = extensionStructure.getTuple(current);
			boolean valid = true;
			{
				if(fullIteration) {
					if(lastAssignedVariablePosition != -1 && checkedTuple[lastAssignedVariablePosition] != lastAssignedIndex)
						valid = false;
					for(int i = 0; valid && i < nbFutureVariables; i++) {
						int position = futureVariablePositions[i];
						if(!involvedVariables[position].getDomain().hasIndex(checkedTuple[position]))
							valid = false;
					}
					problem.incrementNbValidityChecks();
				}
				else {
					valid = checkValidityOf(checkedTuple); // the method checkValidityOf() may be overriden
				}
			}

			if(valid) {
				nbSupports++;
				for(int i = 0; i < nbFutureVariables; i++) {
					int position = futureVariablePositions[i];
					if(!presents[position][checkedTuple[position]]) {
						nbGlobalValuesToBeSupported--;
						nbValuesToBeSupported[position]--;
						presents[position][checkedTuple[position]] = true;
						Cell cell = firstReserve;
						firstReserve = firstReserve.next;
						cell.set(position, checkedTuple[position], nbSupports, previous, firstCell);
						if(firstCell == null) {
							lastCell = cell;
						}
						firstCell = cell;
					}
				}
				// Counts valid tuples met before the first invalid one; that count is added once
				// to the static gcpt.
				if(deb)
					cpt++;
				if(!fullIteration && nbGlobalValuesToBeSupported == 0)
					return true;
				previous = current;
				current = nexts[current];
				continue;
			}
			if(deb) {
				gcpt+= cpt;
				deb = false;
			}
			// The successor must be read before remove, which relinks nexts[current] into the list
			// of eliminated tuples.
			int next = nexts[current];
			remove(previous, current, level);
			current = next;
		}
		return updateDomains();
	}


	/**
	 * For each cell, scans the valid list and exits the process with status 1 if a tuple fails
	 * checkValidityOf, or if the first tuple holding the cell's value has a position other than
	 * order or a predecessor other than first.
	 */
	private void controlCells() {
		Cell c = firstCell;
		while(c != null) {
			int cpt = 0;
			int previous = -1;
			for(int current = first; current != -1; current = nexts[current]) {
				cpt++;
				int[] checkedTuple = extensionStructure.getTuple(current);
				if(!checkValidityOf(checkedTuple)) {
					System.out.println("pb");
					System.exit(1);
				}
				if(checkedTuple[c.variablePosition] != c.index)
					previous = current;
				else {
					if(cpt != c.order) {
						System.out.println("pb3 " + " position=" + c.variablePosition + "(" + super.involvedVariables[c.variablePosition] + ") index=" + c.index + " cpt=" + cpt + " order=" + c.order + " first=" + c.first );
						System.exit(1);
					}
					if(previous != c.first) {
						System.out.println("pb4");
						System.exit(1);
					}
					break;
				}
			}
			c = c.next;
		}
	}

	/**
	 * Exits the process with status 1 if a tuple before c.first fails checkValidityOf or if
	 * c.first is not in the valid list.
	 */
	private void controlMin(Cell c) {
		if(c == null || c.first == -1)
			return;
		int cpt = 0;
		int it = first;
		for(; it != -1; it = nexts[it]) {
			cpt++;
			int[] checkedTuple = extensionStructure.getTuple(it);
			if(!checkValidityOf(checkedTuple))
				break;
		}

		// the tuples before the one of the cell must be valid
		boolean found = false;
		cpt = 0;
		for(it = first; !found && it != -1; it = nexts[it]) {
			if(it == c.first)
				found = true;
			else {
				int[] checkedTuple = extensionStructure.getTuple(it);
				if(!checkValidityOf(checkedTuple)) {
					System.out.println("pb2 previous  it=" + it);
					System.exit(1);
				}
			}
			cpt++;
		}

		if(!found) {
			System.out.println("pb");
			System.exit(1);
		}
		cpt = 0;
		for(; it != -1; it = nexts[it]) {
			cpt++;
			int[] checkedTuple = extensionStructure.getTuple(it);
			if(!checkValidityOf(checkedTuple))
				break;
		}
	}
}
