/*
 * A client status request: it only passes Action "1" and the given RequestClient to
 * AbstractRequestWithAuthentication, and its annotation makes Jackson use fields, not getters.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Asks for the client's status; Action "1".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class GetClientStatusRequest extends AbstractRequestWithAuthentication {

    public GetClientStatusRequest(final RequestClient requestClient) {
        super("1", requestClient);
    }
}
