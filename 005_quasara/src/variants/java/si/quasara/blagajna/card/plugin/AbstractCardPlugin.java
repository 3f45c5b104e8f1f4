/*
 * Gives card plugins a base that answers the CardPlugin hooks it implements with a do-nothing
 * result, so a subclass overrides only the hooks it needs. Most methods do nothing or return null,
 * false or an empty list. A null component, colour or note means the plugin supplies none. The two
 * exceptions are the register and unregister methods for the touch-screen sales order form. They
 * attach and detach whatever listeners a subclass returns from the two listener getters to the
 * shared CardReader and BarcodeScanner instances.
 */
package si.quasara.blagajna.card.plugin;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.hibernate.Session;

import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.common.gui.mgwidget.MgButton;

public abstract class AbstractCardPlugin implements CardPlugin {

    @Override
    public void initializeDatabase() {
    }

    @Override
    public JComponent getCustomPaymentMethodButton(OpenOrdersForm openOrdersForm,
            Collection<SalesOrder> selectedOrders, MgButton paymentMethodButton) {
        // Null means the plugin offers no custom payment control for the selected orders.
        return null;
    }

    @Override
    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        return null;
    }

    @Override
    public void registerTouchScreenSalesOrderFormStuff() {
        // The getters are consulted at registration time; with the defaults in this class both
        // return null, so nothing gets registered.
        CardReaderListener cardReaderListener = getTouchScreenSalesOrderFormCardReaderListener();
        if(cardReaderListener != null) {
            CardReader.getInstance().addCardReaderListener(cardReaderListener);
        }
        BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
        if(barcodeScannerListener != null) {
            BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
        }
    }

    @Override
    public void unregisterTouchScreenSalesOrderFormStuff() {
        // Removal asks the getters again instead of keeping the registered listeners, so it relies
        // on each getter returning the same listener on both calls.
        CardReaderListener cardReaderListener = getTouchScreenSalesOrderFormCardReaderListener();
        if (cardReaderListener != null) {
            CardReader.getInstance().removeCardReaderListener(cardReaderListener);
        }
        BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
        if(barcodeScannerListener != null) {
            BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
        }
    }

    @Override
    public void performAfterInvoiceSaved(Invoice invoice, Session session) {

    }

    @Override
    public void updateFooterPanel(Order order) {
    }

    @Override
    public BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener() {
        return null;
    }

    @Override
    public void preQuantityChange(OrderLine orderLine) {
    }

    @Override
    public void postQuantityChange(OrderLine orderLine) {
    }

    @Override
    public void orderLineRemoved(OrderLine orderLine) {
    }

    @Override
    public void preDiscountChange(OrderLine selectedOrderLine, Collection<OrderLine> orderLines) {
    }

    @Override
    public void prePriceChange(OrderLine orderLine) {
    }

    @Override
    public String getOrderLineNote(OrderLine orderLine) {
        return null;
    }

    @Override
    public void orderLineSelectionChanged(OrderLine selectedOrderLine) {
    }

    @Override
    public Color getOrderLineBackgroundColor(OrderLine orderLine, boolean selected, Color tableBackground) {
        // Null means the plugin sets no colour for the row; the selected and tableBackground
        // arguments go unused.
        return null;
    }

    @Override
    public JComponent getCustomInvoiceButton () {
        return null;
    }

    @Override
    public JComponent getCustomInvoiceOtherButton () {
        return null;
    }

    @Override
    public List<JMenuItem> createSalesMenuItems() {
        // An empty immutable list rather than null, so the result can be iterated without a null
        // check, but adding to it throws UnsupportedOperationException; the other menu-item hooks
        // below behave the same.
        return Collections.emptyList();
    }

    @Override
    public List<JMenuItem> createSalesReportsMenuItems() {
        return Collections.emptyList();
    }

    @Override
    public List<JMenuItem> createFinancesMenuItems() {
        return Collections.emptyList();
    }

    @Override
    public List<JMenuItem> createFinancesReportsMenuItems() {
        return Collections.emptyList();
    }

    @Override
    public List<JMenuItem> createPartiesMenuItems() {
        return Collections.emptyList();
    }

    @Override
    public List<JMenuItem> createPartiesReportsMenuItems() {
        return Collections.emptyList();
    }

    @Override
    public JComponent getCustomIssueDocumentButton(OpenOrdersForm openOrdersForm, Collection<SalesOrder> selectedOrders, MgButton
            issueDocumentButton) {
        return null;
    }

    @Override
    public boolean isCardBalanceValidityPeriodEditable() {
        // Both switches default to false, so a plugin must override them to make the balance
        // validity period and the maximum daily usages editable.
        return false;
    }

    @Override
    public boolean isCardMaxDailyUsagesEditable() {
        return false;
    }


}
