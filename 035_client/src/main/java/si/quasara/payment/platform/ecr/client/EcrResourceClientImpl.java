/*
 * Client for the ECR resource pair with fixed basic-auth credentials; the merchant id and optional
 * time zone are sent as headers on every request.
 */
package si.quasara.payment.platform.ecr.client;

import si.quasara.payment.platform.ecr.client.resource.JavaxEcrResource;
import si.quasara.payment.platform.ecr.dto.v1.resource.EcrResource;

public class EcrResourceClientImpl extends AbstractResourceClient<EcrResource, JavaxEcrResource> {
    public static final String BASIC_USER = "ecr";
    public static final String BASIC_PASS = "YOUR_PASSWORD_HERE";

    public EcrResourceClientImpl(Environment environment, String merchantId) {
        // Without a time zone, the client-time-zone-id header is left out of requests.
        this(environment, merchantId, null);
    }

    public EcrResourceClientImpl(Environment environment, String merchantId, String timeZoneId) {
        super(environment, merchantId, timeZoneId, EcrResource.class, JavaxEcrResource.class);
    }

    @Override
    protected String getPass() {
        return BASIC_PASS;
    }

    @Override
    protected String getUser() {
        return BASIC_USER;
    }
}
