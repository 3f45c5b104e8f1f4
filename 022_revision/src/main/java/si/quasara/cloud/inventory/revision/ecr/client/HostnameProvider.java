/*
 * Maps each Environment to the base URL of the inventory revision service that the ECR proxies
 * target.
 */
package si.quasara.cloud.inventory.revision.ecr.client;

import si.quasara.cloud.inventory.revision.Environment;

public class HostnameProvider {
    private static final String PRODUCTION_HOSTNAME = "https://inventory-revision-service.company.example/";
    private static final String STAGING_HOSTNAME = "https://inventory-revision-service-staging.company.example/";

    public static String getHostname(Environment environment) {
        switch (environment) {
            case PRODUCTION:
                return PRODUCTION_HOSTNAME;
            case STAGING:
                return STAGING_HOSTNAME;
        }

        // Reached only for an enum constant without a case; a null environment instead fails at
        // the switch with NullPointerException.
        throw new RuntimeException("Not implemented for environment " + environment);
    }
}
