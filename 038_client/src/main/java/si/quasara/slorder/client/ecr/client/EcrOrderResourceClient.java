package si.quasara.slorder.client.ecr.client;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;

import si.quasara.slorder.client.Environment;
import si.quasara.slorder.client.ecr.client.resource.JavaxEcrOrderResource;
import si.quasara.slorder.ecr.v1.resource.EcrOrderResource;

/**
 * Order endpoints, reachable through EcrOrderResource and through the javax-annotated
 * JavaxEcrOrderResource.
 */
public class EcrOrderResourceClient extends
    AbstractResourceClient<EcrOrderResource, JavaxEcrOrderResource> {

  public EcrOrderResourceClient(Environment environment) {
    super(environment);
  }

  @Override
  protected EcrOrderResource createApi(ResteasyClient resteasyClient, Environment environment) {
    // Both proxies share this base URL. The request paths come from each interface's annotations.
    return resteasyClient.target(HostnameProvider.getHostname(environment))
        .proxy(EcrOrderResource.class);
  }

  @Override
  protected JavaxEcrOrderResource createJavaxApi(ResteasyClient resteasyClient,
      Environment environment) {
    return resteasyClient.target(HostnameProvider.getHostname(environment))
        .proxy(JavaxEcrOrderResource.class);
  }
}
