/*
 * Resolves the base URL for the REST proxies, where a non-null system property wins over the fixed
 * per-environment hosts.
 */
package si.quasara.cloud.service.infra.ecr.client;

import si.quasara.cloud.service.infra.Environment;

public class HostnameProvider {

    private static final String PRODUCTION_HOSTNAME = "https://infra-management.service.example/";
    private static final String STAGING_HOSTNAME = "https://infra-management-staging.service.example/";
    /**
     * When set, this system property's value replaces the environment's host, e.g. a stand-in on
     * this machine.
     */
    public static final String HOSTNAME_PROPERTY = "quasara.infraManagement.hostname";


    public static String getHostname(Environment environment) {
        // The property is read on every call, but clients resolve the host only while being built,
        // so a later change affects only clients built afterwards.
        if (System.getProperty(HOSTNAME_PROPERTY) != null)
            return System.getProperty(HOSTNAME_PROPERTY);
        switch (environment) {
            case PRODUCTION:
                return PRODUCTION_HOSTNAME;
            case STAGING:
                return STAGING_HOSTNAME;
            default:
                throw new RuntimeException("Not implemented for environment " + environment);
        }
    }
}
