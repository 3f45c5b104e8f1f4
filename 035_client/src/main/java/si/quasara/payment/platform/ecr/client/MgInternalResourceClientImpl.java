/*
 * Client for the internal fund-transfer and balance-account resources; it fixes the user name,
 * leaves the password to subclasses and sends no merchant id.
 */
package si.quasara.payment.platform.ecr.client;

import si.quasara.payment.platform.ecr.client.resource.JavaxMgInternalResource;
import si.quasara.payment.platform.ecr.dto.v1.resource.MgInternalResource;

public abstract class MgInternalResourceClientImpl
        extends AbstractResourceClient<MgInternalResource, JavaxMgInternalResource> {
    public static final String BASIC_USER = "mg_internal";

    public MgInternalResourceClientImpl(Environment environment) {
        this(environment, null);
    }

    public MgInternalResourceClientImpl(Environment environment, String timeZoneId) {
        // Passes a null merchant id, which RequestHeadersFilter still hands to putSingle for the
        // merchant-id header.
        super(environment, null, timeZoneId, MgInternalResource.class, JavaxMgInternalResource.class);
    }

    @Override
    protected String getUser() {
        return BASIC_USER;
    }
}
