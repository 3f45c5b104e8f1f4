/*
 * Builds a client-side proxy for the manager report REST service. The server address is read once,
 * when the class loads, from the managerreport.url system property or a fixed default, and split
 * into scheme, host and port. getManagerReportWebService then wraps an HTTP client holding basic
 * credentials in a RESTEasy client and returns a ManagerReportWebService proxy rooted at /rest on
 * that address.
 */
package si.quasara.blagajna.managerreport;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpHost;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

import si.quasara.blagajna.common.TrustfulHttpClientBuilder;
import si.quasara.blagajna.common.rest.AdvantikResteasyClientBuilder;
import si.quasara.managerreport.service.ManagerReportWebService;

public class ManagerReportClient {

    private static final boolean DEBUG = false;
    private static final String DEBUG_PROTOCOL = "http";
    private static final String DEBUG_DOMAIN = "localhost";
    private static final int DEBUG_PORT = 8080;
    /**
     * The system property managerreport.url (e.g. http://127.0.0.1:8080) points the reports at another server.
     */
    private static final URI URL = URI.create(System.getProperty("managerreport.url",
            DEBUG ? DEBUG_PROTOCOL + "://" + DEBUG_DOMAIN + ":" + DEBUG_PORT : "https://reports.example:443"));
    private static final String PROTOCOL = URL.getScheme();
    private static final String DOMAIN = URL.getHost();
    private static final int PORT = URL.getPort() != -1 ? URL.getPort()
            : ("https".equalsIgnoreCase(URL.getScheme()) ? 443 : 80);

    private static String getProtocol() {
        return PROTOCOL;
    }

    private static String getDomain() {
        return DOMAIN;
    }

    private static int getPort() {
        return PORT;
    }

    private static String getHostname() {
        return getProtocol()+"://"+getDomain()+":"+getPort()+"/rest";
    }

    /**
     * Each call builds a new HTTP client and REST client; nothing is cached between calls.
     */
    public static ManagerReportWebService getManagerReportWebService() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        Credentials credentials = new UsernamePasswordCredentials("<USERNAME>", "<PASSWORD>");
        CloseableHttpClient httpClient = new TrustfulHttpClientBuilder()
                .setCredentials(credentials).build();

        // The host, port and scheme handed to basic authentication are the same values used for
        // the target URL below.
        ResteasyClient client = new AdvantikResteasyClientBuilder(httpClient)
                .withBasicAuthentication(new HttpHost(getDomain(), getPort(), getProtocol()))
                .build();

        ResteasyWebTarget target = client.target(getHostname());
        return target.proxy(ManagerReportWebService.class);
    }

}
