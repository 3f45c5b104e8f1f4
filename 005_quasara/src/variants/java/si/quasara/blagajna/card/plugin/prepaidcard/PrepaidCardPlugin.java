/*
 * Adds prepaid money cards to the touch-screen sales order form and to the open orders list. A
 * card is attached to the current order by a swipe, which the listener looks up through CardDAO,
 * or by the selector, and setSelectedCard then updates the order, footer panel, invoice buttons
 * and purchaser. "Charge to card" debits the card while a dispatch document is issued. "Fill card"
 * issues a receipt and records a CardEvent for the amount, which users with the right privilege
 * may change. setTouchScreenSalesOrderForm and createOrderLinesTableFooter must run before
 * orderEditingStarted or setSelectedCard, which use both fields without null checks.
 */
package si.quasara.blagajna.card.plugin.prepaidcard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.card.dao.CardDAO;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.card.plugin.AbstractCardPlugin;
import si.quasara.blagajna.card.plugin.CardForm;
import si.quasara.blagajna.card.plugin.CardSummary;
import si.quasara.blagajna.card.plugin.CardUtils;
import si.quasara.blagajna.card.plugin.CardsForm;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.mainwindow.mainmenu.OpenInternalFrameMenuItem;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueReceiptProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueReceiptProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.NotNullValidator;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.util.PrintUtils;

public class PrepaidCardPlugin extends AbstractCardPlugin
        implements PaymentMethodSelectionPlugin {
    /**
     * Set only through setTouchScreenSalesOrderForm; the card, balance and invoice-button methods
     * use it without a null check.
     */
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    /**
     * Created on the first createOrderLinesTableFooter call and reused afterwards.
     */
    private PrepaidCardOrderLineTableFooterPanel tableFooterPanel;
    /**
     * Cached so that each call returns the same listener instance.
     */
    private CardReaderListener touchScreenSalesOrderFormCardReaderListener;

    @Override
    public boolean isCardsButtonEnabled() {
        return true;
    }

    @Override
    public List<JMenuItem> createSalesReportsMenuItems() {
        return Collections.singletonList(
                new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("PrepaidCardPlugin.MenuBar.Statistics.PrepaidCards",
                                "Prepaid cards statistics"),
                        PrepaidCardsReportForm.class,
                        Privilege.VIEW_CARDS_STATISTICS));
    }

    @Override
    public List<JMenuItem> createSalesMenuItems() {
        return Collections.singletonList(
                new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Cards", "Cards"),
                        CardsForm.class,
                        Privilege.CARDS_LOV));
    }

    @Override
    public JComponent createOrderLinesTableFooter(boolean readOnly) {
        // Only the first call creates the panel, so the readOnly flag given in later calls has no
        // effect.
        if (tableFooterPanel == null) {
            tableFooterPanel = new PrepaidCardOrderLineTableFooterPanel(this, readOnly);
        }
        return tableFooterPanel;
    }

    @Override
    public Color getOrderLineBackgroundColor(OrderLine orderLine, boolean selected, Color tableBackground) {
        // No colour is chosen for any line; null is returned for every line.
        return null;
    }

    @Override
    public void finishOrder(Session session, SalesOrder order) {}

    @Override
    public void orderEditingStarted() {
        // Brings the footer in line with a card that is already on the order when editing begins,
        // then rebuilds the invoice buttons, which depend on getSwipedCard.
        tableFooterPanel.updateCard(touchScreenSalesOrderForm.getOrder().getCard());
        touchScreenSalesOrderForm.refreshInvoiceButtons();
    }

    /**
     * Returns null while no card is attached to the current order.
     */
    public Card getSwipedCard() {
        return touchScreenSalesOrderForm.getOrder().getCard();
    }

    /**
     * Opens a dialog with the attached card's data and history, plus Print and Close buttons.
     */
    protected void showCardBalance() {
        Card card = getSwipedCard();
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        final CardForm cardForm = new CardForm(false);
        // The summary is built once and shared by the form and the print action, so a printout
        // shows the values from when the dialog was opened.
        final CardSummary cardSummary = new CardSummary(card);
        cardForm.setDataAndUpdateForm(cardSummary);
        MgButton printButton = new MgButton(I18n.i18n("PrepaidCardPlugin.PrintButton", "Print"));
        printButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String posPrinter = Workstation.currentWorkstation().getPosPrinter();
                PrepaidCardReportData reportData =
                        new PrepaidCardReportData(cardSummary, cardForm.getSummaries());
                // A draft POS printer gets the plain draft report; any other printer gets a filled
                // Jasper print. A JRException is rethrown as a RuntimeException.
                if (PrintUtils.isDraftPrinter(posPrinter)) {
                    DraftPrepaidCardReport draftReport =
                            new DraftPrepaidCardReport(posPrinter, reportData);
                    draftReport.printOnPosPrinter();
                } else {
                    try {
                        JasperReport report = reportData.getReport();
                        I18n.i18n(report);
                        JasperPrint jasperPrint =
                                JasperFillManager.fillReport(report, reportData.getParameters(),
                                        reportData.getDataSource());
                        PrintUtils.printOnPosPrinter(jasperPrint);
                    } catch (JRException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            }
        });
        final JClose close = new JClose();
        JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(printButton);
        buttonsPanel.add(close);
        panel.add(new RightAlignedPanel(buttonsPanel), BorderLayout.PAGE_END);
        panel.add(cardForm);
        final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
                I18n.i18n("PrepaidCardPlugin.BalanceAndHistoryTitle", "Card Balance and History"),
                true, panel);
        // Added after the dialog is built because the listener needs the dialog reference to
        // dispose it.
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    @Override
    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        if (touchScreenSalesOrderFormCardReaderListener == null) {
            // Built once on first request; later calls return this same instance.
            touchScreenSalesOrderFormCardReaderListener = new CardReaderListener() {
                @Override
                public void cardSwiped(CardSwipedEvent event) {

                    Session session = MgWidgetUtils.getSession(touchScreenSalesOrderForm);
                    // The swiped code is used as the card's id; if no card matches, an error
                    // message appears and the order keeps its current card.
                    Card card = CardDAO.getInstance(session)
                            .findById(event.getCode());
                    if (card == null) {
                        MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                                I18n.i18n("PrepaidCardPlugin.UnknownPrepaidCard.Message",
                                        "Unknown prepaid card"),
                                I18n.i18n("PrepaidCardPlugin.UnknownPrepaidCard.Title",
                                        "Unknown card"), MgOptionPane.MessageType.ERROR_MESSAGE);
                    } else {
                        setSelectedCard(card);
                    }
                }

            };
        }
        return touchScreenSalesOrderFormCardReaderListener;
    }

    @Override
    public void setTouchScreenSalesOrderForm(
            TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }

    @Override
    public boolean isMoneyCard() {
        return true;
    }

    @Override
    public boolean isPointsCard() {
        return false;
    }

    @Override
    public boolean isCardBalanceValidityPeriodEditable() {
        return true;
    }

    @Override
    public boolean isCardMaxDailyUsagesEditable() {
        return true;
    }

    @Override
    public JComponent getCustomIssueDocumentButton(OpenOrdersForm openOrdersForm,
            Collection<SalesOrder> selectedOrders, MgButton issueDocumentButton) {

        // With more than one order selected, the standard button is disabled and no custom button
        // is offered. The next step assumes at least one order is selected.
        if (selectedOrders.size() > 1) {
            issueDocumentButton.setEnabled(false);
            return null;
        }

        final SalesOrder order = selectedOrders.iterator().next();
        // Orders without a card keep the standard issue button.
        if (order.getCard() == null) {
            return null;
        }

        MgButton chargeCardButton =
                new MgButton(I18n.i18n("PrepaidCardPlugin.ChargeButtonText", "Charge\nto card"));
        chargeCardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This button never charges; it always throws a UserException whose message points
                // the user to another action and then to the charge button by its localized text.
                throw new UserException("Kliknite na \"Uredi naro\u010dilo\" in nato na \"" +
                        I18n.i18n("PrepaidCardPlugin.ChargeButtonText", "Charge\nto card") +
                        "\"");
            }
        });
        return chargeCardButton;
    }

    @Override
    public JComponent getCustomInvoiceButton() {
        // The charge button exists only while a card is attached to the order.
        if (getSwipedCard() == null) {
            return null;
        }

        MgButton chargeCardButton =
                new MgButton(I18n.i18n("PrepaidCardPlugin.ChargeButtonText", "Charge\nto card"));
        chargeCardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checks run before anything is saved: the order must allow an invoice, and the
                // card must allow a charge of the form total. The callback lets the user go over
                // the daily limit.
                touchScreenSalesOrderForm.checkIfCanIssueDocument(DocumentType.INVOICE);
                final Card card = getSwipedCard();
                card.checkChargePossible(touchScreenSalesOrderForm.getTotal(),
                        new MyMaxDailyUsagesCallBack(touchScreenSalesOrderForm));
                // If the card belongs to a party, that party becomes the purchaser.
                if (card.getParty() != null) {
                    touchScreenSalesOrderForm
                            .setPurchaser(PartySummary.create(card.getParty()), false);
                }
                // The debit runs in the process's pre-commit step, after the superclass's own
                // step, using the form's session and total.
                new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, true) {
                    @Override
                    protected void performBeforeCommit() {
                        super.performBeforeCommit();
                        card.charge(touchScreenSalesOrderForm.getSession(),
                                touchScreenSalesOrderForm.getTotal(),
                                touchScreenSalesOrderForm.getOrder());
                    }
                }.execute();
            }
        });
        return chargeCardButton;
    }

    @Override
    public JComponent getCustomPaymentMethodButton(final OpenOrdersForm openOrdersForm,
            Collection<SalesOrder> selectedOrders, MgButton paymentMethodButton) {
        if (selectedOrders.size() > 1) {
            paymentMethodButton.setEnabled(false);
            return null;
        }

        final SalesOrder order = selectedOrders.iterator().next();
        if (order.getCard() == null) {
            return null;
        }

        MgButton fillCardButton = new MgButton(
                I18n.widgetI18n("PrepaidCardPlugin.FillButtonText", "Fill\ncard"),
                Privilege.FILL_PREPAID_CARDS);
        fillCardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final Card card = order.getCard();
                // The default fill amount is the order's gross total with both discounts. Only
                // users with FILL_PREPAIDCARD_WITHOUT_INVOICE get a dialog to change it, and
                // cancelling (a null answer) stops before anything is saved. For example, with a
                // total of 20.00 and an entry of 25.00, the CardEvent records 25.00 in the order's
                // currency.
                BigDecimal chargeAmount = order.getGrossTotalWithBothDiscounts()
                        .getAmount();
                if (User.currentUser()
                        .hasPrivilege(Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE)) {
                    InputDialogAnswer<BigDecimal> chargeAmountAnswer =
                            showChargeAmountDialog(openOrdersForm,
                                    chargeAmount);
                    if (chargeAmountAnswer == null) {
                        return;
                    }
                    chargeAmount = chargeAmountAnswer.getValue();
                }
                // Runs after the amount dialog and before the receipt process. It throws
                // AbortActionException if the order already has payments.
                checkExistingPayments(order);
                // The amount is copied into a final local so the anonymous process subclass can
                // capture it.
                final BigDecimal finalChargeAmount = chargeAmount;
                new IssueReceiptProcess(openOrdersForm, openOrdersForm.getSession(), order) {
                    @Override
                    protected void performAfterOrderSaved() {
                        super.performAfterOrderSaved();
                        // The event is added to the order's collection and also saved in the
                        // process session, after the superclass has saved the order.
                        CardEvent cardEvent =
                                new CardEvent(
                                        card,
                                        new Money(finalChargeAmount, order.getCurrency())
                                        , order);
                        getOrder().getCardEvents().add(cardEvent);
                        getSession().save(cardEvent);
                    }
                }.execute();
                // After the receipt process, multiple selection is turned off and the list is
                // reloaded.
                openOrdersForm.setMultipleSelectionEnabled(false);
                openOrdersForm.refresh();
            }
        });
        return fillCardButton;
    }

    /**
     * The payment-method form hooks do nothing here: there is no form reference, no card reader or
     * barcode listeners, and handlePaymentMethodSelection returns false for every order and
     * method.
     */
    @Override
    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {

    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }

    @Override
    public BarcodeScannerListener getPaymentMethodSelectionFormBarcodeScanerListener() {
        return null;
    }

    @Override
    public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod) {
        return false;
    }


    @Override
    public JComponent getCustomInvoiceOtherButton() {
        if (getSwipedCard() == null) {
            return null;
        }

        MgButton fillCardButton =
                new MgButton(I18n.widgetI18n("PrepaidCardPlugin.FillButtonText", "Fill\ncard"),
                        Privilege.FILL_PREPAID_CARDS);
        fillCardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same fill flow as the open-orders button, but it validates the form's order and
                // starts from the form total instead of the order's discounted gross total.
                touchScreenSalesOrderForm.validateOrderBeforeIssuingDocument(DocumentType.INVOICE);
                final Card card = getSwipedCard();
                BigDecimal chargeAmount = touchScreenSalesOrderForm.getTotal().getAmount();
                if (User.currentUser()
                        .hasPrivilege(Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE)) {
                    InputDialogAnswer<BigDecimal> chargeAmountAnswer =
                            showChargeAmountDialog(touchScreenSalesOrderForm,
                                    chargeAmount);
                    if (chargeAmountAnswer == null) {
                        return;
                    }
                    chargeAmount = chargeAmountAnswer.getValue();
                }
                // The order is captured here so its currency can be used when the event is created
                // after saving.
                final SalesOrder order = touchScreenSalesOrderForm.getOrder();
                checkExistingPayments(order);
                final BigDecimal finalChargeAmount = chargeAmount;
                new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm) {
                    @Override
                    protected void performAfterOrderSaved() {
                        super.performAfterOrderSaved();
                        CardEvent cardEvent =
                                new CardEvent(
                                        card,
                                        new Money(finalChargeAmount, order.getCurrency())
                                        , order);
                        getOrder().getCardEvents().add(cardEvent);
                        getSession().save(cardEvent);
                    }
                }.execute();
            }
        });
        return fillCardButton;
    }

    @Override
    public void performAfterInvoiceSaved(Invoice invoice, Session session) {

    }

    /**
     * Asks the user whether a charge may go over the card's daily usage limit.
     */
    private static class MyMaxDailyUsagesCallBack
            implements Card.MaxDailyUsagesCallBack {
        private JComponent parent;

        public MyMaxDailyUsagesCallBack(JComponent parent) {
            this.parent = parent;
        }

        @Override
        public boolean mayChargeEvenIfOverMaxDailyUsages(long usageCount,
                int maxDailyUsages) {
            // The limit is the first message argument and the current count the second; for
            // example, a limit of 3 with 3 uses reads "limit (3) reached - currently 3". Only a
            // YES answer returns true, so NO or closing the dialog blocks the charge.
            MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(
                    parent,
                    I18n.i18n("PrepaidCardPlugin.MaxDailyUsageLimitReachedMessage",
                            "Maximum daily usage limit ({0}) reached - currently {1}, proceed anyway?",
                            maxDailyUsages, usageCount),
                    I18n.i18n("PrepaidCardPlugin.MaxDailyUsageLimitReachedTitle",
                            "Daily usage limit reached"), MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.QUESTION_MESSAGE);
            return optionPaneAnswer == MgOptionPaneAnswer.YES;
        }
    }

    private InputDialogAnswer<BigDecimal> showChargeAmountDialog(JComponent parent, BigDecimal initialChargeAmount) {
        // Callers treat a null answer as cancellation. The validator rejects only a null value.
        return NumberInputDialog.showDecimalInputDialog(parent,
                I18n.i18n("PrepaidCardPlugin.PrepaidChargeTitle",
                        "Enter charge amount"), initialChargeAmount, 8,
                new NotNullValidator<BigDecimal>() {
                    @Override
                    public void validate(BigDecimal bigDecimal)
                            throws ValidationException {
                        super.validate(bigDecimal);

                    }
                });
    }

    /**
     * Both fill paths use this check, because a card fill is refused on an order that already has
     * payments.
     */
    private void checkExistingPayments(SalesOrder order) {
        boolean hasPayments = !order.getPayments()
                .isEmpty();
        if (hasPayments) {
            MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                    I18n.i18n("PrepaidCardPlugin.PrepaidChargeNotAllowed",
                            "This order alredy has payments. It cannot be paid using a prepaid card"),
                    I18n.i18n("PrepaidCardPlugin.PrepaidChargeNotAllowedTitle", "Warning"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            // Throws AbortActionException to stop the action after the user has seen the warning.
            throw new AbortActionException();
        }
    }

    /**
     * If the selector returns no card, the order keeps its current card.
     */
    protected void showCardSelector() {
        Card card = CardUtils.selectCard(touchScreenSalesOrderForm,
                touchScreenSalesOrderForm.getSession());
        if (card != null) {
            setSelectedCard(card);
        }

    }

    /**
     * Accepts null; a null card clears the purchaser and delivery receiver. setCard comes first,
     * so getSwipedCard already returns the new card when the footer and invoice buttons are
     * refreshed.
     */
    void setSelectedCard(Card card) {
        touchScreenSalesOrderForm.getOrder()
                .setCard(card);
        tableFooterPanel.updateCard(card);
        touchScreenSalesOrderForm.refreshInvoiceButtons();
        PartySummary partySummary =
                card == null ? null : PartySummary.create(card.getParty());
        touchScreenSalesOrderForm
                .setPurchaserAndDeliveryReceiver(partySummary, true);
    }
}
