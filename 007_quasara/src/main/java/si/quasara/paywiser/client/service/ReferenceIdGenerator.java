package si.quasara.paywiser.client.service;

import java.util.UUID;

/**
 * Makes the unique reference of each request, prefixed with the request's name.
 */
public class ReferenceIdGenerator {
	private static final ReferenceIdGenerator INSTANCE = new ReferenceIdGenerator();

	public static ReferenceIdGenerator getInstance() {
		return INSTANCE;
	}

	private ReferenceIdGenerator() {
	}

	public String generate(String prefix) {
		return prefix + "-" + UUID.randomUUID();
	}
}
