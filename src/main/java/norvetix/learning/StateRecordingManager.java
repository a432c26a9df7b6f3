package norvetix.learning;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

/**
 * This is the root class of the managers that record, during search, the states (domains of the
 * variables, reduced by a reduction operator) of the nodes whose subtrees have been proved
 * unsatisfiable, in order to prune the nodes whose states have already been recorded. Only the nodes
 * reached by a positive decision are recorded.
 */
public abstract class StateRecordingManager {

	/** The key of a (reduced) state: the ids of the remaining variables and the bits of their domains. */
	public static final class Key {

		private final long[] words;

		private final int hash;

		Key(long[] words, int length) {
			// The words are copied because the caller passes the shared buffer, which the next key
			// overwrites. The hash is computed once, since the copy never changes.
			this.words = Arrays.copyOf(words, length);
			this.hash = Arrays.hashCode(this.words);
		}

		public int size() {
			return words.length;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Key && Arrays.equals(words, ((Key) object).words);
		}
	}

	protected SystematicSolver solver;

	protected ReductionOperator reductionOperator;

	/** The key of the current state, as computed by checkCurrentState. */
	private Key currentKey;

	/** For each depth, the key of the node entered at this depth (null if none). */
	private Key[] keysAtDepth;

	/** For each depth, the number of solutions reached (repeats included) when the node of this depth has been entered. */
	private long[] nbFoundSolutionsAtDepth;

	private long[] buffer;

	public StateRecordingManager(SystematicSolver solver) {
		this.solver = solver;
		this.reductionOperator = new ReductionOperator(solver);
		int n = solver.getNbVariables();
		// There are n + 1 slots, so depths 0 to n are valid indexes.
		keysAtDepth = new Key[n + 1];
		nbFoundSolutionsAtDepth = new long[n + 1];
		// This is the worst-case key length: one id word per variable plus ceil(maxSize/64) bit
		// words. For example, a domain of 100 values takes 1 + 2 = 3 words.
		int size = n;
		for (Variable variable : solver.getVariables())
			size += (variable.getDomain().getMaximumSize() + 63) / 64;
		buffer = new long[size];
	}

	public ReductionOperator getReductionOperator() {
		return reductionOperator;
	}

	/** Returns true when the manager has stopped recording and checking states. */
	public abstract boolean isStopped();

	/** Returns true if the specified key has been recorded. */
	protected abstract boolean isRecorded(Key key);

	/** Records the specified key. */
	protected abstract void record(Key key);

	/** Forgets all recorded states. */
	public abstract void clear();

	/** Records that the specified constraint takes part in the proof of the current inconsistency. */
	public void updateProof(Constraint constraint) {
		reductionOperator.addToProof(constraint);
	}

	private Key buildKey() {
		boolean[] eliminated = reductionOperator.reduceCurrentState();
		int length = 0;
		for (Variable variable : solver.getVariables()) {
			if (eliminated[variable.getId()])
				continue;
			// The id is stored as -id-1, so id 0 gives -1 and id 5 gives -6.
			buffer[length++] = -variable.getId() - 1;
			Elements elements = variable.getDomain().getElements();
			int start = length;
			length += (elements.getMaximumSize() + 63) / 64;
			// These words are cleared because the buffer still holds bits from the previous key.
			Arrays.fill(buffer, start, length, 0L);
			// Index a sets bit a%64 of word a/64. For example, index 70 sets bit 6 of the second
			// bit word.
			for (int a = elements.getFirstPresent(); a != -1; a = elements.getNextPresent(a))
				buffer[start + a / 64] |= 1L << (a % 64);
		}
		return new Key(buffer, length);
	}

	/** Returns false if the current state has been recorded (so the current node can be pruned). */
	public boolean checkCurrentState() {
		// This is reset first, so that when the manager is stopped, enterNode does not reuse a key
		// left from an earlier node.
		currentKey = null;
		if (isStopped())
			return true;
		currentKey = buildKey();
		return !isRecorded(currentKey);
	}

	/** Called when the node reached by a positive decision at the specified depth is entered (just after checkCurrentState). */
	public void enterNode(int depth) {
		// This reuses the key from checkCurrentState, which is only valid if the state has not
		// changed since that call.
		keysAtDepth[depth] = isStopped() ? null : currentKey == null ? buildKey() : currentKey;
		nbFoundSolutionsAtDepth[depth] = solver.getNbReachedSolutions();
	}

	/** Called when the node at the specified depth is left by backtracking: its state is recorded if no solution has been found below it. */
	public void leaveNode(int depth) {
		Key key = keysAtDepth[depth];
		// The slot is cleared so that the same key can never be recorded twice for one entry.
		keysAtDepth[depth] = null;
		// A change in the solution count means a solution lies below this node, so its state is
		// not unsatisfiable and must not be recorded.
		if (key == null || isStopped() || solver.getNbReachedSolutions() != nbFoundSolutionsAtDepth[depth])
			return;
		record(key);
	}

	/** Forgets the nodes entered (typically, at the beginning of a run). */
	public void clearNodes() {
		Arrays.fill(keysAtDepth, null);
	}
}
