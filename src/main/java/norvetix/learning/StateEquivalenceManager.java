package norvetix.learning;

import norvetix.solvers.systematic.SystematicSolver;

import java.util.HashSet;
import java.util.Set;

/**
 * This manager records (reduced) states in a hash set, and prunes any node whose state is equivalent
 * (equal once reduced) to a recorded one. Keys larger than a limit are not recorded, and the manager
 * stops when the number of recorded states reaches a limit.
 */
public class StateEquivalenceManager extends StateRecordingManager {

	/** The maximum number of recorded states. */
	private static final int MAX_MAP_SIZE = 1000000;

	/** The maximum size (in words) of a recorded key. */
	private static final int MAX_KEY_SIZE = 10000;

	private Set<Key> map = new HashSet<Key>();

	private long nbInferences;

	private long nbTooLargeKeys;

	private boolean stopped;

	public StateEquivalenceManager(SystematicSolver solver) {
		super(solver);
	}

	public int getMapSize() {
		return map.size();
	}

	/** Returns the number of nodes pruned because their states were recorded. */
	public long getNbInferences() {
		return nbInferences;
	}

	public long getNbTooLargeKeys() {
		return nbTooLargeKeys;
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	@Override
	protected boolean isRecorded(Key key) {
		if (!map.contains(key))
			return false;
		// This counts hits only, that is, nodes pruned.
		nbInferences++;
		return true;
	}

	@Override
	protected void record(Key key) {
		// Oversized keys are only counted and dropped. They never stop the manager.
		if (key.size() > MAX_KEY_SIZE) {
			nbTooLargeKeys++;
			return;
		}
		map.add(key);
		// Once stopped is set, the base class no longer builds, checks or records keys.
		if (map.size() >= MAX_MAP_SIZE)
			stopped = true;
	}

	@Override
	public void clear() {
		map.clear();
	}
}
