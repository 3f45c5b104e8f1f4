/*
 * Binds the shared client base to the v2 OrderApi interface and turns proxy failures into
 * WoltApiException, keeping the HTTP status for client errors.
 */
package si.quasara.ordering.wolt.client.v2;

import javax.ws.rs.ClientErrorException;

import si.quasara.ordering.wolt.WoltEnvironment;
import si.quasara.ordering.wolt.client.AbstractWoltApiClient;
import si.quasara.ordering.wolt.client.MyResponseInterceptor;
import si.quasara.ordering.wolt.exception.WoltApiException;
import si.quasara.ordering.wolt.order.v2.OrderApi;
import si.quasara.ordering.wolt.order.v2.dto.Order;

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
        try {
            return getOrderApi().getOrder(orderId);
        } catch (ClientErrorException e) {
            throw new WoltApiException(e, e.getResponse().getStatus());
        } catch (Exception e) {
            throw new WoltApiException(e);
        }
    }

    @Override
    protected Class<OrderApi> getProxyInterface() {
        return OrderApi.class;
    }
}
