/*
 * Builds one RESTEasy proxy for the registry resource at construction and returns that same proxy
 * from every getApi call. Requests carry basic authentication and Jackson JSON handling, and go to
 * the URL that HostnameProvider picks.
 */
package si.quasara.advantik.cloud.party.registry.ecr.client;

import java.util.concurrent.TimeUnit;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

import si.quasara.advantik.cloud.party.registry.ecr.dto.v1.resource.PartyRegistryEcrResource;

public class PartyRegistryEcrResourceClientImpl implements PartyRegistryEcrResourceClient {
  public static final String BASIC_USER = "ecr";
  public static final String BASIC_PASS = "<BASIC_AUTH_PASSWORD>";
  /**
   * Both timeouts are applied in seconds: 5 to connect and 10 to wait for a response.
   */
  public static final long CONNECT_TIMEOUT = 5;
  public static final long READ_TIMEOUT = 10;
  private final PartyRegistryEcrResource api;

  public PartyRegistryEcrResourceClientImpl(final Environment environment) {
    // The hostname is resolved once here, so changing the system property later leaves this
    // client's target unchanged.
    this.api = createApi(createClient(), environment);
  }

  private PartyRegistryEcrResource createApi(final ResteasyClient client, final Environment environment) {
    return client.target(HostnameProvider.getHostname(environment)).proxy(PartyRegistryEcrResource.class);
  }

  private ResteasyClient createClient() {
    try {
      return new ResteasyClientBuilderImpl()
          .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
          .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
          .register(new ResteasyJackson2Provider())
          .register(new BasicAuthentication(BASIC_USER, BASIC_PASS))
          .build();
    } catch(final Exception e) {
      // Builder failures surface unchecked, so the constructor declares no exceptions.
      throw new RuntimeException(e);
    }
  }

  @Override
  public PartyRegistryEcrResource getApi() {
    return api;
  }
}
