/*
 * Keeps the login credentials, converted once to the service DTO, together with a cached
 * AuthToken. getToken renews the token through the authenticate endpoint whenever it is missing or
 * expired. init must run before getInstance, and calling init again drops the cached token.
 */
package si.quasara.edavki.bon.service;

import si.quasara.edavki.bon.service.converters.CredentialsConverter;
import si.quasara.edavki.bon.service.dto.AuthToken;
import si.quasara.edavki.bon.service.dto.Credentials;

public class TokenProvider {

    private static TokenProvider instance;
    private Credentials credentials;
    private AuthToken authToken;


    private TokenProvider(si.quasara.edavki.bon.data.Credentials credentials) {
        this.credentials = new CredentialsConverter().toDto(credentials);
    }

    public static void init(si.quasara.edavki.bon.data.Credentials credentials) {
        TokenProvider.instance = new TokenProvider(credentials);
    }

    public static TokenProvider getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TokenProvider not initialized. Call init() first.");
        }
        return instance;
    }

    public String getToken() {
        if (!hasValidToken()) {
            // Uses the unsecured client because the secured client's filter calls getToken itself,
            // so authenticating through it would recurse.
            authToken = ClientBuilder.getInstance().getServiceApiUnsecureClient().authenticate(credentials);
        }
        return authToken.getToken();
    }

    public boolean hasValidToken() {
        return authToken != null && !authToken.isExpired();
    }
}
