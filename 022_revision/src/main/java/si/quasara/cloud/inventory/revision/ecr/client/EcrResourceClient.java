/*
 * Binds the generic resource client to the ECR service. Both proxies target the base URL of the
 * given environment, one built from the EcrResource interface and one from JavaxEcrResource.
 * Passing a subclass of the HMAC filter in the filter list makes every call through either proxy
 * signed.
 */
package si.quasara.cloud.inventory.revision.ecr.client;

import java.util.List;

import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.ext.WriterInterceptor;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;

import si.quasara.cloud.inventory.revision.Environment;
import si.quasara.cloud.inventory.revision.ecr.client.resource.JavaxEcrResource;
import si.quasara.cloud.inventory.revision.ecr.v1.resource.EcrResource;

public class EcrResourceClient extends AbstractResourceClient<EcrResource, JavaxEcrResource> {
    public EcrResourceClient(Environment environment) {
        super(environment);
    }

    public EcrResourceClient(Environment environment, List<ClientRequestFilter> filters, List<WriterInterceptor> interceptors) {
        super(environment, filters, interceptors);
    }

    @Override
    protected EcrResource createApi(ResteasyClient client, Environment environment) {
        // The proxy resolves each annotated method path relative to the environment's base URL.
        return client.target(HostnameProvider.getHostname(environment)).proxy(EcrResource.class);
    }

    @Override
    protected JavaxEcrResource createJavaxApi(ResteasyClient client, Environment environment) {
        return client.target(HostnameProvider.getHostname(environment)).proxy(JavaxEcrResource.class);
    }
}
