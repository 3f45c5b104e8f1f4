/*
 * Adds the client's login to the JSON body. The constructor copies VAT, username and password out
 * of a RequestClient, and the credentials then travel as the ClientUsername and ClientPassword
 * fields.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class AbstractRequestWithAuthentication extends AbstractRequest {
    @JsonProperty("ClientUsername")
    private String clientUsername;

    @JsonProperty("ClientPassword")
    private String clientPassword;

    /**
     * requestClient must not be null, since its getters are called here; the values are copied
     * once, so each request holds its own copy of the credentials.
     */
    public AbstractRequestWithAuthentication(final String actionCode, final RequestClient requestClient) {
        super(actionCode, requestClient.getClientVAT());
        this.clientUsername = requestClient.getClientUsername();
        this.clientPassword = requestClient.getClientPassword();
    }


    public String getClientPassword() {
        return clientPassword;
    }

    public String getClientUsername() {
        return clientUsername;
    }

}
