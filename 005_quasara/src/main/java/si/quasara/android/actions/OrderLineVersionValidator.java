/*
 * Checks that a client's copy of an order's lines still matches the stored order, so that edits
 * made against stale lines are refused. validate walks each stored line and looks up the received
 * line with the same id. It throws ConcurrentModificationException with a localized message when a
 * stored line is missing from the received list or its version differs. Received lines with no
 * stored counterpart are never examined.
 */
package si.quasara.android.actions;

import java.util.ConcurrentModificationException;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineList;

public class OrderLineVersionValidator {

    private final OrderLineList originalList;
    private final List<ReceivedOrderLine> receivedOrderLines;

    public OrderLineVersionValidator(OrderLineList originalList, List<ReceivedOrderLine> receivedOrderLines) {
        this.originalList = originalList;
        this.receivedOrderLines = receivedOrderLines;
    }

    public void validate() throws ConcurrentModificationException {
        for (OrderLine orderLine : originalList) {
            ReceivedOrderLine receivedLine = findReceivedLine(orderLine);
            if (receivedLine != null) {
                if (receivedLine.getVersion() == null) {
                    // lines received without a version are accepted without a version check
                    continue;
                }
                if (receivedLine.getVersion() == orderLine.getVersion()) {
                    continue;
                }
            }

            throw new ConcurrentModificationException(I18n.i18n("OpenOrdersForm.ConcurrentOrderModification.Text"));
        }
    }

    /**
     * Linear search where the first match wins if ids repeat; stored line ids must be non-null, or
     * the equals call throws.
     */
    private ReceivedOrderLine findReceivedLine(OrderLine orderLine) {
        for (ReceivedOrderLine receivedOrderLine : receivedOrderLines) {
            if (orderLine.getId().equals(receivedOrderLine.getOrderLineId())) {
                return receivedOrderLine;
            }
        }

        return null;
    }

}
