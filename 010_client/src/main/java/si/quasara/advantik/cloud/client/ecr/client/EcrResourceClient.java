/*
 * Declares the two views of the ECR REST service that a client hands out, both built as JAX-RS
 * proxies.
 */
package si.quasara.advantik.cloud.client.ecr.client;

import si.quasara.advantik.cloud.client.ecr.client.resource.JavaxEcrResource;
import si.quasara.advantik.cloud.client.ecr.dto.v1.resource.EcrResource;

public interface EcrResourceClient {

    EcrResource getApi();

    JavaxEcrResource getJavaxApi();
}
