/*
 * Root of every outgoing request: it fixes the JSON fields ProtocolVersion, Action and ClientVAT
 * that subclasses inherit.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson reads and writes fields only, so the public getters below do not add duplicate JSON
 * properties.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class AbstractRequest {
    /**
     * Every request is sent with this same protocol version; subclasses cannot change it.
     */
    private static final String PROTOCOL_VERSION = "1003";

    @JsonProperty("ProtocolVersion")
    private String protocolVersion = PROTOCOL_VERSION;
    @JsonProperty("Action")
    private String action;

    @JsonProperty("ClientVAT")
    private String clientVAT;

    public AbstractRequest(final String actionCode, final String clientVAT) {
        // The action code comes from the subclass constructor, e.g. SubmitDocumentRequest passes
        // "10".
        this.action = actionCode;
        this.clientVAT = clientVAT;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getAction() {
        return action;
    }

    public String getClientVAT() {
        return clientVAT;
    }

}
