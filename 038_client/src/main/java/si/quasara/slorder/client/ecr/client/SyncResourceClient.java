package si.quasara.slorder.client.ecr.client;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;

import si.quasara.slorder.client.Environment;
import si.quasara.slorder.client.ecr.client.resource.JavaxSyncResource;
import si.quasara.slorder.ecr.v1.resource.SyncResource;

/**
 * Sync endpoints for venue initialisation and category listing. They use the same hostname and
 * credentials as the order calls.
 */
public class SyncResourceClient extends AbstractResourceClient<SyncResource, JavaxSyncResource> {

  public SyncResourceClient(Environment environment) {
    super(environment);
  }

  @Override
  protected SyncResource createApi(ResteasyClient resteasyClient, Environment environment) {
    // Both proxies share this base URL. The request paths come from each interface's annotations.
    return resteasyClient.target(HostnameProvider.getHostname(environment))
        .proxy(SyncResource.class);
  }

  @Override
  protected JavaxSyncResource createJavaxApi(ResteasyClient resteasyClient,
      Environment environment) {
    return resteasyClient.target(HostnameProvider.getHostname(environment))
        .proxy(JavaxSyncResource.class);
  }
}
