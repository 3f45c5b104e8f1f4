/*
 * Selects which service base URL HostnameProvider returns.
 */
package si.quasara.payment.platform.ecr.client;

public enum Environment {
    STAGING, PRODUCTION
}
