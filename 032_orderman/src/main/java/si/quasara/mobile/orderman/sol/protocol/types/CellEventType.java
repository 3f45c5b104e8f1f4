/*
 * Maps numeric cell event codes to the four cell event kinds, and records for each kind whether
 * the event carries a region and whether it carries a gesture. A static map, filled from values()
 * when the class loads, backs parse.
 */
package si.quasara.mobile.orderman.sol.protocol.types;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumerates possible cell events.
 * 
 *
 */
public enum CellEventType {
	CLICK(1, false, false),
	REGION_CLICK(2, true, false),
	GESTURE(3, false, true),
	REGION_GESTURE(4,true, true);
	private int code;
	private boolean containsRegion;
	private boolean containsGesture;
	private static Map<Integer, CellEventType> map = new HashMap<Integer, CellEventType>();
	
	static {
		for (CellEventType legEnum: CellEventType.values()) {
			map.put(legEnum.getCode(), legEnum);
		}
	}
	
	CellEventType(int code, boolean containsRegion, boolean containsGesture) {
		this.code = code;
		this.containsRegion = containsRegion;
		this.containsGesture = containsGesture;
	}
	
	public int getCode() {
		return code;
	}
	
	public boolean containsRegion() {
		return this.containsRegion;
	}
	
	public boolean containsGesture() {
		return this.containsGesture;
	}
	
	/**
	 * Any code outside 1 to 4 gives null, so callers must check the result before using it.
	 */
	public static CellEventType parse(int type) {
		return map.get(type);
	}
}
