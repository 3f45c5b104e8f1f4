/*
 * Settles an order against a Gastrodat Belegung from the Orderman device. It first books the
 * order's gross total, after both discounts, as a payment on the Belegung reference. It then
 * issues a dispatch document through the state machine and writes that document back through the
 * plugin.
 */
package si.quasara.mobile.orderman.state;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.Belegung;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.GastrodatPlugin;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.mobile.orderman.OrdermanStateMachine;

public class GastrodatPluginOrdermanHelper {
    public static void issueDispatchDocument(final Belegung belegung, SalesOrder order, Session session, OrdermanStateMachine ordermanStateMachine) {
        // The cast requires the configured room transfer plugin to be a GastrodatPlugin; any other
        // type throws ClassCastException.
        final GastrodatPlugin plugin = (GastrodatPlugin) ExternalInvoicingPluginFactory.getRoomTransferPlugin();
        plugin.addPaymentToOrder(belegung.getReference(), order, session, order.getGrossTotalWithBothDiscounts());
        // The anonymous decorator lets the plugin add room and guest text to the new document
        // while the state machine issues it.
        DispatchDocument dispatchDocument = ordermanStateMachine.issueDispatchDocument(order, new OrdermanStateMachine.DispatchDocumentDecorator() {
            @Override
            public void decorate(DispatchDocument dispatchDocument) {
                plugin.addRoomAndGuestToDescription(belegung, dispatchDocument);
            }
        });
        // Only runs once issueDispatchDocument has returned the issued document, which it writes
        // for the Belegung.
        plugin.createAndWriteLeistungsOrCancelDispatchDocument(belegung, dispatchDocument);
    }

}
