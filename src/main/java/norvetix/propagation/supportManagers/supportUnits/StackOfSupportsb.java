package norvetix.propagation.supportManagers.supportUnits;

/**
 * 
 * We use a special stack for managing the supports of the ternary
 * constraints.
 * 
 */
public class StackOfSupportsb {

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
		int lastInternSupport;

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
		 * @param support
		 *            The support.
		 * @param newDepth
		 *            The retaining depth.
		 * @param previousCell
		 *            The precedent cell.
		 * 
		 */
		Cell(int support, int newDepth, Cell previousCell) {
			// A single int support, stored by value, so no copy is needed.
			lastInternSupport = support;
			depth = newDepth;
			previous = previousCell;
			// If the previous cell is not null, it is updated
			// accordingly.
			if (previous != null)
				previous.next = this;
		}

		/**
		 * 
		 * Initializes the internal supports and depth of the cell.
		 * 
		 * @param support
		 *            The new support.
		 * @param newDepth
		 *            The new retaining depth.
		 * 
		 */
		void initWith(int support, int newDepth) {
			lastInternSupport = support;
			depth = newDepth;
		}
				
	}

	/**
	 * 
	 * Initializes the stack.
	 * 
	 */
	void initialize() {
		top = null;
	}

	/**
	 * 
	 * Pushes a new support at a specified depth into this stack.
	 * 
	 * @param support
	 *            The new support.
	 * @param depth
	 *            The retaining depth of the new support.
	 * 
	 */
	void push(int support, int depth) {
		if (top != null) {
			// There is already a previous top element.
			assert top.depth <= depth;
			// At the same depth the newest support replaces the saved one.
			if (top.depth == depth) {
				// But it is found at the same depth, so not need to
				// add it, only to update it !
				top.lastInternSupport = support;
				return;
			}
			// Cells above top stay linked through next after popping, so they can be reused
			// without new allocation.
			if (top.next != null) {
				// So we can recycle a cell which was previously
				// allocated.
				top = top.next;
				top.initWith(support, depth);
				return;
			}
		}
		// In other cases, a new cell is created and becomes the new top.
		top = new Cell(support, depth, top);
	}

	/**
	 * 
	 * Returns the support valid at a specified depth. The cells above the
	 * found one are popped.
	 * 
	 * @param depth
	 *            The considered depth.
	 * @return The searched support (<code>-1</code> if there is no
	 *         support).
	 * 
	 */
	int getSupportValidAt(int depth) {
		while (top != null) {
			// Non-strict, unlike the array variant: a support saved at exactly this depth is still
			// valid.
			if (top.depth <= depth)
				return top.lastInternSupport;
			top = top.previous;
		}
		// No support valid for this depth (here, top == null)
		return -1;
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
