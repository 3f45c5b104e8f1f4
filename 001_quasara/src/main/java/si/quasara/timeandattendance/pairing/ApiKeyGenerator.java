package si.quasara.timeandattendance.pairing;

import java.util.UUID;

class ApiKeyGenerator {
	
	/**
	 * Generate API key for given user ID.
	 * 
	 * The API key contains the raw user ID between two random UUIDs.
	 */
	static String generate(Long userId) {
		return UUID.randomUUID() + "-" + userId + "-" + UUID.randomUUID();
	}
}
