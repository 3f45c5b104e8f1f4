/*
 * Maps each Environment to the basic-authentication password that AbstractResourceClient pairs
 * with its fixed user name.
 */
package si.quasara.cloud.inventory.revision.ecr.client;

import si.quasara.cloud.inventory.revision.Environment;

public class PassProvider {
    private static final String PRODUCTION_PASS = "<production-password>";
    private static final String STAGING_PASS = "<staging-password>";

    public static String getPass(Environment environment) {
        switch (environment) {
            case PRODUCTION:
                return PRODUCTION_PASS;
            case STAGING:
                return STAGING_PASS;
        }

        // Reached only for an enum constant without a case; a null environment fails earlier with
        // NullPointerException.
        throw new RuntimeException("Not implemented for environment " + environment);
    }
}
