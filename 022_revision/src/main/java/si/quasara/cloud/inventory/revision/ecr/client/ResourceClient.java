/*
 * Exposes the same service through two separately typed proxy interfaces.
 */
package si.quasara.cloud.inventory.revision.ecr.client;

public interface ResourceClient<RESOURCE, JAVAX_RESOURCE> {
    RESOURCE getApi();
    JAVAX_RESOURCE getJavaxApi();
}
