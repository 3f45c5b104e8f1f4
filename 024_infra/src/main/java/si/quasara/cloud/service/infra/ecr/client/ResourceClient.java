/*
 * Exposes the two proxies a client built, typed by their interfaces.
 */
package si.quasara.cloud.service.infra.ecr.client;

public interface ResourceClient<RESOURCE, JAVAX_RESOURCE> {

    RESOURCE getApi();

    JAVAX_RESOURCE getJavaxApi();
    
}
