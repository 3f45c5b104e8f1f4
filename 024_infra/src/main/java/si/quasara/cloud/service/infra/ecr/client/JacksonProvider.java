/*
 * Returns a new RESTEasy Jackson provider on each call, so clients never share one.
 */
package si.quasara.cloud.service.infra.ecr.client;

import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

public class JacksonProvider {
    public static ResteasyJackson2Provider get() {
        return new ResteasyJackson2Provider();
    }
}
