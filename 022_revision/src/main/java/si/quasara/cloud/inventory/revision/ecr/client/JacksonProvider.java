/*
 * Creates a fresh RESTEasy Jackson provider on every call rather than sharing one instance.
 */
package si.quasara.cloud.inventory.revision.ecr.client;

import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

public class JacksonProvider {
    public static ResteasyJackson2Provider get() {
        return new ResteasyJackson2Provider();
    }
}
