package si.quasara.mobile.orderman.util;

import java.util.Arrays;

/**
 * Helpers for arrays.
 */
public class ArrayUtils {

	/**
	 * True when both arrays hold the same bytes in the same order, or both are null.
	 */
	public static boolean arrayEquals(byte[] array1, byte[] array2) {
		return Arrays.equals(array1, array2);
	}
}
