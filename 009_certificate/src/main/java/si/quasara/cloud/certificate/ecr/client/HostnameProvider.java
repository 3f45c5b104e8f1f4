/*
 * Maps an Environment to the base URL of the certificate service. A set system property overrides
 * that mapping for every environment, which lets the tests send the client to a local HTTP server.
 */
package si.quasara.cloud.certificate.ecr.client;

import si.quasara.cloud.certificate.Environment;

public class HostnameProvider {

	private static final String PRODUCTION_HOSTNAME = "https://certificate-service.example/";
	private static final String STAGING_HOSTNAME = "https://certificate-service-staging.example/";
	/**
	 * When set, this system property's value replaces the environment's host, e.g. a stand-in on
	 * this machine.
	 */
	public static final String HOSTNAME_PROPERTY = "quasara.certificateService.hostname";

	public static String getHostname(Environment environment) {
		// The property wins whichever environment is passed, which is why the tests can pass
		// STAGING or PRODUCTION interchangeably.
		if (System.getProperty(HOSTNAME_PROPERTY) != null)
			return System.getProperty(HOSTNAME_PROPERTY);
		// A null environment fails here with a NullPointerException, because switching on a null
		// enum throws.
		switch (environment) {
			case PRODUCTION:
				return PRODUCTION_HOSTNAME;
			case STAGING:
				return STAGING_HOSTNAME;
			default:
				// Any enum constant added without its own case ends up here.
				throw new RuntimeException("Not implemented for environment " + environment);
		}
	}
}
