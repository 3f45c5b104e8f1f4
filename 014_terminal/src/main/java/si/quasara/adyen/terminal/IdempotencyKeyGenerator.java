/*
 * Produces random UUID strings as idempotency keys from one shared, lazily created instance whose
 * getter is synchronized.
 */
package si.quasara.adyen.terminal;

import java.util.UUID;

public class IdempotencyKeyGenerator {

	private static IdempotencyKeyGenerator instance;

	public static synchronized IdempotencyKeyGenerator getInstance() {
		if (instance == null) {
			instance = new IdempotencyKeyGenerator();
		}
		return instance;
	}

	public String generate() {
		return UUID.randomUUID().toString();
	}
}
