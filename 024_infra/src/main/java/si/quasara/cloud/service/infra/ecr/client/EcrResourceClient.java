/*
 * Binds the ECR resource interfaces to the environment's host. Both factory methods resolve the
 * host through HostnameProvider and proxy an interface on it, so the system property override
 * applies to both.
 */
package si.quasara.cloud.service.infra.ecr.client;

import java.util.List;

import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.ext.WriterInterceptor;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;

import si.quasara.cloud.service.infra.Environment;
import si.quasara.cloud.service.infra.ecr.client.resource.JavaxEcrResource;
import si.quasara.cloud.service.infra.ecr.v1.resource.EcrResource;

public class EcrResourceClient extends AbstractResourceClient<EcrResource, JavaxEcrResource> {

    public EcrResourceClient(Environment environment) {
        super(environment);
    }


    public EcrResourceClient(Environment environment, List<ClientRequestFilter> filters, List<WriterInterceptor> interceptors) {
        super(environment, filters, interceptors);
    }

    @Override
    protected EcrResource createApi(ResteasyClient client, Environment environment) {
        return client.target(HostnameProvider.getHostname(environment)).proxy(EcrResource.class);
    }


    /**
     * Each factory gets its own client from the base constructor, so the two proxies share
     * configuration but no client instance.
     */
    @Override
    protected JavaxEcrResource createJavaxApi(ResteasyClient client, Environment environment) {
        return client.target(HostnameProvider.getHostname(environment)).proxy(JavaxEcrResource.class);
    }
}
