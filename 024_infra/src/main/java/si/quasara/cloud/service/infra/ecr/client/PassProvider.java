/*
 * Maps each environment to the fixed basic-auth password that AbstractResourceClient pairs with
 * its user name.
 */
package si.quasara.cloud.service.infra.ecr.client;

import si.quasara.cloud.service.infra.Environment;

public class PassProvider {

    private static final String PRODUCTION_PASS = "PRODUCTION_PASSWORD_PLACEHOLDER";
    private static final String STAGING_PASS = "STAGING_PASSWORD_PLACEHOLDER";


    public static String getPass(Environment environment) {
        switch (environment) {
            case PRODUCTION:
                return PRODUCTION_PASS;
            case STAGING:
                return STAGING_PASS;
            default:
                // An unhandled environment throws here, which createClient wraps and rethrows,
                // aborting client construction.
                throw new RuntimeException("Not implemented for environment " + environment);
        }
    }
}
