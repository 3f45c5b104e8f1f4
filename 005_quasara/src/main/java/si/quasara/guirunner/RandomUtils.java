package si.quasara.guirunner;

import java.util.Random;

/**
 * Random numbers for the GUI test scripts.
 */
public class RandomUtils {

	private static final Random RANDOM = new Random();

	/**
	 * A number from 0 up to, but not including, n.
	 */
	public static int nextInt(int n) {
		return RANDOM.nextInt(n);
	}

	/**
	 * A number from min up to, but not including, max.
	 */
	public static int nextInt(int min, int max) {
		return min + RANDOM.nextInt(max - min);
	}
}
