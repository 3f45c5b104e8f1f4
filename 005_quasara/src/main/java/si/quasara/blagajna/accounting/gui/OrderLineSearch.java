/*
 * A standalone order-line table titled "Order Line Search" whose filter form receives the
 * sales-order and purchase-order flags passed to the constructor.
 */
package si.quasara.blagajna.accounting.gui;

import si.quasara.blagajna.common.I18n;

public class OrderLineSearch extends StandaloneOrderLinesTable {

    public OrderLineSearch(boolean salesOrdersSelected, boolean purchaseOrdersSelected) {
        super(I18n.i18n("OrderLineSearchFilterForm.Title", "Order Line Search"),
                new OrderLineSearchFilterForm(salesOrdersSelected, purchaseOrdersSelected));
    }
}
