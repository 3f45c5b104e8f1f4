package si.quasara.ordering.wolt.client.v2;

import si.quasara.ordering.wolt.exception.WoltApiException;
import si.quasara.ordering.wolt.order.v2.dto.Order;

/**
 * Predefined wolt api client, so you only have to override the {@link #getDelegate()} method.
 */
public abstract class DelegatingWoltApiClient implements WoltApiClient {

    /**
     * getDelegate is called on every request, so the delegate may change between calls.
     */
    @Override
    public Order getOrder(String orderId) throws WoltApiException {
        return getDelegate().getOrder(orderId);
    }

    protected abstract WoltApiClient getDelegate();

}
