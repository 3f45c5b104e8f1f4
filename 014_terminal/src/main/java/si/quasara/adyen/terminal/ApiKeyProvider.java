/*
 * Returns the API key for an Adyen environment from one lazily created shared instance. LIVE gets
 * the live key, and every other value, null included, gets the test key.
 */
package si.quasara.adyen.terminal;

import com.adyen.enums.Environment;

public class ApiKeyProvider {

	private static final String TEST_API_KEY = "YOUR_TEST_API_KEY";
	private static final String LIVE_API_KEY = "YOUR_LIVE_API_KEY";

	private static ApiKeyProvider instance;

	public static ApiKeyProvider getInstance() {
		if (instance == null) {
			instance = new ApiKeyProvider();
		}
		return instance;
	}

	private ApiKeyProvider() {

	}
	
	public String getKey(Environment environment) {
		return environment == Environment.LIVE ? LIVE_API_KEY :  TEST_API_KEY;
	}
}
