/*
 * Lists the two deployment targets a client can be built against.
 */
package si.quasara.advantik.cloud.party.registry.ecr.client;

public enum Environment {
  STAGING, PRODUCTION
}
