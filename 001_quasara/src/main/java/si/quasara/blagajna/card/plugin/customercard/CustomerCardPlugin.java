/*
 * Matches customer cards to parties in the point-of-sale forms. A swiped card or scanned code is
 * looked up with PartyDAO.findByCardCode. A match becomes the selected customer on the sales order
 * form, or the open orders form is asked to show an order form with that customer. Two lazily
 * created inner listeners route the events and share the getParty lookup. The sales order listener
 * depends on setTouchScreenSalesOrderForm having been called first, and the money, points, footer
 * and order hooks do nothing or return false or null.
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
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class CustomerCardPlugin extends AbstractCardPlugin {

    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    private TouchScreenSalesOrderFormCardListener cardReaderListener;
    private OpenOrdersFormCardListener openOrdersFormCardListener;

    public boolean isCardsButtonEnabled() {
        return false;
    }

    @Override
    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        if (cardReaderListener == null) {
            cardReaderListener = new TouchScreenSalesOrderFormCardListener();
        }
        return cardReaderListener;
    }

    @Override
    public BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener() {
        // Both getters create and return the one cardReaderListener, so card swipes and barcode
        // scans reach the same listener instance.
        if (cardReaderListener == null) {
            cardReaderListener = new TouchScreenSalesOrderFormCardListener();
        }
        return cardReaderListener;
    }

    @Override
    protected CardReaderListener getOpenOrdersFormCardReaderListener(OpenOrdersForm openOrdersForm) {
        // Created on the first call only; later calls return it still bound to the openOrdersForm
        // passed first, whatever form they pass.
        if (openOrdersFormCardListener == null) {
            openOrdersFormCardListener = new OpenOrdersFormCardListener(openOrdersForm);
        }
        return openOrdersFormCardListener;
    }

    @Override
    public void performAfterInvoiceSaved(Invoice invoice, Session session) {
    }

    @Override
    public void orderEditingStarted() {
    }

    @Override
    public JComponent createOrderLinesTableFooter(boolean readOnly) {
        return null;
    }

    @Override
    public void finishOrder(Session session, SalesOrder order) {
    }

    @Override
    public boolean isMoneyCard() {
        return false;
    }

    @Override
    public boolean isPointsCard() {
        return false;
    }

    @Override
    public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        // The sales order listener takes its session and target form from this field, and the open
        // orders listener uses it as the dialog parent.
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }

    private class TouchScreenSalesOrderFormCardListener implements CardReaderListener, BarcodeScannerListener {
        @Override
        public void cardSwiped(CardSwipedEvent event) {
            // Swipes always show the error dialog for an unknown card code.
            processCard(event.getCode(), true);
        }

        /**
         * Returns true only when a party matched and was set as the selected customer; on false
         * the form is left unchanged.
         */
        private boolean processCard(String cardCode, boolean showUnknownCardErrorMessage) {
            Party party = getParty(cardCode, showUnknownCardErrorMessage, MgWidgetUtils.getSession(touchScreenSalesOrderForm), touchScreenSalesOrderForm);
            if (party == null) {
                return false;
            }

            PartySummary partySummary = PartySummary.create(party);
            touchScreenSalesOrderForm.customerSelectedWithTag(partySummary);

            return true;
        }

        @Override
        public Integer getPriority() {
            return 0;
        }

        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            // No dialog for an unknown code, and the event is consumed only on a match, so a
            // barcode that is no customer card leaves the event unconsumed.
            boolean cardFound = processCard(event.getBarcode(), false);
            if (cardFound) {
                event.consume();
            }
        }
    }

    private class OpenOrdersFormCardListener implements CardReaderListener {
        private OpenOrdersForm openOrdersForm;

        public OpenOrdersFormCardListener(OpenOrdersForm openOrdersForm) {
            this.openOrdersForm = openOrdersForm;
        }

        @Override
        public void cardSwiped(CardSwipedEvent event) {
            processCard(event.getCode());
        }

        private boolean processCard(String cardCode) {
            // An unknown card is ignored without a dialog, and the session comes from the open
            // orders form rather than the sales order form.
            Party party = getParty(cardCode, false, MgWidgetUtils.getSession(openOrdersForm), touchScreenSalesOrderForm);
            if (party == null) {
                return false;
            }

            this.openOrdersForm.showOrderFormWithSelectedCustomer(PartySummary.create(party));

            return true;
        }

    }

    /**
     * Returns the party found by card code, or null; the dialog appears only for a miss when
     * showUnknownCardErrorMessage is true, and null is still returned after it is closed.
     */
    private Party getParty(String cardCode, boolean showUnknownCardErrorMessage, Session session, JComponent parentComponent) {
        Party party = PartyDAO.getInstance(session).findByCardCode(cardCode);
        if (party == null && showUnknownCardErrorMessage) {
            MgOptionPane.showMessageDialog(parentComponent,
                                           I18n.i18n("OrderInfoPanel.UnknownCustomerCard.Message", "Unknown customer card"),
                                           I18n.i18n("OrderInfoPanel.UnknownCustomerCard.Title", "Unknown card"),
                                           MgOptionPane.MessageType.ERROR_MESSAGE);
        }
        return party;
    }

}
