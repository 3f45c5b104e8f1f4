/*
 * Holds the environment and API key for cloud Terminal API access and turns them into an Adyen
 * Config. That Config's cloud endpoint is the sync URL for the environment, unless a system
 * property overrides it.
 */
package si.quasara.adyen.terminal;

import com.adyen.Config;
import com.adyen.enums.Environment;

public class CloudApiConfig {

	public static final String TEST_API_ENDPOINT_SYNC = "https://terminal-api-test.adyen.com/sync";
	public static final String TEST_API_ENDPOINT_ASYNC = "https://terminal-api-test.adyen.com/async";
	public static final String LIVE_API_ENDPOINT_SYNC = "https://terminal-api-live.adyen.com/sync";
	public static final String LIVE_API_ENDPOINT_ASYNC = "https://terminal-api-live.adyen.com/async";
	/**
	 * When set, this system property's value replaces the sync endpoint, e.g. a stand-in on this
	 * machine.
	 */
	public static final String ENDPOINT_PROPERTY = "quasara.adyen.cloudEndpoint";

	private Environment environment;
	private String apiKey;

	
	/**
	 * Fetches the key from the shared ApiKeyProvider, so the key follows the environment: LIVE
	 * gets the live key and anything else the test key.
	 */
	public CloudApiConfig(Environment environment) {
		this(environment, ApiKeyProvider.getInstance().getKey(environment));
	}
	
	public CloudApiConfig(Environment environment, String apiKey) {
		this.environment = environment;
		this.apiKey = apiKey;
	}

	protected Config toConfig() {
		Config config = new Config();
		config.setEnvironment(environment);
		config.setTerminalApiCloudEndpoint(getEndpoint());
		config.setApiKey(apiKey);
		return config;
	}
	
	/**
	 * The property is read on each toConfig call, so it must be set before the client is built.
	 * Without it, only TEST maps to the test sync endpoint; LIVE and any other value fall to the
	 * live sync endpoint.
	 */
	private String getEndpoint() {
		if (System.getProperty(ENDPOINT_PROPERTY) != null)
			return System.getProperty(ENDPOINT_PROPERTY);
		return environment == Environment.TEST ? TEST_API_ENDPOINT_SYNC : LIVE_API_ENDPOINT_SYNC;
	}
	
}
