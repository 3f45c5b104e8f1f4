/*
 * Builds a typed MbillsApi proxy for the payment service's REST API. Each getWebService call
 * creates a new system-configured HTTP client and wraps it in a RESTEasy client that has a
 * basic-authentication filter backed by MbillsAuthenticator. The proxy is aimed at the production
 * or staging host chosen by PRODUCTION.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

import si.quasara.blagajna.common.Application;

import si.quasara.blagajna.common.rest.AdvantikResteasyClientBuilder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.mbills.service.Authenticator;
import si.quasara.mbills.service.HostnameProvider;
import si.quasara.mbills.service.MbillsApi;
import si.quasara.mbills.service.MbillsBasicAuthentication;

public class MbillsServiceProvider {

	/**
	 * Computed once when the class initializes: true only outside development mode and when the
	 * default party is not a demo fiscalisation party. Later changes to either condition are not
	 * seen.
	 */
	public static final boolean PRODUCTION = !Application.isDevelopmentMode()
										   && !(Party.defaultParty().isDemoFiscalisationParty());

	public static MbillsApi getWebService() {
		Authenticator authenticator = new MbillsAuthenticator();
		Client client = getClient(authenticator);
		WebTarget target = client.target(getHostname());
		// The cast holds because getClient returns a ResteasyClient, and proxy is a RESTEasy
		// extension that turns the MbillsApi interface into HTTP calls.
		ResteasyWebTarget restTarget = (ResteasyWebTarget) target;
		return restTarget.proxy(MbillsApi.class);
	}

	public static String getHostname() {
		return PRODUCTION ? HostnameProvider.getProduction() : HostnameProvider.getStaging();
	}

	private static Client getClient(Authenticator authenticator) {
		// createSystem configures the Apache client from JVM system properties, such as proxy
		// settings.
		CloseableHttpClient httpClient = HttpClients.createSystem();
		ResteasyClient client = new AdvantikResteasyClientBuilder(httpClient).build();
		client.register(new MbillsBasicAuthentication(authenticator));
		return client;
	}
}
