/*
 * Fetches one v1 order by its id and reports failures as WoltApiException.
 */
package si.quasara.ordering.wolt.client.v1;

import si.quasara.ordering.wolt.exception.WoltApiException;
import si.quasara.ordering.wolt.order.v1.dto.Order;

public interface WoltApiClient {

    Order getOrder(String orderId) throws WoltApiException;

}
