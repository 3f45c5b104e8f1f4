package si.quasara.slorder.client;

/**
 * Target deployment; selects hostnames, credentials and broker addresses for every client.
 */
public enum Environment {
  STAGING, PRODUCTION
}
