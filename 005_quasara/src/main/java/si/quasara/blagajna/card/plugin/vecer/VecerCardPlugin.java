/*
 * Attaches a Vecer loyalty card number to the current sales order, applies Vecer product discounts
 * and reports finished invoices to the loyalty service. A card swipe, a barcode scan and the
 * selection dialog all end in setCard, which turns an empty code into null, validates it through
 * VecerZvestobaHelper, stores it on the form's order and refreshes the footer label. One listener
 * object serves both the card reader and the barcode scanner and is created lazily by whichever
 * getter is called first. The form must be set before the listeners or the dialog are used, and
 * the footer panel must be created before any label update.
 */
package si.quasara.blagajna.card.plugin.vecer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.card.plugin.AbstractCardPlugin;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.util.StringUtils;

public class VecerCardPlugin extends AbstractCardPlugin {

    private final static Logger LOG = Logger.getLogger(VecerCardPlugin.class);

    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    private TouchScreenSalesOrderFormCardListener cardReaderListener;
    /**
     * Created by createOrderLinesTableFooter; updateInfoLabel uses it, so that method must have
     * run before any card is set or an order is opened.
     */
    private VecerCardOrderLineTableFooterPanel tableFooterPanel;


    @Override
    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        if (cardReaderListener == null) {
            cardReaderListener = new TouchScreenSalesOrderFormCardListener();
        }
        return cardReaderListener;
    }


    @Override
    public BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener() {
        // Uses the same field as the card-reader getter, so both getters return one object that
        // handles swipes and scans alike.
        if (cardReaderListener == null) {
            cardReaderListener = new TouchScreenSalesOrderFormCardListener();
        }
        return cardReaderListener;
    }


    @Override
    public void performAfterInvoiceSaved(Invoice invoice, Session session) {
        // Only orders carrying a member code are reported; the helper logs web service failures
        // itself instead of throwing them here.
        if (invoice.getOrder().isVecerMemberSet()) {
            VecerZvestobaHelper.reportInvoice(session, invoice);
        }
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
    public boolean isCardsButtonEnabled() {
        return false;
    }


    @Override
    public void finishOrder(Session session, SalesOrder order) {
        if (order.isVecerMemberSet()) {
            // The discounts are set on copies of the lines, and the copies are swapped into the
            // order together afterwards.
            OrderLineCopyList orderLineCopies = order.getOrderLines().createCopies();
            for (OrderLine orderLine : orderLineCopies) {
                // A line that already carries a discount keeps it; the Vecer discount neither
                // replaces nor adds to it. For example, an undiscounted line whose product has a
                // 10% Vecer discount gets 10%, while a line already at 5% stays at 5%.
                if (!orderLine.isDiscounted()) {
                    Discount vecerDiscount = orderLine.getCatalogProduct().getVecerDiscount();
                    // A missing or zero Vecer discount leaves the line unchanged.
                    if (vecerDiscount != null && vecerDiscount.isNotZero()) {
                        orderLine.setDiscount(vecerDiscount);
                    }
                }
            }
            orderLineCopies.replaceOriginalsWithCopies(order.getOrderLines());
        }
    }


    @Override
    public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }


    @Override
    public void orderEditingStarted() {
        SalesOrder order = touchScreenSalesOrderForm.getOrder();
        // Restores the footer label when an order that already has a member code is opened;
        // otherwise the label is left as it was.
        if (order.isVecerMemberSet()) {
            updateInfoLabel(order.getVecerMemberCode());
        }
    }

    @Override
    public JComponent createOrderLinesTableFooter(boolean readOnly) {
        // Built once with the readOnly flag of the first call; later calls return that same panel
        // whatever readOnly they pass.
        if (tableFooterPanel == null) {
            tableFooterPanel = new VecerCardOrderLineTableFooterPanel(this, touchScreenSalesOrderForm, readOnly);
        }
        return tableFooterPanel;
    }

    @Override
    public void updateFooterPanel(Order order) {
        super.updateFooterPanel(order);
        // A null order gets the not-selected label text.
        updateInfoLabel(order != null ? order.getVecerMemberCode() : null);
    }


    protected void showCardSelector() {
        // The dialog is prefilled with the order's current member code.
        final SelectVecerCardForm cardForm = new SelectVecerCardForm(touchScreenSalesOrderForm.getOrder().getVecerMemberCode());

        final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
                I18n.i18n("VecerPlugin.SelectCard", "Select card"), true, cardForm);
        cardForm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is closed on any action; only the OK command applies the entered
                // number, so cancelling leaves the order's code as it was.
                dialog.dispose();
                if ("OK".equals(e.getActionCommand())) {
                    String cardNumber = cardForm.getCardNumber();
                    setCard(cardNumber);
                }
            }
        });
        dialog.setVisible(true);
    }


    // ----- private classes -----
    private class TouchScreenSalesOrderFormCardListener implements CardReaderListener, BarcodeScannerListener {

        @Override
        public void cardSwiped(CardSwipedEvent event) {
            processCard(event.getCode());
        }

        /**
         * Returns true in every case, so barcodeScanned consumes every scanned barcode; a
         * validation failure from setCard propagates out of both listener methods instead of
         * producing false.
         */
        private boolean processCard(String cardCode) {
            setCard(cardCode);
            return true;
        }

        @Override
        public Integer getPriority() {
            return 0;
        }

        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            boolean cardFound = processCard(event.getBarcode());
            if (cardFound) {
                event.consume();
            }
        }
    }


    private void setCard(String cardCode) {
        // An empty code becomes null, which validateCard accepts without calling the service and
        // which clears the member code on the order.
        cardCode = StringUtils.nullIfEmpty(cardCode);
        // A ValidationException thrown here for an unknown card leaves the order and label
        // untouched; if the service cannot be reached, the failure is only logged and the code is
        // stored unchecked.
        VecerZvestobaHelper.validateCard(cardCode);
        touchScreenSalesOrderForm.getOrder().setVecerMemberCode(cardCode);
        updateInfoLabel(cardCode);
    }


    private void updateInfoLabel(String cardCode) {
        tableFooterPanel.updateLabel(getInfoLabelText(cardCode));
    }


    @NotNull
    private String getInfoLabelText(String cardCode) {
        if (cardCode == null) {
            return I18n.i18n("VecerCardOrderLineTableFooterPanel.NotSelectedLabel.Text");
        } else {
            return I18n.i18n("VecerCardPlugin.VecerCardLabel", "Vecer card: {0}", cardCode);
        }
    }
}
