/*
 * Lists the two fixed service base URLs that HostnameProvider can select; each value carries a
 * full URL including its path.
 */
package si.quasara.edavki.bon.service;

public enum EndpointType {

    PRODUCTION("https://edavki.durs.si/ReceptionistService"),
    STAGING("https://beta.edavki.durs.si/ReceptionistService");

    private String hostname;

    EndpointType(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
