/*
 * Builds two RESTEasy proxies for one service, one typed as RESOURCE and one as JAVAX_RESOURCE,
 * and keeps them for the object's lifetime. The constructor calls createClient twice, so each
 * proxy gets its own ResteasyClient. Both clients share the same timeouts, Jackson provider, basic
 * authentication for the chosen environment, and the extra filters and interceptors. Subclasses
 * then bind each client in createApi and createJavaxApi. Because these abstract methods run inside
 * the base constructor, subclass fields are not yet initialized when they are called.
 */
package si.quasara.cloud.inventory.revision.ecr.client;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.ext.WriterInterceptor;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;

import si.quasara.cloud.inventory.revision.Environment;

public abstract class AbstractResourceClient<RESOURCE, JAVAX_RESOURCE> implements ResourceClient<RESOURCE, JAVAX_RESOURCE> {
    public static final String BASIC_USER = "ecr";
    public static final long CONNECT_TIMEOUT_SECONDS = 10;
    public static final long READ_TIMEOUT_SECONDS = 160;

    private final RESOURCE api;
    private final JAVAX_RESOURCE javaxApi;

    public AbstractResourceClient(Environment environment) {
        // Empty lists register no extra filters or interceptors, so requests carry only basic
        // authentication.
        this(environment, Collections.emptyList(), Collections.emptyList());
    }

    public AbstractResourceClient(Environment environment, List<ClientRequestFilter> filters, List<WriterInterceptor> interceptors) {
        this.api = createApi(createClient(environment, filters, interceptors), environment);
        this.javaxApi = createJavaxApi(createClient(environment, filters, interceptors), environment);
    }

    private ResteasyClient createClient(Environment environment, List<ClientRequestFilter> filters, List<WriterInterceptor> interceptors) {
        try {
            final ResteasyClient client = new ResteasyClientBuilderImpl()
                    .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .register(JacksonProvider.get())
                    .register(new BasicAuthentication(BASIC_USER, PassProvider.getPass(environment)))
                    .build();

            // Null lists are accepted and treated as empty.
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
