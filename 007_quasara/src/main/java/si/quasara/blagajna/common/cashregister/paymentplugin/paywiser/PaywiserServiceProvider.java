package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

import javax.ws.rs.client.ClientRequestFilter;

import org.apache.http.impl.client.HttpClients;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.rest.AdvantikResteasyClientBuilder;
import si.quasara.paywiser.client.service.PaywiserApi;

/**
 * Builds the Paywiser gateway proxy with the API key of ApiKeyProvider on every request. The system
 * property "paywiser.url" overrides the host.
 */
public class PaywiserServiceProvider {

	public static PaywiserApi getWebService() {
		ResteasyClient client = new AdvantikResteasyClientBuilder(HttpClients.createSystem()).build();
		client.register((ClientRequestFilter) requestContext ->
				requestContext.getHeaders().putSingle("X-Api-Key", ApiKeyProvider.getInstance().getKey()));
		return client.target(getHostname()).proxy(PaywiserApi.class);
	}

	public static String getHostname() {
		return System.getProperty("paywiser.url",
				Application.isDevelopmentMode() ? "https://gateway-test.paywiser.eu/api" : "https://gateway.paywiser.eu/api");
	}
}
