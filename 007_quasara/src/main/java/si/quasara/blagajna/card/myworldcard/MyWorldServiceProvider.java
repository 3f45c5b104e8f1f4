/*
 * Builds a new MyWorldApi proxy on each call, so callers share no client. The client registers
 * MyWorldAuthenticator and targets the URL read from the MyWorld.URL configuration setting.
 */
package si.quasara.blagajna.card.myworldcard;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.rest.AdvantikResteasyClientBuilder;
import si.quasara.myworld.service.MyWorldApi;

/**
 * Client of the MyWorld loyalty service at the "MyWorld.URL" setting, signed in as the
 * organization unit's dealer.
 */
public class MyWorldServiceProvider {

	public static MyWorldApi getWebService() {
		// createSystem makes the HTTP client honour the JVM's system properties, such as proxy and
		// TLS settings.
		CloseableHttpClient httpClient = HttpClients.createSystem();
		ResteasyClient client = new AdvantikResteasyClientBuilder(httpClient).build();
		client.register(new MyWorldAuthenticator());
		ResteasyWebTarget target = client.target(Configuration.getProperty("MyWorld.URL"));
		return target.proxy(MyWorldApi.class);
	}
}
