/*
 * Customer-card plugin for the touch-screen sales order form: it has no cards button, is neither a
 * money nor a points card, and its order and invoice hooks do nothing. A card swipe or barcode
 * scan is looked up as a party by card code, and a match is set as the order's customer on the
 * form. The form must be supplied through setTouchScreenSalesOrderForm before any swipe or scan
 * arrives, because the listener reads its session from it.
 */
package si.quasara.blagajna.card.plugin.customercard;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.card.plugin.AbstractCardPlugin;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class CustomerCardPlugin extends AbstractCardPlugin {
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    private TouchScreenSalesOrderFormCardListener cardReaderListener;

    public boolean isCardsButtonEnabled() {
        return false;
    }

    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        // Created lazily and shared with the barcode getter, so swipes and scans reach one object.
        if (cardReaderListener == null) cardReaderListener = new TouchScreenSalesOrderFormCardListener();
        return cardReaderListener;
    }

    public BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener() {
        // Returns the same instance as the card reader getter, since the listener implements both
        // interfaces.
        if (cardReaderListener == null) cardReaderListener = new TouchScreenSalesOrderFormCardListener();
        return cardReaderListener;
    }

    /**
     * These hooks are intentionally empty; this card type changes nothing when orders or invoices
     * are processed.
     */
    public void performAfterInvoiceSaved(Invoice invoice, Session session) {
    }

    public void orderEditingStarted() {
    }

    public JComponent createOrderLinesTableFooter(boolean readOnly) {
        return null;
    }

    public void finishOrder(Session session, SalesOrder order) {
    }

    public boolean isMoneyCard() {
        return false;
    }

    public boolean isPointsCard() {
        return false;
    }

    // -------------------------------------------
    //  Referenced objects
    // -------------------------------------------

    public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        // The form supplies the session for lookups, parents the error dialog and receives the
        // selected customer.
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }

    private class TouchScreenSalesOrderFormCardListener implements CardReaderListener, BarcodeScannerListener {
        public void cardSwiped(CardSwipedEvent event) {
            // A swipe is always meant to be a card, so an unknown code shows an error.
            processCard(event.getCode(), true);
        }

        /**
         * Returns whether a party matched; the flag chooses between showing an error dialog and
         * failing silently.
         */
        private boolean processCard(String cardCode, boolean showUnknownCardErrorMessage) {
            Session session = MgWidgetUtils.getSession(touchScreenSalesOrderForm);
            Party party = PartyDAO.getInstance(session).findByCardCode(cardCode);
            if (party == null) {
                if (showUnknownCardErrorMessage) {
                    MgOptionPane.showMessageDialog(
                            touchScreenSalesOrderForm,
                            I18n.i18n("OrderInfoPanel.UnknownCustomerCard.Message", "Unknown customer card"),
                            I18n.i18n("OrderInfoPanel.UnknownCustomerCard.Title", "Unknown card"),
                            MgOptionPane.MessageType.ERROR_MESSAGE
                    );
                }
                return false;
            }
            // The matched party is passed to the form as a summary and selected as the customer.
            PartySummary partySummary = PartySummary.create(party);
            touchScreenSalesOrderForm.customerSelectedWithTag(partySummary);
            return true;
        }

        /**
         * Reports priority 0 to the barcode scanner.
         */
        public Integer getPriority() {
            return 0;
        }

        public void barcodeScanned(BarcodeScannedEvent event) {
            // A scanned barcode may not be a card at all, so no error is shown; the event is
            // consumed only when a party matched and is left unconsumed otherwise.
            boolean cardFound = processCard(event.getBarcode(), false);
            if (cardFound) event.consume();
        }
    }
}
