/*
 * Enumerates the endpoints a client can target, each fixing one URI that its getter returns as
 * given.
 */
package si.quasara.mypos.service;

public enum EndpointType {

    PRODUCTION("https://crr-api.mypos.com/infromhttp"),
    /**
     * Uses plain HTTP, unlike PRODUCTION.
     */
    PRODUCTION_HTTP("http://185.68.44.42:34206/infromhttp"),
    STAGING("http://185.161.235.90:34206/infromhttp");

    private final String endpointUri;

    EndpointType(String endpointUri) {
        this.endpointUri = endpointUri;
    }

    public String getEndpointUri() { return this.endpointUri; }

}
