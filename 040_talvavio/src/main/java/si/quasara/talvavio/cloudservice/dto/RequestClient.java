/*
 * Immutable bundle of the client's VAT number and login. AbstractRequestWithAuthentication reads
 * all three values when a request is built.
 */
package si.quasara.talvavio.cloudservice.dto;

public class RequestClient {
    private String clientVAT;
    private String clientUsername;
    private String clientPassword;

    public RequestClient(final String clientVAT, final String clientUsername, final String clientPassword) {
        this.clientVAT = clientVAT;
        this.clientUsername = clientUsername;
        this.clientPassword = clientPassword;
    }

    public String getClientVAT() {
        return clientVAT;
    }

    public String getClientUsername() {
        return clientUsername;
    }

    public String getClientPassword() {
        return clientPassword;
    }
}
