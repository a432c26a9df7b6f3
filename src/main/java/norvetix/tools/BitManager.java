package norvetix.tools;

/**
 * This class gives some constants and methods to handle bits within longs. Bit i is the bit of weight 2^i.
 */
public class BitManager {

	/** ONE_LONG_BIT_TO_1[i] is the long with only bit i set to 1. */
	public static final long[] ONE_LONG_BIT_TO_1 = new long[Long.SIZE];

	/** ONE_LONG_BIT_TO_0[i] is the long with all bits set to 1 except bit i. */
	public static final long[] ONE_LONG_BIT_TO_0 = new long[Long.SIZE];

	static {
		for (int i = 0; i < Long.SIZE; i++) {
			ONE_LONG_BIT_TO_1[i] = 1L << i;
			ONE_LONG_BIT_TO_0[i] = ~(1L << i);
		}
	}

	/**
	 * Returns a long whose nbBits lowest bits are set to 1 and the others to 0 (nbBits between 0 and 64).
	 */
	public static long buildAllLongBitsTo1Upto(int nbBits) {
		// The special case is needed because Java shifts a long by the count modulo 64. 1L << 64
		// is 1, so the formula would give 0 instead of -1. For example, 3 gives 7.
		return nbBits >= Long.SIZE ? -1L : (1L << nbBits) - 1;
	}
}
