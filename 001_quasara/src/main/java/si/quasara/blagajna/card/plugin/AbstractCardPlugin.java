/*
 * Supplies do-nothing defaults for most CardPlugin hooks, so a concrete card plugin overrides only
 * what it uses. The register and unregister methods ask the subclass's getter for a card reader or
 * barcode scanner listener. They attach that listener to the CardReader or BarcodeScanner
 * singleton, or detach it, and skip the step when the getter returns null.
 * createPaymentMethodIfNeeded looks up a payment method by the subclass's code and saves the one
 * from createPaymentMethod only when that lookup finds nothing. The class keeps no fields, so all
 * state lives in subclasses.
 */
package si.quasara.blagajna.card.plugin;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Of CardPlugin's own methods, isMoneyCard, isPointsCard, isCardsButtonEnabled, finishOrder,
 * setTouchScreenSalesOrderForm, orderEditingStarted and createOrderLinesTableFooter are left
 * abstract here.
 */
public abstract class AbstractCardPlugin implements CardPlugin {

    /**
     * CardPluginFactory calls this once on each newly created plugin, before returning it; the
     * default does nothing.
     */
    public void initializeDatabase() {
    }

    public JComponent getCustomPaymentMethodButton(OpenOrdersForm openOrdersForm, Collection<SalesOrder> selectedOrders, MgButton paymentMethodButton) {
        return null;
    }

    /**
     * Works in its own session and transaction rather than a caller's. The commit runs even when
     * nothing was created, and the finally block closes the session whether or not the lookup or
     * save throws.
     */
    protected void createPaymentMethodIfNeeded() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            PaymentMethod paymentMethod = getPaymentMethod(session);
            // A null from createPaymentMethod, as in the default, means nothing is saved and the
            // lookup will come back empty again on the next call.
            if(paymentMethod == null) {
                paymentMethod = createPaymentMethod();
                if(paymentMethod != null) {
                    paymentMethod.save(session);
                }
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Uses the caller's session, and the code comes from the getPaymentMethodCode hook.
     */
    public PaymentMethod getPaymentMethod(Session session) {
        return PaymentMethodDAO.getInstance(session).findByCode(getPaymentMethodCode());
    }

    /**
     * Hook for createPaymentMethodIfNeeded; returning null skips the save.
     */
    protected PaymentMethod createPaymentMethod() {
        return null;
    }

    protected String getPaymentMethodCode() {
        return null;
    }

    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        return null;
    }

    /**
     * The listener is fetched again from the getter at unregister time, so a subclass getter
     * should return the same instance on each call; otherwise removal targets a different object
     * than the one added.
     */
    public void registerTouchScreenSalesOrderFormStuff() {
        registerCardReaderListener(getTouchScreenSalesOrderFormCardReaderListener());
        BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
        if(barcodeScannerListener != null) {
            BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
        }
    }

    public void unregisterTouchScreenSalesOrderFormStuff() {
        unregisterCardReaderListener(getTouchScreenSalesOrderFormCardReaderListener());
        BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
        if(barcodeScannerListener != null) {
            BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
        }
    }

    /**
     * Null means the plugin has no listener for that form, so nothing is attached.
     */
    private void registerCardReaderListener(CardReaderListener cardReaderListener) {
        if(cardReaderListener != null) {
            CardReader.getInstance().addCardReaderListener(cardReaderListener);
        }
    }

    private void unregisterCardReaderListener(CardReaderListener cardReaderListener) {
        if(cardReaderListener != null) {
            CardReader.getInstance().removeCardReaderListener(cardReaderListener);
        }
    }

    protected CardReaderListener getOpenOrdersFormCardReaderListener(OpenOrdersForm openOrdersForm) {
        return null;
    }

    /**
     * The form is passed to the subclass getter so the listener it builds can act on that form.
     */
    public void registerOpenOrdersFormListeners(OpenOrdersForm openOrdersForm) {
        registerCardReaderListener(getOpenOrdersFormCardReaderListener(openOrdersForm));
    }

    /**
     * The getter is called with a null form here, so a subclass must be able to return its earlier
     * registered listener without a form argument.
     */
    public void unregisterOpenOrdersFormListeners() {
        unregisterCardReaderListener(getOpenOrdersFormCardReaderListener(null));
    }

    public void performAfterInvoiceSaved(Invoice invoice, Session session) {
    }

    public void updateFooterPanel(Order order) {
    }

    public BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener() {
        return null;
    }

    public void preQuantityChange(OrderLine orderLine) {
    }

    public void postQuantityChange(OrderLine orderLine) {
    }

    public void orderLineRemoved(OrderLine orderLine) {
    }

    public void preDiscountChange(OrderLine selectedOrderLine, Collection<OrderLine> orderLines) {
    }

    public void prePriceChange(OrderLine orderLine) {
    }

    public String getOrderLineNote(OrderLine orderLine) {
        return null;
    }

    public void orderLineSelectionChanged(OrderLine selectedOrderLine) {
    }

    public Color getOrderLineBackgroundColor(OrderLine orderLine, boolean selected, Color tableBackground) {
        return null;
    }

    public JComponent getCustomInvoiceButton() {
        return null;
    }

    public JComponent getCustomInvoiceOtherButton() {
        return null;
    }

    /**
     * Collections.emptyList is immutable, so callers must not add to the list returned by these
     * menu defaults.
     */
    public List<JMenuItem> createSalesMenuItems() {
        return Collections.emptyList();
    }

    public List<JMenuItem> createSalesReportsMenuItems() {
        return Collections.emptyList();
    }

    public List<JMenuItem> createFinancesMenuItems() {
        return Collections.emptyList();
    }

    public List<JMenuItem> createFinancesReportsMenuItems() {
        return Collections.emptyList();
    }

    public List<JMenuItem> createPartiesMenuItems() {
        return Collections.emptyList();
    }

    public List<JMenuItem> createPartiesReportsMenuItems() {
        return Collections.emptyList();
    }

    public boolean isCardBalanceValidityPeriodEditable() {
        return false;
    }

    public boolean isCardMaxDailyUsagesEditable() {
        return false;
    }
    
    public JComponent getCustomIssueDocumentButton(OpenOrdersForm openOrdersForm, Collection<SalesOrder> selectedOrders, MgButton issueDocumentButton) {
        return null;
    }
    
}
