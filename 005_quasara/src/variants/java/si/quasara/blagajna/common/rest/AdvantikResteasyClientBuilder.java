/*
 * Builds a RESTEasy client that sends its requests through the given Apache HttpClient and
 * context, so their connection setup and state are reused. FasterXmlJacksonJsonProvider is
 * registered with priority 5000 for JSON.
 */
package si.quasara.blagajna.common.rest;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;

public class AdvantikResteasyClientBuilder {
    public static ResteasyClient build(DefaultHttpClient httpClient, BasicHttpContext localContext){
        return new ResteasyClientBuilder()
                .httpEngine(new ApacheHttpClient4Engine(httpClient, localContext))
        .register(new FasterXmlJacksonJsonProvider(), 5000)
        .build();
    }
}
