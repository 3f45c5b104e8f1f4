/*
 * Resolves the base URL for the ECR client. A set system property wins over the environment;
 * otherwise each environment maps to a fixed HTTPS host.
 */
package si.quasara.advantik.cloud.client.ecr.client;

public class HostnameProvider {

    private static final String PRODUCTION_HOSTNAME = "https://client-service.example/";
    private static final String STAGING_HOSTNAME = "https://client-service-staging.example/";
    /**
     * When set, this system property's value replaces the environment's host, e.g. a stand-in on
     * this machine.
     */
    public static final String HOSTNAME_PROPERTY = "quasara.clientService.hostname";

    public static String getHostname(Environment environment) {
        // The property is read on every call, so setting it at run time redirects any client built
        // afterwards.
        if (System.getProperty(HOSTNAME_PROPERTY) != null)
            return System.getProperty(HOSTNAME_PROPERTY);
        switch (environment) {
            case PRODUCTION:
                return PRODUCTION_HOSTNAME;
            case STAGING:
                return STAGING_HOSTNAME;
            // Only reached if a constant is added to Environment without a matching case here.
            default:
                throw new RuntimeException("Not implemented for environment " + environment);
        }
    }

}
