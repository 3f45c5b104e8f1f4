package si.quasara.adyen.terminal;

import com.adyen.Config;
import com.adyen.enums.Environment;

import java.security.cert.Certificate;

public class LocalApiConfig {

	/**
	 * Default connection timeout of 10000 ms, which is 10 seconds.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 10000;
	/**
	 * Default response timeout of 435000 ms, which is 7 minutes 15 seconds.
	 */
	public static final int DEFAULT_RESPONSE_TIMEOUT_MILLIS = 435000;

	private Environment environment;
	private String merchantAccount;
	private Certificate terminalCertificate;
	private int connectionTimeoutMillis;
	private int responseTimeoutMillis;
	private String terminalIp;

	/**
	 * LocalApi configuration with default timeouts
	 * @param environment
	 * @param merchantAccount
	 * @param terminalCertificate
	 * @param terminalIp
	 */
	public LocalApiConfig(Environment environment, String merchantAccount, Certificate terminalCertificate, String terminalIp) {
		// Delegates with both default timeouts so all fields are set in one place.
		this(environment, merchantAccount, terminalCertificate, 
			DEFAULT_CONNECTION_TIMEOUT_MILLIS, DEFAULT_RESPONSE_TIMEOUT_MILLIS, terminalIp);
	}

	/**
	 * LocalApi configuration with custom timeouts
	 * @param environment
	 * @param merchantAccount
	 * @param terminalCertificate
	 * @param connectionTimeoutMillis Connection timeout in milliseconds
	 * @param responseTimeoutMillis Response timeout in milliseconds
	 * @param terminalIp The IP address of the payment terminal
	 */
	public LocalApiConfig(Environment environment, String merchantAccount, Certificate terminalCertificate,
			int connectionTimeoutMillis, int responseTimeoutMillis, String terminalIp) {
		this.environment = environment;
		this.merchantAccount = merchantAccount;
		this.terminalCertificate = terminalCertificate;
		this.connectionTimeoutMillis = connectionTimeoutMillis;
		this.responseTimeoutMillis = responseTimeoutMillis;
		this.terminalIp = terminalIp;
	}

	/**
	 * Converts this LocalApiConfig to a {@link Config}.
	 * To be used internally by the library
	 * @return this configuration as a Config
	 */
	protected Config toConfig() {
		Config config = new Config();
		config.setEnvironment(environment);
		config.setMerchantAccount(merchantAccount);
		config.setTerminalCertificate(terminalCertificate);
		config.setConnectionTimeoutMillis(connectionTimeoutMillis);
		// The response timeout becomes the read timeout of the library Config.
		config.setReadTimeoutMillis(responseTimeoutMillis);
		// The endpoint is built from terminalIp when the Config is created, so a later IP change
		// needs a new Config.
		config.setTerminalApiLocalEndpoint(getEndpoint());
		return config;
	}

	/**
	 * Prepares the payment terminal endpoint URL.
	 * Local API uses https.
	 * @return the url where local API is accessible
	 */
	private String getEndpoint() {
		return "https://" + terminalIp;
	}

	

}
