/*
 * Builds REST client proxies for two resource interfaces against an environment's base URL. Both
 * proxies share one setup: connect and read timeouts, Jackson JSON mapping, basic authentication
 * with credentials from the subclass, response signature checking, and merchant and time-zone
 * request headers. Subclasses supply the two interface classes and the user and password. Callers
 * then reach the server through getResource or getJavaxResource. Each proxy gets its own client
 * instance, built in the constructor.
 */
package si.quasara.payment.platform.ecr.client;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.Priorities;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

public abstract class AbstractResourceClient<RESOURCE, JAVAX_RESOURCE> implements ResourceClient<RESOURCE, JAVAX_RESOURCE> {
    /**
     * Timeouts are in seconds and are applied in createClient: 5 s to connect and 10 s waiting to
     * read a response.
     */
    public static final long CONNECT_TIMEOUT = 5L;
    public static final long READ_TIMEOUT = 10L;

    /**
     * Both proxies are created once in the constructor and returned as is by the getters.
     */
    protected final RESOURCE resource;
    protected final JAVAX_RESOURCE javaxResource;
    private final Class<RESOURCE> resourceClazz;
    private final Class<JAVAX_RESOURCE> javaxResourceClazz;

    public AbstractResourceClient(Environment environment, String merchantId, String timeZoneId, Class<RESOURCE> resourceClazz, Class<JAVAX_RESOURCE> javaxResourceClazz) {
        // These class fields must be assigned before createApi and createJavaxApi run, because
        // both methods read them to build the proxies.
        this.resourceClazz = resourceClazz;
        this.javaxResourceClazz = javaxResourceClazz;
        // createClient is called twice, so the two proxies never share a client instance.
        this.resource = createApi(createClient(merchantId, timeZoneId), environment);
        this.javaxResource = createJavaxApi(createClient(merchantId, timeZoneId), environment);
    }

    /**
     * Both proxies target the same base URL; only the interface they implement differs.
     */
    private RESOURCE createApi(ResteasyClient client, Environment environment) {
        return client
                .target(HostnameProvider.getHostname(environment))
                .proxy(resourceClazz);
    }

    private JAVAX_RESOURCE createJavaxApi(ResteasyClient client, Environment environment) {
        return client
                .target(HostnameProvider.getHostname(environment))
                .proxy(javaxResourceClazz);
    }

    private ResteasyClient createClient(String merchantId, String timeZoneId) {
        try {
            // The interceptor and the filter share the user priority but act in different chains:
            // one on response bodies, the other on outgoing request headers.
            return new ResteasyClientBuilderImpl()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .register(new ResteasyJackson2Provider())
                    .register(new BasicAuthentication(getUser(), getPass()))
                    .register(new VerifySignatureInterceptor(), Priorities.USER)
                    .register(new RequestHeadersFilter(merchantId, timeZoneId), Priorities.USER)
                    .build();
        } catch (Exception e) {
            // Any build failure is rethrown unchecked, so construction fails instead of leaving a
            // proxy unset.
            throw new RuntimeException(e);
        }
    }

    @Override
    public RESOURCE getResource() {
        return resource;
    }

    @Override
    public JAVAX_RESOURCE getJavaxResource() {
        return javaxResource;
    }

    /**
     * Called through createClient from the base constructor, before subclass instance fields are
     * assigned, so overrides must not read them.
     */
    protected abstract String getPass();

    protected abstract String getUser();
}
