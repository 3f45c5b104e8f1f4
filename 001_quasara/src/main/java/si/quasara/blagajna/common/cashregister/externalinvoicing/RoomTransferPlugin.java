/*
 * Declares what a plugin offers for charging sales to guests' rooms: the sales order and comment
 * buttons on the touchscreen form, cancelling and restoring dispatch documents, recognizing its
 * own payment method, adding payments to orders and looking up guests.
 * ExternalInvoicingPluginFactory calls initializeDatabase once when it first creates an
 * implementation. When the configured plugin does not implement this interface, the factory
 * returns a no-op implementation instead.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.util.List;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.gui.mgwidget.MgButton;

public interface RoomTransferPlugin extends ExternalInvoicingPlugin, Plugin {

    @Override
    void initializeDatabase();

    void handleSalesOrderButtonAction(TouchScreenSalesOrderForm touchScreenSalesOrderForm);

    void handleDispatchDocumentCancellation(DispatchDocument dispatchDocument, final JPanel owner);

    void handleDispatchDocumentRestoration(DispatchDocument dispatchDocument, final JPanel owner);

    boolean isDispatchDocumentCancellationAvailable();

    MgButton getSalesOrderButton();

    void cancelDispatchDocument(DispatchDocument dispatchDocument);

    boolean isPluginPaymentMethod(PaymentMethod paymentMethod);

    /**
     * Takes the caller's Hibernate session, so the lookup runs in the caller's persistence
     * context.
     */
    PaymentMethod getPaymentMethod(Session session);

    String getPaymentMethodCode();

    String getOrdermanActionText();

    String getOrdermanStateClassName();

    String getOrdermanSolActionClassName();

    MgButton getAddOrderCommentButton();

    void handleAddCommentToOrder(OrderLinesTableHeaderPanel headerPanel);

    void addPaymentToOrder(String itemCode, Order order, Session session, Money price);

    void addRoomAndGuestToDescription(Guest guest, DispatchDocument dispatchDocument);

    boolean isRoomTransferDispatchDocument(DispatchDocument dd);

    void handleHeadlessGuestSelected(Session session, SalesOrder salesOrder, Guest guest);

    /**
     * Takes a name fragment, so a partial entry can match several guests.
     */
    List<Guest> listGuests(String partialGuestName);

}
