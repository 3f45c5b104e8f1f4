/*
 * Maps numeric gesture codes 3 to 7 to gesture kinds, using a map filled once when the class
 * loads.
 */
package si.quasara.mobile.orderman.sol.protocol.types;

import java.util.HashMap;
import java.util.Map;

public enum Gesture {
	CLICK(3),
	UP(4),
	DOWN(5),
	LEFT(6),
	RIGHT(7);
	
	
	private static Map<Integer, Gesture> map = new HashMap<Integer, Gesture>();
	
	static {
		for (Gesture legEnum: Gesture.values()) {
			map.put(legEnum.getCode(), legEnum);
		}
	}

	private int code;

	Gesture(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
	/**
	 * Unknown codes, such as 0 or 8, give null.
	 */
	public static Gesture parse(int code) {
		return map.get(code);
	}
}
