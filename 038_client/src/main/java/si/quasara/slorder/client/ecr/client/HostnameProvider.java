package si.quasara.slorder.client.ecr.client;

import si.quasara.slorder.client.Environment;

/**
 * Maps each environment to the service base URL. The trailing slash is part of the value.
 */
public class HostnameProvider {

  public static final String HOSTNAME_PROPERTY = "slorder.api.url";

  private static final String STAGING_HOSTNAME = "https://order-service-staging.example/";
  private static final String PRODUCTION_HOSTNAME = "https://order-service.example/";

  public static String getHostname(Environment environment) {
    switch (environment) {
      case PRODUCTION:
        return System.getProperty(HOSTNAME_PROPERTY, PRODUCTION_HOSTNAME);
      case STAGING:
        return System.getProperty(HOSTNAME_PROPERTY, STAGING_HOSTNAME);
      default:
        // Reached only by an Environment constant with no mapping. A null environment throws
        // NullPointerException at the switch instead.
        throw new RuntimeException("Not implemented for environment " + environment);
    }
  }
}
