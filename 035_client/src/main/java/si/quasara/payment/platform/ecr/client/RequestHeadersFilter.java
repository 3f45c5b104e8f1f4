/*
 * Adds the merchant id and, when one is given, the client time zone as headers on every outgoing
 * request. putSingle replaces any value already set under the same key.
 */
package si.quasara.payment.platform.ecr.client;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.MultivaluedMap;

public class RequestHeadersFilter implements ClientRequestFilter {
    private static final String MERCHANT_ID_HEADER_KEY = "merchant-id";
    private static final String CLIENT_TIME_ZONE_HEADER_KEY = "client-time-zone-id";

    private String merchantId;
    private String timeZoneId;

    public RequestHeadersFilter(String merchantId, String timeZoneId) {
        this.merchantId = merchantId;
        this.timeZoneId = timeZoneId;
    }

    @Override
    public void filter(final ClientRequestContext requestContext) throws IOException {
        final MultivaluedMap<String, Object> headers = requestContext.getHeaders();
        // Set unconditionally, even when the merchant id is null.
        headers.putSingle(MERCHANT_ID_HEADER_KEY, merchantId);

        // When the time zone is null or empty the header is omitted, as with EcrResourceClientImpl
        // built without one.
        if (timeZoneId != null && !timeZoneId.isEmpty()) {
            headers.putSingle(CLIENT_TIME_ZONE_HEADER_KEY, timeZoneId);
        }
    }
}
