/*
 * Holds the process-wide selected EndpointType and returns its base URL. init must run before
 * getInstance, and calling init again replaces the selection for every later call.
 */
package si.quasara.edavki.bon.service;

public class HostnameProvider {

    private static HostnameProvider instance;

    private EndpointType selectedEndpoint;

    private HostnameProvider(EndpointType selectedEndpoint) {
        this.selectedEndpoint = selectedEndpoint;
    }

    public static void init(EndpointType endpointType) {
        instance = new HostnameProvider(endpointType);
    }

    public static HostnameProvider getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() first.");
        }
        return instance;
    }

    public String getHostname() {
        return selectedEndpoint.getHostname();
    }
}
