/*
 * Closes a sales order as a representation. Every order line is sent as a gratuity item with only
 * total, type and text, and no payment items are written. The header uses the order's creation
 * time and number, and no guest is attached.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.util.Date;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;

@SuppressWarnings("WeakerAccess")
public class CloseRepresentation extends Close {

    private SalesOrder salesOrder;

    public CloseRepresentation(SalesOrder salesOrder) {
        this.salesOrder = salesOrder;
    }

    @Override
    Order getOrder() {
        return salesOrder;
    }

    @Override
    Date getCreationTimestamp() {
        return salesOrder.getCreatedTimestamp();
    }

    @Override
    String getDocumentNumber() {
        return salesOrder.getNumber().getFullNumber();
    }

    @Override
    String getItems() {
        return getGratuityItems(salesOrder.getOrderLines());
    }

    @Override
    ProtelReservation getGuest() {
        return null;
    }
}
