/*
 * Lists the Hermes protocol services by their numeric service id.
 */
package si.quasara.mobile.orderman.sol.protocol.types;

/**
 * The set of Hermes protocol services.
 *
 */
public enum HermesService {

	DEVICE(0),
	FILE_HANDLING(1),
	FRONTEND(2),
	MAINTENANCE(15),
	BLUETOOTH(16),
	PERFORMANCE(128),
	RESOURCE(129);

	public final int sid;

	HermesService(int sid) {
		this.sid = sid;
	}

	/**
	 * Scans values() in order and stops at the first match. An id with no service, such as 3,
	 * throws IllegalArgumentException rather than returning null.
	 */
	public static HermesService valueOf(int sid) {
		HermesService ret = null;

		for (HermesService svc : values()) {
			if (svc.sid == sid) {
				ret = svc;
				break;
			}
		}

		if (ret == null) {
			throw new IllegalArgumentException("Unknown service " + sid);
		}

		return ret;
	}
}
