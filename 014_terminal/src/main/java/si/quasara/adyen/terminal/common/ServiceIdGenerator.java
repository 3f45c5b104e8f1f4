package si.quasara.adyen.terminal.common;

import java.security.SecureRandom;

/**
 * Service IDs tell the requests of one sale system apart; the terminal accepts at most ten
 * alphanumeric characters.
 */
public class ServiceIdGenerator {

	public static final int LENGTH = 10;
	private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static ServiceIdGenerator instance;

	private final SecureRandom random = new SecureRandom();

	public static synchronized ServiceIdGenerator getInstance() {
		if (instance == null) {
			instance = new ServiceIdGenerator();
		}
		return instance;
	}

	public String generate() {
		StringBuilder serviceId = new StringBuilder(LENGTH);
		for (int i = 0; i < LENGTH; i++) {
			serviceId.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}
		return serviceId.toString();
	}
}
