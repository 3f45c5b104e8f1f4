/*
 * Names the two deployments that clients pick hostnames and passwords for.
 */
package si.quasara.cloud.inventory.revision;

public enum Environment {
    STAGING,
    PRODUCTION;
}
