/*
 * Binds AbstractSalesOrderRelatedOrderHelper to the v2 Order DTO and the WOLT related-order type;
 * the generic base class works from these two hooks. A single instance is created on first use
 * through InstanceHolder.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import si.quasara.blagajna.common.util.AbstractSalesOrderRelatedOrderHelper;
import si.quasara.blagajna.common.util.SalesOrderRelatedOrderHelper;
import si.quasara.ordering.wolt.order.v2.dto.Order;

public class WoltRelatedOrderHelper extends AbstractSalesOrderRelatedOrderHelper<Order> {

    private static class InstanceHolder {
        private static final WoltRelatedOrderHelper instance = new WoltRelatedOrderHelper();
    }

    public static WoltRelatedOrderHelper getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    protected SalesOrderRelatedOrderHelper.RelatedOrderType getRelatedOrderType() {
        return SalesOrderRelatedOrderHelper.RelatedOrderType.WOLT;
    }

    @Override
    protected Class<Order> getClazz() {
        return Order.class;
    }

}
