/*
 * Lists the hooks the cash register calls on the card plugin selected for the organization unit.
 * These cover the card kind flags, menu items, custom buttons on the open orders and invoice
 * screens, order line events and colouring, and order finishing. The interface also pairs the
 * register and unregister calls that attach device listeners to the sales and open orders forms.
 * AbstractCardPlugin gives defaults for most of these, and CardPluginFactory chooses the
 * implementation.
 */
package si.quasara.blagajna.card.plugin;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.gui.mgwidget.MgButton;

/**
 * Extends Plugin, which also supplies initializeDatabase, called by CardPluginFactory after
 * creation.
 */
public interface CardPlugin extends Plugin {

    /**
     * DummyCardPlugin answers false to both card kind flags, which is the case when no plugin is
     * configured.
     */
    boolean isMoneyCard();
    
    boolean isPointsCard();
    
    boolean isCardBalanceValidityPeriodEditable();
    
    boolean isCardMaxDailyUsagesEditable();
    
    boolean isCardsButtonEnabled();
    
    List<JMenuItem> createSalesMenuItems();

    List<JMenuItem> createSalesReportsMenuItems();

    List<JMenuItem> createFinancesMenuItems();

    List<JMenuItem> createFinancesReportsMenuItems();

    List<JMenuItem> createPartiesMenuItems();

    List<JMenuItem> createPartiesReportsMenuItems();

    /**
     * AbstractCardPlugin returns null for both custom button hooks and receives the existing
     * button and selected orders for a replacement.
     */
    JComponent getCustomIssueDocumentButton(OpenOrdersForm openOrdersForm, Collection<SalesOrder> selectedOrders, MgButton issueDocumentButton);
    
    JComponent getCustomPaymentMethodButton(OpenOrdersForm openOrdersForm, Collection<SalesOrder> selectedOrders, MgButton paymentMethodButton);
    
    /**
     * AbstractCardPlugin returns null here, and for the order line note as well.
     */
    Color getOrderLineBackgroundColor(OrderLine orderLine, boolean selected, Color tableBackground);

    void orderLineSelectionChanged(OrderLine selectedOrderLine);

    String getOrderLineNote(OrderLine orderLine);

    /**
     * Receives the caller's session, so any writes join the caller's transaction.
     */
    void finishOrder(Session session, SalesOrder order);

    void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm);

    void orderEditingStarted();

    JComponent createOrderLinesTableFooter(boolean readOnly);

    /**
     * AbstractCardPlugin's registerTouchScreenSalesOrderFormStuff attaches what these two getters
     * return, and skips a null.
     */
    CardReaderListener getTouchScreenSalesOrderFormCardReaderListener();
    
    BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener();

    void preQuantityChange(OrderLine orderLine);

    void postQuantityChange(OrderLine orderLine);

    void orderLineRemoved(OrderLine orderLine);

    void preDiscountChange(OrderLine selectedOrderLine, Collection<OrderLine> orderLines);

    void prePriceChange(OrderLine orderLine);

    JComponent getCustomInvoiceButton();

    JComponent getCustomInvoiceOtherButton();

    /**
     * Must be paired with the matching unregister call, which removes the same listeners again.
     */
    void registerTouchScreenSalesOrderFormStuff();

    void unregisterTouchScreenSalesOrderFormStuff();

    void performAfterInvoiceSaved(Invoice invoice, Session session);

    void updateFooterPanel(Order order);

    /**
     * unregisterOpenOrdersFormListeners takes no form, so the implementation has to remember what
     * it registered.
     */
    void registerOpenOrdersFormListeners(OpenOrdersForm openOrdersForm);

    void unregisterOpenOrdersFormListeners();

    /**
     * AbstractCardPlugin resolves this by the plugin's payment method code, using the given
     * session.
     */
    PaymentMethod getPaymentMethod(Session session);
}
