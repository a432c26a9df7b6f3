package norvetix.propagation.supportManagers.supportUnits;

/**
 * 
 * We use a special stack for managing the supports of the ternary constraints.
 * 
 */
public class StackOfSupports {

	/**
	 * 
	 * The head of the stack.
	 * 
	 */
	Cell top;

	/**
	 * 
	 * A private cell for the internal representation of the stack.
	 * 
	 */
	class Cell {

		/**
		 * 
		 * The saved support.
		 * 
		 */
		int[] lastInternSupport;

		/**
		 * 
		 * The retaining depth of the support.
		 * 
		 */
		int depth;

		/**
		 * 
		 * The precedent cell in the stack.
		 * 
		 */
		Cell previous;

		/**
		 * 
		 * The following cell in the stack.
		 * 
		 */
		Cell next;

		/**
		 * 
		 * Creates a new cell with the specified support and depth.
		 * 
		 * @param supportTuple
		 *            The support.
		 * @param newDepth
		 *            The retaining depth.
		 * @param previousCell
		 *            The precedent cell.
		 * 
		 */
		Cell(int[] supportTuple, int newDepth, Cell previousCell) {
			// The tuple is copied, so later changes to the caller's array do not alter the saved
			// support.
			lastInternSupport = supportTuple.clone();
			depth = newDepth;
			previous = previousCell;
			// If the previous cell is not null, it is updated accordingly.
			if (previous != null)
				previous.next = this;
		}

		/**
		 * 
		 * Initializes the internal supports and depth of the cell.
		 * 
		 * @param supportTuple
		 *            The new support.
		 * @param newDepth
		 *            The new retaining depth.
		 * 
		 */
		void initWith(int[] supportTuple, int newDepth) {
			// A recycled cell keeps its array, so the new tuple must be at least as long as the
			// first one stored in it.
			for (int i = 0; i < lastInternSupport.length; i++)
				lastInternSupport[i] = supportTuple[i];
			depth = newDepth;
		}
		
	}

	/**
	 * 
	 * Initializes the stack.
	 * 
	 */
	void initialize() {
		// Cells are dropped, not recycled, after a reset; the next push allocates fresh ones.
		top = null;
	}

	/**
	 * 
	 * Pushes a new support at a specified depth into this stack.
	 * 
	 * @param supportTuple
	 *            The new support.
	 * @param depth
	 *            The retaining depth of the new support.
	 * 
	 */
	void push(int[] supportTuple, int depth) {
		if (top != null) {
			// There is already a previous top element.
			if (top.depth == depth)
				// But it is found at the same depth, no need to update it !
				return;
			// Cells above top stay linked through next after popping, so they can be reused
			// without new allocation.
			if (top.next != null) {
				// So we can recycle a cell which was previously allocated.
				top = top.next;
				top.initWith(supportTuple, depth);
				return;
			}
		}
		// In other cases, a new cell is created and becomes the new top.
		top = new Cell(supportTuple, depth, top);
	}

	/**
	 * 
	 * Returns a reference to the support valid at a specified depth. The
	 * cells above the found one are popped.
	 * 
	 * @param depth
	 *            The considered depth.
	 * @return The searched support (<code>null</code> if there is no
	 *         support).
	 * 
	 */
	int[] getSupportValidAt(int depth) {
		while (top != null) {
			// Strictly below the given depth: a support saved at exactly this depth is popped as
			// well.
			if (top.depth < depth)
				return top.lastInternSupport;
			// Popped cells stay reachable through next and are reused by push.
			top = top.previous;
		}
		// No support valid for this depth (here, top == null)
		return null;
	}
	
	/**
	 * 
	 * Return the depth of the support which is saved at the top of the stack.
	 * 
	 */
	int getDepthAtTop() {
		// Throws NullPointerException when the stack is empty.
		return top.depth;
	}

}
