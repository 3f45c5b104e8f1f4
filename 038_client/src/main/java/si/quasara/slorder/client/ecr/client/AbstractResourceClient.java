package si.quasara.slorder.client.ecr.client;

import java.util.concurrent.TimeUnit;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

import si.quasara.slorder.client.Environment;

/**
 * Holds two proxies for one remote service. Each proxy is built on its own RESTEasy client with
 * JSON support and basic auth.
 */
public abstract class AbstractResourceClient<RESOURCE, JAVAX_RESOURCE> implements ResourceClient<RESOURCE, JAVAX_RESOURCE> {

  /**
   * A connect attempt waits at most 5 s and each read at most 10 s.
   */
  public static final long CONNECT_TIMEOUT_SECONDS = 5;
  public static final long READ_TIMEOUT_SECONDS = 10;
  public static final String BASIC_USER = "ecr";

  private final RESOURCE api;
  private final JAVAX_RESOURCE javaxApi;

  public AbstractResourceClient(Environment environment) {
    // createApi and createJavaxApi run during super construction, so subclass fields are not yet
    // set when they are called. Each proxy gets a separate client instance.
    api = createApi(createClient(environment), environment);
    javaxApi = createJavaxApi(createClient(environment), environment);
  }

  private ResteasyClient createClient(Environment environment) {
    try {
      return new ResteasyClientBuilderImpl()
          .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
          .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
          .register(new ResteasyJackson2Provider())
          .register(new BasicAuthentication(BASIC_USER, PassProvider.getPass(environment)))
          .build();
    } catch (Exception e) {
      // Any failure while building a client becomes unchecked, so constructors need no throws
      // clause.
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

  protected abstract RESOURCE createApi(ResteasyClient resteasyClient, Environment environment);

  protected abstract JAVAX_RESOURCE createJavaxApi(ResteasyClient resteasyClient,
      Environment environment);
}
