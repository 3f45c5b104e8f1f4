/*
 * Builds RESTEasy proxies for the ECR service that use Jackson JSON, basic authentication and a
 * response signature check. The constructor builds two separate RESTEasy clients, one for each
 * proxy interface, and aims both at the host that HostnameProvider picks for the given
 * environment. Both proxies are created eagerly and kept in final fields, so the getters only
 * return them. Every response body that either proxy reads passes through
 * VerifySignatureInterceptor before Jackson deserializes it.
 */
package si.quasara.advantik.cloud.client.ecr.client;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.Priorities;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

import si.quasara.advantik.cloud.client.ecr.client.resource.JavaxEcrResource;
import si.quasara.advantik.cloud.client.ecr.dto.v1.resource.EcrResource;

public class EcrResourceClientImpl implements EcrResourceClient {

    /**
     * Fixed basic-auth credentials that BasicAuthentication attaches to every request made by both
     * clients.
     */
    public static final String BASIC_USER = "ecr";
    public static final String BASIC_PASS = "<basic-auth-password>";

    public static final long CONNECT_TIMEOUT_SECONDS = 5;
    public static final long READ_TIMEOUT_SECONDS = 10;

    private final EcrResource api;
    private final JavaxEcrResource javaxApi;

    public EcrResourceClientImpl(Environment environment) {
        // createClient runs once for each proxy, so the two proxies share no client and no
        // registered provider instances.
        this.api = createApi(createClient(), environment);
        this.javaxApi = createJavaxApi(createClient(), environment);
    }

    private EcrResource createApi(ResteasyClient client, Environment environment) {
        return client.target(HostnameProvider.getHostname(environment))
                .proxy(EcrResource.class);
    }

    private JavaxEcrResource createJavaxApi(ResteasyClient client, Environment environment) {
        return client.target(HostnameProvider.getHostname(environment))
                .proxy(JavaxEcrResource.class);
    }

    /**
     * Registers the signature check as a reader interceptor at Priorities.USER, so it sees the raw
     * body of every response before the Jackson provider maps it.
     */
    private ResteasyClient createClient() {
        try {
            // Timeouts are in seconds: 5 to connect, 10 to read.
            return new ResteasyClientBuilderImpl()
                    .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .register(new ResteasyJackson2Provider())
                    .register(new BasicAuthentication(BASIC_USER, BASIC_PASS))
                    .register(new VerifySignatureInterceptor(), Priorities.USER)
                    .build();
        } catch (Exception e) {
            // Builder failures surface as an unchecked exception, so the constructor fails without
            // declaring a checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public EcrResource getApi() {
        return this.api;
    }

    @Override
    public JavaxEcrResource getJavaxApi() {
        return this.javaxApi;
    }


}
