/*
 * Talks to the eStoritve REST service through a RESTEasy proxy of EStoritveApi built over an
 * Apache HTTP client. Echo and version need no session. Every other call first asks getSessionId,
 * which logs in once, checks the cached id before reusing it, and logs in again when the server
 * says the session is gone. Failures become BizBoxApiException, in most methods through
 * handleException, which takes the server's JSON error message when the response has a body.
 */
package si.quasara.bizbox;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;

import si.quasara.bizbox.estoritve.EStoritveApi;
import si.quasara.bizbox.estoritve.TrustfulHttpClientBuilder;
import si.quasara.bizbox.estoritve.dto.Companies;
import si.quasara.bizbox.estoritve.dto.DocumentSummaryList;
import si.quasara.bizbox.estoritve.dto.DocumentType;
import si.quasara.bizbox.estoritve.dto.ELocation;
import si.quasara.bizbox.estoritve.dto.Envelope;
import si.quasara.bizbox.estoritve.dto.Filters;

public class EStoritveApiClientImpl implements EStoritveApiClient {
    private final EStoritveApi api;
    private final String username;
    private final String password;
    private final String taxNumber;
    /**
     * Session token sent as the guid query parameter. It is null until the first login and
     * replaced on each re-login.
     */
    private String sessionId;

    public EStoritveApiClientImpl(String apiHostName, String username, String password, String taxNumber) {
        this.username = username;
        this.password = password;
        this.taxNumber = taxNumber;
        this.api = initApi(apiHostName);
    }


    private EStoritveApi initApi(String apiHostName) {
        ResteasyClient client = getClient();

        return client.target(apiHostName).proxy(EStoritveApi.class);
    }

    private ResteasyClient getClient() {
        try {
            CloseableHttpClient httpClient = new TrustfulHttpClientBuilder().build();
            return new MyResteasyClientBuilder(httpClient).build();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // TLS setup errors are turned into unchecked exceptions, so the constructor can fail
            // with RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private String getSessionId() throws BizBoxApiException {
        try {
            if (sessionId == null) {
                sessionId = api.login(username, password).getResponse();
            } else {
                // Tests the cached id with an authenticated request before reuse; the result of
                // that request is discarded.
                api.getMyCompanies(sessionId);
            }

        } catch (Exception e) {
            Exception bizBoxApiException = handleException(e);
            // Only the server's expired-session message triggers a fresh login; any other failure
            // is rethrown wrapped in BizBoxApiException.
            if (!bizBoxApiException.getMessage().equals("Session does not exists!")) {
                throw new BizBoxApiException(e);
            }
            // This retry sits outside the try, so a failure here propagates as whatever exception
            // the proxy raises, and the public callers catch and wrap it.
            sessionId = api.login(username, password).getResponse();
        }

        return sessionId;
    }

    public String getEcho(String echo) throws BizBoxApiException {
        try {
            return api.getEcho(echo).getResponse();
        } catch (Exception e) {
            throw new BizBoxApiException(e);
        }
    }

    public String getApiVersion() throws BizBoxApiException {
        try {
            return api.getVersion().getResponse();
        } catch (Exception e) {
            throw new BizBoxApiException(e);
        }
    }

    public Companies getMyCompanies() throws BizBoxApiException {
        try {
            // Unlike the methods below, this one wraps errors directly, so a BizBoxApiException
            // from getSessionId ends up nested one level deeper and the server's message is not
            // taken from the response body.
            return api.getMyCompanies(getSessionId());
        } catch (Exception e) {
            throw new BizBoxApiException(e);
        }
    }

    public String sendDocument(Envelope envelope) throws BizBoxApiException {
        try {
            return api.sendDocument(getSessionId(), false, envelope).getResponse();
        } catch (Exception e) {
            throw handleException(e);
        }
    }

    public DocumentSummaryList getDocumentSummaries(Filters filters) throws BizBoxApiException {
        try {
            return api.getDocumentSummaries(getSessionId(), taxNumber, filters);
        } catch (Exception e) {
            throw handleException(e);
        }
    }

    public void acceptDocument(Long documentId) throws BizBoxApiException {
        try {
            api.acceptDocument(documentId, getSessionId(), false);
        } catch (Exception e) {
            throw handleException(e);
        }
    }

    public Companies searchCompany(String searchText) throws BizBoxApiException {
        try {
            return api.searcCompanies(getSessionId(), searchText);
        } catch (Exception e) {
            throw handleException(e);
        }
    }

    public ELocation getELocation(String eLocationId) throws BizBoxApiException {
        try {
            return api.getELocation(getSessionId(), eLocationId);
        } catch (Exception e) {
            throw handleException(e);
        }
    }

    public boolean isEdiEnabled(DocumentType documentType, String vatNumber) throws BizBoxApiException {
        try {
            // The server returns an integer, and any positive value means enabled: 2 gives true,
            // while 0 or -1 gives false. A null documentType fails before the request and is
            // reported as BizBoxApiException.
            return api.isEdiEnabled(taxNumber, getSessionId(), documentType.getCode(), vatNumber) > 0;
        } catch (Exception e) {
            throw handleException(e);
        }
    }

    /**
     * For a WebApplicationException whose response has a body, reads the body as a string and
     * parses it with Jackson into BizBoxError. That message becomes the exception message and the
     * original failure becomes the cause. Without a body, or for other exceptions, the original is
     * simply wrapped. If reading or parsing fails, the parsing error becomes the cause instead.
     */
    private BizBoxApiException handleException(Exception exception) {
        try {
            if (exception instanceof WebApplicationException) {
                WebApplicationException webApplicationException = (WebApplicationException) exception;
                Response response = webApplicationException.getResponse();
                if (response.hasEntity()) {
                    String responseBody = response.readEntity(String.class);
                    BizBoxError bizBoxError = new ObjectMapper().readValue(responseBody, BizBoxError.class);
                    return new BizBoxApiException(bizBoxError.getMessage(), exception);
                }
            }

            return new BizBoxApiException(exception);
        } catch (Exception e) {
            return new BizBoxApiException(e);
        }
    }

}
