/*
 * Immutable pair of a protocol version and an action code, with no Jackson annotations on it.
 */
package si.quasara.talvavio.cloudservice.dto;

public class RequestAction {
    private String protocolVersion;
    private String action;

    public RequestAction(String protocolVersion, String action) {
        this.protocolVersion = protocolVersion;
        this.action = action;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getAction() {
        return action;
    }
}
