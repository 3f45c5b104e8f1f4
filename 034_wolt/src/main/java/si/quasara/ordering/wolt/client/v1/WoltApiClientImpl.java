/*
 * Binds the shared client base to the v1 OrderApi interface and turns every failure of the proxy
 * call into a WoltApiException.
 */
package si.quasara.ordering.wolt.client.v1;

import si.quasara.ordering.wolt.WoltEnvironment;
import si.quasara.ordering.wolt.client.AbstractWoltApiClient;
import si.quasara.ordering.wolt.client.MyResponseInterceptor;
import si.quasara.ordering.wolt.exception.WoltApiException;
import si.quasara.ordering.wolt.order.v1.OrderApi;
import si.quasara.ordering.wolt.order.v1.dto.Order;

/**
 * Wrapper around Wolt Rest api.
 * api key is used to authorise requests.
 */
public class WoltApiClientImpl extends AbstractWoltApiClient<OrderApi> implements WoltApiClient {

    public WoltApiClientImpl(WoltEnvironment environment, String apiKey) {
        super(environment, apiKey);
    }

    public WoltApiClientImpl(WoltEnvironment environment, String apiKey, MyResponseInterceptor responseInterceptor) {
        super(environment, apiKey, responseInterceptor);
    }

    @Override
    public Order getOrder(String orderId) throws WoltApiException {
        // Any exception, whether an HTTP error status, a socket timeout or a mapping problem, is
        // wrapped without an HTTP status, so callers cannot tell these cases apart by status.
        try {
            return getOrderApi().getOrder(orderId);
        } catch (Exception e) {
            throw new WoltApiException(e);
        }
    }

    @Override
    protected Class<OrderApi> getProxyInterface() {
        return OrderApi.class;
    }
}
