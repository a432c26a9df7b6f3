package norvetix.constraints.random;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A random constraint whose relation is not stored: whether a tuple is a nogood is decided by hashing (with a message digest
 * algorithm such as MD5 or SHA) the instance identifier, the constraint identifier, the identifiers of the involved variables and the values of the tuple. The first byte of
 * the digest, read as a signed byte (-128..127), gives a nogood when it is less than the threshold; so, with a threshold equal to
 * tightness - 128 (tightness in 1..255), a tuple is a nogood with probability tightness/256. A forced tuple (of real values), if
 * any, is always allowed.
 */
public class RandomIntensionConstraint extends Constraint {

	/**
	 * A tuple whose hash byte is less than this threshold is a nogood.
	 */
	private byte threshold;

	/**
	 * The identifier of the instance (hashed with the tuples, so that instances differ).
	 */
	private int idInstance;

	private MessageDigest messageDigest;

	/**
	 * The real values of a tuple that must stay allowed, or null.
	 */
	private int[] forcedTuple;

	/**
	 * @param threshold
	 *            a tuple whose hash byte (-128..127) is less than this threshold is a nogood
	 * @param idInstance
	 *            the identifier of the instance
	 * @param algorithm
	 *            the name of the message digest algorithm (MD5, SHA...)
	 * @param forcedTuple
	 *            the real values of a tuple that must stay allowed (copied), or null
	 */
	public RandomIntensionConstraint(Problem problem, Variable[] involvedVariables, byte threshold, int idInstance, String algorithm, int[] forcedTuple) {
		super(problem, involvedVariables);
		this.threshold = threshold;
		this.idInstance = idInstance;
		// Copied, so later changes to the caller's array do not alter which tuple is spared.
		this.forcedTuple = forcedTuple == null ? null : forcedTuple.clone();
		try {
			this.messageDigest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Unknown algorithm " + algorithm, e);
		}
	}

	private void update(int i) {
		// Four bytes, most significant first, so every int feeds the digest the same way.
		messageDigest.update((byte) (i >>> 24));
		messageDigest.update((byte) (i >>> 16));
		messageDigest.update((byte) (i >>> 8));
		messageDigest.update((byte) i);
	}

	/**
	 * @return the hash byte of the specified tuple of real values (for this constraint)
	 */
	private byte hash(int[] values) {
		// The digest object is reused; resetting drops anything left from an earlier call.
		messageDigest.reset();
		update(idInstance);
		update(getId());
		for (Variable variable : involvedVariables)
			update(variable.getId());
		for (int value : values)
			update(value);
		return messageDigest.digest()[0];
	}

	@Override
	public boolean checkRealValues(int[] values) {
		// The forced tuple is matched on real values, before any hashing.
		if (forcedTuple != null && java.util.Arrays.equals(forcedTuple, values))
			return true;
		// Bytes are signed in Java. For example, threshold -64 makes the 64 bytes -128..-65
		// nogoods, a probability of 1/4.
		return hash(values) >= threshold;
	}
}
