/*
 * Holds the fixed HTTPS base addresses of the production and staging servers and exposes them
 * through two static getters.
 */
package si.quasara.bizbox;

public class HostnameProvider {
    private static final String PRODUCTION = "https://ws.zzi.si";
    private static final String STAGING = "https://demo.zzi.si";

    public static final String getProduction() {
        return PRODUCTION;
    }

    public static final String getStaging() {
        return STAGING;
    }
}
