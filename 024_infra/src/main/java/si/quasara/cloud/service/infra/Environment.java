/*
 * Lists the two deployment targets that select the client's host and password.
 */
package si.quasara.cloud.service.infra;

public enum Environment {
    STAGING, PRODUCTION
}
