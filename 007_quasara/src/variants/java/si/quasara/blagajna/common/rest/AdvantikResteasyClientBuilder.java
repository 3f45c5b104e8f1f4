/*
 * Builds RESTEasy clients that send requests through a caller-supplied Apache HttpClient and
 * handle JSON with a Jackson provider. The shorter overloads pass a null context and an empty
 * feature set down to the full one.
 */
package si.quasara.blagajna.common.rest;

import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Collections;
import java.util.Set;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;

public class AdvantikResteasyClientBuilder {

    public static ResteasyClient build(DefaultHttpClient httpClient) {
        return build(httpClient, null);
    }

    public static ResteasyClient build(DefaultHttpClient httpClient, BasicHttpContext localContext) {
        return build(httpClient, localContext, Collections.EMPTY_SET);
    }

    public static ResteasyClient build(DefaultHttpClient httpClient, BasicHttpContext localContext,
                                       Set<SerializationFeature> serializationFeatures) {

        // 5000 is the JAX-RS user-level priority value for the provider registration.
        return new ResteasyClientBuilder().httpEngine(new ApacheHttpClient4Engine(httpClient, localContext))
                .register(new FasterXmlJacksonJsonProvider(serializationFeatures), 5000)
                .build();
    }
}
