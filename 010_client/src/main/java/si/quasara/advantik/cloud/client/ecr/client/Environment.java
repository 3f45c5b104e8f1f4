/*
 * Selects which fixed service host HostnameProvider returns: staging or production.
 */
package si.quasara.advantik.cloud.client.ecr.client;

public enum Environment {
    STAGING,
    PRODUCTION
}
