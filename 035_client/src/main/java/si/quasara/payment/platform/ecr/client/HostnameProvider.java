/*
 * Maps an environment to the service base URL, and the payment.platform.api.url system property
 * overrides it for either environment.
 */
package si.quasara.payment.platform.ecr.client;

public class HostnameProvider {
    public static final String HOSTNAME_PROPERTY = "payment.platform.api.url";
    private static final String PRODUCTION_HOSTNAME = "https://service.example/";
    private static final String STAGING_HOSTNAME = "https://service-staging.example/";


    public static String getHostname(Environment environment) {
        // A null environment makes this switch throw NullPointerException; the final throw is
        // reached only by a constant not handled here.
        switch (environment) {
            case PRODUCTION:
                return System.getProperty(HOSTNAME_PROPERTY, PRODUCTION_HOSTNAME);
            case STAGING:
                return System.getProperty(HOSTNAME_PROPERTY, STAGING_HOSTNAME);
        }
        throw new RuntimeException("Not implemented for environment " + environment);
    }
}
