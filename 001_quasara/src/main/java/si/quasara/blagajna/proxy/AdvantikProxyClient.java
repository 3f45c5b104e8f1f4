/*
 * Builds a RESTEasy client proxy for AdvantikProxyWebService. The protocol, domain and port come
 * from constants, and the compile-time DEBUG flag chooses a local endpoint over the production
 * one. The same three values set the basic-auth scope, the HttpHost used for authentication and
 * the base URL ending in "/rest".
 */
package si.quasara.blagajna.proxy;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

import si.quasara.advantik.proxy.AdvantikProxyWebService;

import si.quasara.blagajna.common.rest.AdvantikResteasyClientBuilder;

public class AdvantikProxyClient {

	/**
	 * Being a constant false, every getter below returns the production value.
	 */
	private static final boolean DEBUG = false;

	private static final String DEBUG_PROTOCOL = "http";
	private static final String DEBUG_DOMAIN = "localhost";
	private static final int DEBUG_PORT = 8989;

	private static final String PROTOCOL = "https";
	private static final String DOMAIN = "service-gateway.example";
	private static final int PORT = 443;

	private static String getProtocol() {
		if (DEBUG) {
			return DEBUG_PROTOCOL;
		}
		return PROTOCOL;
	}

	private static String getDomain() {
		if (DEBUG) {
			return DEBUG_DOMAIN;
		}
		return DOMAIN;
	}

	private static int getPort() {
		if (DEBUG) {
			return DEBUG_PORT;
		}
		return PORT;
	}

	private static String getHostname() {
		return new StringBuilder()
				.append(getProtocol())
				.append("://")
				.append(getDomain())
				.append(DEBUG ? ":" + getPort() : "") // disable port when production
				.append("/rest")
				.toString();
	}

	/**
	 * Each call creates a new HTTP client and ResteasyClient, so callers get an independent proxy
	 * each time.
	 */
	public static AdvantikProxyWebService getAdvantikProxyWebService() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {

		Credentials credentials = new UsernamePasswordCredentials("<username>", "<password>");
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// The scope uses getPort() even when the URL carries no port; in production that is 443,
		// the port https connects to by default.
		credentialsProvider.setCredentials(new AuthScope(getDomain(), getPort()), credentials);
		CloseableHttpClient httpClient = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build();

		ResteasyClient client = new AdvantikResteasyClientBuilder(httpClient).withBasicAuthentication(
				new HttpHost(getDomain(), getPort(), getProtocol())).build();
		ResteasyWebTarget target = client.target(getHostname());
		return target.proxy(AdvantikProxyWebService.class);
	}

}
