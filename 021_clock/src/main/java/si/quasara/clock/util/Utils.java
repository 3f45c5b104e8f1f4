/*
 * Turns a null string into an empty one and returns other strings unchanged.
 */
package si.quasara.clock.util;

public class Utils {

	public static String checkNull(String string) {
		return string == null ? "" : string;
	}

}
