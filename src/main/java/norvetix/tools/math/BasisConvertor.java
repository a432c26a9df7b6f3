package norvetix.tools.math;

/**
 * This class allows to convert values into other bases.
 */
public class BasisConvertor {

	/**
	 * Fills the specified array with the digits of the specified value written in the specified base: digits[0] receives the
	 * most significant digit and digits[digits.length-1] the least significant one. For example, 22 in base 3 with 3 digits
	 * gives {2,1,1}. Higher digits that do not fit in the array are lost.
	 */
	public static void getValueFor(int value, int[] digits, int base) {
		// The array is filled from its last cell backwards, so each remainder is the next more
		// significant digit; a negative value gives negative digits.
		for (int i = digits.length - 1; i >= 0; i--) {
			digits[i] = value % base;
			value = value / base;
		}
	}
}
