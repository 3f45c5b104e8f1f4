package si.quasara.timeandattendance.pairing;

import java.security.SecureRandom;

class PairingTokenGenerator {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Generate a pairing token: four random digits, which the user types into the time and
	 * attendance application.
	 */
	static String generate() {
		return String.format("%04d", RANDOM.nextInt(10000));
	}
}
