/*
 * Tells whether a sales order carries related-order data of a given RelatedOrderType.
 */
package si.quasara.blagajna.common.util;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderAdditionalProperties;

public class SalesOrderRelatedOrderHelper {

    public static boolean hasRelatedWoltOrder(SalesOrder salesOrder) {
        return hasRelatedOrder(salesOrder.getAdditionalProperties(), RelatedOrderType.WOLT);
    }

    public static boolean hasRelatedGlovoOrder(SalesOrder salesOrder) {
        return hasRelatedOrder(salesOrder.getAdditionalProperties(), RelatedOrderType.GLOVO);
    }
    

    /**
     * Returns false when there is no related-order data; otherwise the stored order type string
     * must equal relatedOrderType.name() exactly.
     */
    public static boolean hasRelatedOrder(SalesOrderAdditionalProperties salesOrderAdditionalProperties, RelatedOrderType relatedOrderType) {
        return salesOrderAdditionalProperties.getRelatedOrderData() != null
                && salesOrderAdditionalProperties.getRelatedOrderData().getOrderType().equals(relatedOrderType.name());
    }

    public enum RelatedOrderType {
        WOLT,
        GLOVO,
    }
}
