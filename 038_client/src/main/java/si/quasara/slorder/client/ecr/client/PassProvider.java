package si.quasara.slorder.client.ecr.client;

import si.quasara.slorder.client.Environment;

/**
 * Basic-auth password for each environment, used with the fixed user in AbstractResourceClient.
 */
public class PassProvider {

  private static final String STAGING_PASS = "<staging-password>";
  private static final String PRODUCTION_PASS = "<production-password>";

  public static String getPass(Environment environment) {
    switch (environment) {
      case PRODUCTION:
        return PRODUCTION_PASS;
      case STAGING:
        return STAGING_PASS;
      default:
        // Reached only by an Environment constant with no password mapped.
        throw new RuntimeException("Not implemented for environment " + environment);
    }
  }
}
