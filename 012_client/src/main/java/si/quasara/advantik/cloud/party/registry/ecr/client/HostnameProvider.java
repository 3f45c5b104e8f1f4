/*
 * Maps an environment to the base URL of the party registry service, and lets a system property
 * override that mapping for every environment.
 */
package si.quasara.advantik.cloud.party.registry.ecr.client;

public class HostnameProvider {

  private static final String PRODUCTION_HOSTNAME = "https://party-registry.example/";
  private static final String STAGING_HOSTNAME = "https://party-registry-staging.example/";
  /**
   * When set, this system property's value replaces the environment's host, e.g. a stand-in on
   * this machine.
   */
  public static final String HOSTNAME_PROPERTY = "quasara.partyRegistry.hostname";

  public static String getHostname(final Environment environment) {
    // The property is checked before the switch, so when it is set it wins over both environments.
    if (System.getProperty(HOSTNAME_PROPERTY) != null)
      return System.getProperty(HOSTNAME_PROPERTY);
    switch(environment) {
      case PRODUCTION:
        return PRODUCTION_HOSTNAME;
      case STAGING:
        return STAGING_HOSTNAME;
      // This is reached only if the enum gains a constant without a matching case here.
      default:
        throw new RuntimeException("Not implemented for environment " + environment);
    }
  }
}
