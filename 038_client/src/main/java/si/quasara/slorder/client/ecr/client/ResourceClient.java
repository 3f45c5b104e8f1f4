package si.quasara.slorder.client.ecr.client;

/**
 * Gives access to both proxy flavours of one remote resource.
 */
public interface ResourceClient<RESOURCE, JAVAX_RESOURCE> {

  RESOURCE getApi();

  JAVAX_RESOURCE getJavaxApi();
}
