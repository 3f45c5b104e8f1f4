/*
 * Builds GoCryptoApi proxies, each over a new HTTP client that follows the JVM's system
 * properties. getWebService registers the authenticator held by GoCryptoAuthenticatorManager
 * before targeting the host; getUnauthenticatedWebService targets the same host without it.
 * getHostname uses the gocrypto.url system property when it is set, and otherwise chooses the
 * staging or the production host by development mode.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import javax.ws.rs.client.Client;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.rest.AdvantikResteasyClientBuilder;
import si.quasara.gocrypto.service.GoCryptoApi;

/**
 * Builds GoCrypto web service proxies; the authenticated one carries the token of
 * GoCryptoAuthenticatorManager. The system property "gocrypto.url" overrides the host.
 */
public class GoCryptoServiceProvider {

	public static GoCryptoApi getWebService() {
		Client client = getClient();
		client.register(GoCryptoAuthenticatorManager.getInstance().getAuthenticator());
		// The cast is needed because getClient is typed as the JAX-RS Client, whose target returns
		// a plain WebTarget that has no proxy method.
		return ((ResteasyWebTarget) client.target(getHostname())).proxy(GoCryptoApi.class);
	}

	public static GoCryptoApi getUnauthenticatedWebService() {
		return ((ResteasyWebTarget) getClient().target(getHostname())).proxy(GoCryptoApi.class);
	}

	public static String getHostname() {
		return System.getProperty("gocrypto.url",
				Application.isDevelopmentMode() ? "https://ecommerce-staging.gocrypto.com" : "https://ecommerce.gocrypto.com");
	}

	private static Client getClient() {
		CloseableHttpClient httpClient = HttpClients.createSystem();
		return new AdvantikResteasyClientBuilder(httpClient).build();
	}
}
