package norvetix.tools.math;

/**
 * This class allows to combine two criteria, a primary one and a secondary one, into a single double whose natural order is
 * the lexicographic order of the two criteria: a greater result means a better primary criterion, or an equal primary
 * criterion and a better secondary one. The name of each method gives, in the order of the arguments, whether a criterion is
 * better when it is greater (max) or smaller (min). The secondary criterion is a non negative integer; when its maximal value
 * is known (methods with an additional argument), it is given as last argument.
 */
public class CompositionMaker {

	/**
	 * Primary criterion a to be maximised, then secondary criterion b (between 0 and bMax) to be maximised.
	 */
	public static double maxMax(int a, int b, int bMax) {
		// b / (bMax + 1) stays below 1 for b in 0..bMax, so the secondary criterion never
		// outweighs one unit of a; a=3, b=2, bMax=4 gives 3.4.
		return a + b / (bMax + 1.0);
	}

	/**
	 * Primary criterion a to be maximised, then secondary criterion b (non negative) to be minimised.
	 */
	public static double maxMin(int a, int b) {
		// 1 / (b + 2) lies in (0, 0.5] and decreases as b grows: b=0 gives a+0.5, b=1 gives
		// a+0.333.
		return a + 1.0 / (b + 2.0);
	}

	/**
	 * Primary criterion a to be maximised, then secondary criterion b (between 0 and bMax) to be minimised.
	 */
	public static double maxMinD(int a, double b, int bMax) {
		// bMax - b is in 0..bMax, so the added part stays below 1 and grows as b gets smaller.
		return a + (bMax - b) / (bMax + 1.0);
	}

	/**
	 * Primary criterion a to be minimised, then secondary criterion b (non negative) to be minimised.
	 */
	public static double minMin(int a, int b) {
		// Negating a makes a smaller primary criterion give a greater result.
		return -(double) a + 1.0 / (b + 2.0);
	}
}
