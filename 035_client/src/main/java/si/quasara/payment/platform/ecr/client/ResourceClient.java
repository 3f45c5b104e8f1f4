/*
 * Exposes the two proxies that a client builds over the same service.
 */
package si.quasara.payment.platform.ecr.client;

public interface ResourceClient<RESOURCE, JAVAX_RESOURCE> {
    RESOURCE getResource();

    JAVAX_RESOURCE getJavaxResource();
}
