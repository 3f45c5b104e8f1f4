/*
 * Builds two JAX-RS proxies for one environment and holds them for the life of the object. Each
 * constructor path creates two separate RESTEasy clients with the same timeouts, Jackson JSON
 * provider, basic authentication and caller-supplied filters and interceptors. It then hands one
 * client to each subclass factory method. The getters only return the proxies made at
 * construction.
 */
package si.quasara.cloud.service.infra.ecr.client;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.ext.WriterInterceptor;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;

import si.quasara.cloud.service.infra.Environment;

public abstract class AbstractResourceClient<RESOURCE, JAVAX_RESOURCE> implements ResourceClient<RESOURCE, JAVAX_RESOURCE> {

    public static final String BASIC_USER = "ecr";

    public static final long CONNECT_TIMEOUT_SECONDS = 10;
    public static final long READ_TIMEOUT_SECONDS = 30;

    /**
     * Proxy built by createApi, set once in the constructor and returned unchanged by getApi.
     */
    private final RESOURCE api;
    private final JAVAX_RESOURCE javaxApi;

    public AbstractResourceClient(Environment environment) {
        this(environment, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Both factory methods run inside this constructor, before any subclass field initializers, so
     * they must rely only on their arguments. Null lists are allowed and skipped.
     */
    public AbstractResourceClient(Environment environment, List<ClientRequestFilter> filters, List<WriterInterceptor> interceptors) {

        this.api = createApi(createClient(environment, filters, interceptors), environment);
        this.javaxApi = createJavaxApi(createClient(environment, filters, interceptors), environment);
    }

    /**
     * Any failure here, such as an unknown environment from PassProvider, is rethrown unchecked so
     * construction fails.
     */
    private ResteasyClient createClient(Environment environment, List<ClientRequestFilter> filters, List<WriterInterceptor> interceptors) {
        try {

            ResteasyClient client = new ResteasyClientBuilderImpl()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .register(JacksonProvider.get())
                .register(new BasicAuthentication(BASIC_USER, PassProvider.getPass(environment)))
                .build();

            // Filters are registered on the already built client, so they apply to every target
            // made from it.
            if (filters != null) {
                for (ClientRequestFilter filter : filters) {
                    client.register(filter);
                }
            }

            if (interceptors != null) {
                for (WriterInterceptor interceptor : interceptors) {
                    client.register(interceptor);
                }
            }
            
            return client;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public RESOURCE getApi() {
        return api;
    }

    @Override
    public JAVAX_RESOURCE getJavaxApi() {
        return javaxApi;
    }


    protected abstract RESOURCE createApi(ResteasyClient client, Environment environment);


    protected abstract JAVAX_RESOURCE createJavaxApi(ResteasyClient client, Environment environment);
}
