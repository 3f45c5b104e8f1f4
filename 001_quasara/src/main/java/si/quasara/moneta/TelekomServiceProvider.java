/*
 * Builds a TelekomApi in which every call goes through one private helper. The helper opens an
 * HTTPS connection to the configured base URL plus a path, presents the client certificate through
 * the socket factory made at construction, sends an optional JSON body, and maps the JSON answer
 * to the requested type. Each response code is logged, and errors surface as unchecked exceptions.
 */
package si.quasara.moneta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

import si.quasara.blagajna.common.Configuration;
import si.quasara.moneta.data.CancellationResponse;
import si.quasara.moneta.data.StatusResponse;
import si.quasara.moneta.data.Token;
import si.quasara.ssl.SslKey;

/**
 * Reaches the Valú service over HTTPS, authenticated with the organization unit's client
 * certificate. The service address is the "Valu.URL" setting of the .conf file.
 */
public class TelekomServiceProvider {

    private final SSLSocketFactory socketFactory;

    public TelekomServiceProvider(SslKey sslKey) {
        // The SSL context is built once, so every API object from this provider reuses the same
        // key.
        this.socketFactory = sslKey.createSslContext().getSocketFactory();
    }

    public TelekomApi getApi(final Logger log) {
        // Read when getApi is called rather than on each call, so a changed setting needs a new
        // API object.
        final String baseUrl = Configuration.getProperty("Valu.URL");
        final ObjectMapper mapper = new ObjectMapper();
        return new TelekomApi() {

            @Override
            public Token getToken(BigDecimal amount) {
                // The amount becomes a one-field JSON object, so 12.50, for example, is sent as
                // {"amount":12.50}.
                return call("POST", "/transactions", Collections.singletonMap("amount", amount), Token.class);
            }

            @Override
            public StatusResponse getTransactionStatus(String transactionId) {
                return call("GET", "/transactions/" + transactionId, null, StatusResponse.class);
            }

            @Override
            public CancellationResponse cancelTransaction(String transactionId) {
                return call("POST", "/transactions/" + transactionId + "/cancel", null, CancellationResponse.class);
            }

            @Override
            public CancellationResponse reverseTransaction(String transactionId) {
                return call("POST", "/transactions/" + transactionId + "/reverse", null, CancellationResponse.class);
            }

            private <T> T call(String method, String path, Object body, Class<T> responseType) {
                try {
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(baseUrl + path).openConnection();
                    connection.setSSLSocketFactory(socketFactory);
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Accept", "application/json");
                    // Calls without a body set no Content-Type and write nothing, so the cancel
                    // and reverse POSTs go out with no body.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            mapper.writeValue(out, body);
                        }
                    }
                    int status = connection.getResponseCode();
                    log.info("Valu " + method + " " + path + " -> " + status);
                    // Codes of 300 and above count as failures, and the error body goes into the
                    // message; this IllegalStateException is not an IOException, so it bypasses
                    // the catch below and is not logged as an error.
                    if (status >= 300) {
                        throw new IllegalStateException("Valu service answered " + status + ": " + read(connection.getErrorStream()));
                    }
                    try (InputStream in = connection.getInputStream()) {
                        return mapper.readValue(in, responseType);
                    }
                } catch (IOException e) {
                    log.error("Valu service error: " + e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            }

            private String read(InputStream in) {
                // getErrorStream can return null when there is no error body, and the message then
                // ends with an empty string.
                if (in == null) {
                    return "";
                }
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as one token.
                try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
                    return scanner.hasNext() ? scanner.next() : "";
                }
            }
        };
    }
}
