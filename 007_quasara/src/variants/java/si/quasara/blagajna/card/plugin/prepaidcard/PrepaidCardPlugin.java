/*
 * Connects prepaid money cards to the cash register, both as a payment method and as a card
 * plugin. Card payment takes two steps. performBeforeInvoiceIssued or performBeforePaymentChanged
 * first finds a card: the one already on the order, a swiped one, or one picked in a dialog. It
 * binds that card and its party to the order. Then performAfterInvoiceIssued, or
 * performBeforePaymentChanged directly, charges the amount and stamps the invoice with a marker
 * payment id. When the organization setting for crediting cards with invoices is on, those payment
 * hooks step aside, and the touch-screen form gets "Charge to card" and "Fill card" buttons
 * instead. The methods share the touch-screen sales form, whose order holds the current card, plus
 * a footer panel and a card reader listener that are built lazily.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.card.dao.CardDAO;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.card.plugin.CardForm;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.card.plugin.CardSummary;
import si.quasara.blagajna.card.plugin.CardUtils;
import si.quasara.blagajna.card.plugin.CardsForm;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.mainwindow.mainmenu.OpenInternalFrameMenuItem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueReceiptProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.Language;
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
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PrintUtils;

public class PrepaidCardPlugin extends PaymentPlugin implements CardPlugin {

    private static final Logger LOG = Logger.getLogger(PrepaidCardPlugin.class);

    /**
     * Marker written as the invoice's electronic payment id each time this plugin charges or
     * refunds a card for that invoice; it is the same constant for every invoice.
     */
    public static final String DUMMY_ELECTRONIC_PAYMENT_ID = "PrepaidCard";

    /**
     * Set by setTouchScreenSalesOrderForm. When it is null the plugin works outside the
     * touch-screen form, so performBeforeInvoiceIssued asks for a card in a dialog instead of
     * reading the form's order. getSwipedCardFromSalesForm and orderEditingStarted dereference it
     * without a check.
     */
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    /**
     * Built by createOrderLinesTableFooter. orderEditingStarted and setSelectedCardToSalesForm
     * refresh it with the current card and assume it already exists.
     */
    private PrepaidCardOrderLineTableFooterPanel tableFooterPanel;
    /**
     * Cached so that unregistering removes the very object that registering added to the card
     * reader singleton.
     */
    private CardReaderListener touchScreenSalesOrderFormCardReaderListener;

    /**
     * Limits createPaymentMethodIfNeeded to one run per plugin instance, however often
     * initializeDatabase is called.
     */
    private boolean initializeDatabaseCalled = false;

    @Override
    public void registerTouchScreenSalesOrderFormStuff() {
        // Both listeners come from the getters. The card reader one is created once and cached,
        // while the barcode scanner getter returns null, so only the card reader is hooked up.
        CardReaderListener cardReaderListener = getTouchScreenSalesOrderFormCardReaderListener();
        if (cardReaderListener != null)
            CardReader.getInstance().addCardReaderListener(cardReaderListener);
        BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
        if (barcodeScannerListener != null)
            BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    @Override
    public void unregisterTouchScreenSalesOrderFormStuff() {
        // Mirrors registration; because the getter returns the cached card reader listener, the
        // object added earlier is the one removed.
        CardReaderListener cardReaderListener = getTouchScreenSalesOrderFormCardReaderListener();
        if (cardReaderListener != null)
            CardReader.getInstance().removeCardReaderListener(cardReaderListener);
        BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
        if (barcodeScannerListener != null)
            BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    @Override
    public void initializeDatabase() {
        // The flag is set only after the call returns, so if createPaymentMethodIfNeeded throws,
        // the flag stays false and the next call tries again.
        if (!initializeDatabaseCalled)
            createPaymentMethodIfNeeded();
        initializeDatabaseCalled = true;
    }

    @Override
    protected void setPaymentMethodName(String defaultPaymentMethodCode, HashMap<Language, String> name,
                                        Language language) {
        // The code argument is ignored. Slovenian gets the Slovenian label and every other
        // language gets the English one.
        name.put(language,
                language.equals(Language.SLOVENIAN) ? "Koriščenje dobroimetja" : "Prepaid card");
    }

    @Override
    public void performBeforeInvoiceIssued(JComponent parent, Money pluginPaymentAmount, Order order,
                                           List<OrderLine> orderLines,
                                           List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments,
                                           Session session, PaymentPluginCallback callback) {

        boolean chargingCardWithInvoiceEnabled =
                OrganizationUnitSettings.getInstance().getPrepaidCardSettings().isAllowCardCreditingWithInvoice();

        // In invoice-crediting mode the card is not used as a payment method: the callback gets an
        // error and no card is bound to the order.
        if (chargingCardWithInvoiceEnabled){
            callback.onError();
            return;
        }

        // On the touch-screen form the card lives on the form's order. A card already there is
        // used as is; otherwise the selector is shown, and a chosen card is stored through
        // setSelectedCardToSalesForm.
        boolean touchScreenSalesOrderFormSet = touchScreenSalesOrderForm != null;

        if (touchScreenSalesOrderFormSet) {
            Card swipedCard = getSwipedCardFromSalesForm();
            if (swipedCard == null)
                showCardSelector();

            // Read again because the selector may have set a card; if the user cancelled, the
            // order still has none and the callback reports an error.
            if (getSwipedCardFromSalesForm() == null){
                callback.onError();
                return;
            }
        }
        else {
            // Without the form, the chosen card and its party are written to the order and
            // committed in a transaction of their own before success is reported. This lets
            // performAfterInvoiceIssued find the card through the invoice's order.
            Card card = showCardSelector(parent, session);
            if (card == null) {
                callback.onError();
                return;
            }
            Transaction tx = session.beginTransaction();
            // getPartySummary may throw BusinessException for an anonymous card when such cards
            // are disallowed; this happens after the transaction began and before the order is
            // saved.
            PartySummary partySummary = getPartySummary(card);
            order.setCard(card);
            order.setPurchaser(partySummary);
            order.setDeliveryReceiver(partySummary);
            order.save(session);
            tx.commit();
        }

        callback.onSuccess();
    }

    @Override
    public void performAfterInvoiceIssued(Invoice invoice, Session session,
                                          Money paymentPluginAmount) {

        boolean chargingCardWithInvoiceEnabled =
                OrganizationUnitSettings.getInstance().getPrepaidCardSettings().isAllowCardCreditingWithInvoice();

        if (chargingCardWithInvoiceEnabled)
            return;

        // Relies on performBeforeInvoiceIssued having bound a card; an order without one is
        // treated as a programming error, not a user error.
        Card swipedCard = invoice.getOrder().getCard();
        if (swipedCard == null)
            throw new AssertionError("Card should be set at this point.");
        // Charges the amount passed in as paymentPluginAmount, not a total read from the invoice,
        // then stamps the invoice with the marker id.
        charge(session, swipedCard, paymentPluginAmount, (SalesOrder)invoice.getOrder());
        invoice.setElectronicPaymentId(DUMMY_ELECTRONIC_PAYMENT_ID);
    }

    @Override
    public void performAfterInvoiceSaved(JComponent parent, Invoice invoice, Session session) {
    }

    @Override
    public void performBeforePaymentChanged(OpenOrdersForm parent, Invoice invoice,
                                            Money pluginPaymentAmount,
                                            List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments,
                                            Session session,
                                            PaymentsUpdateHandler paymentsUpdateHandler) {

        boolean chargingCardWithInvoiceEnabled =
                OrganizationUnitSettings.getInstance().getPrepaidCardSettings().isAllowCardCreditingWithInvoice();

        // Same crediting-mode rule as the other payment hooks, but here it returns silently with
        // no callback.
        if (chargingCardWithInvoiceEnabled)
            return;

        // A cancelled selection makes the method return early: nothing is charged, the order is
        // untouched and the update handler is not called.
        Card card = showCardSelector(parent, session);
        if (card == null)
            return;

        // The order is loaded by id into this session so the changes below apply to the session's
        // instance; prepareForAmending runs after the charge and before the card and parties are
        // replaced.
        SalesOrder order = (SalesOrder) session.load(SalesOrder.class, invoice.getOrder().getId());
        charge(session, card, pluginPaymentAmount, order);
        order.prepareForAmending();
        order.setCard(card);
        PartySummary partySummary = getPartySummary(card);
        order.setPurchaser(partySummary);
        order.setDeliveryReceiver(partySummary);
        invoice.setElectronicPaymentId(DUMMY_ELECTRONIC_PAYMENT_ID);
        paymentsUpdateHandler.updateData();
    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice,
                                           Session session) {
    }

    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return PaymentPluginMethod.PREPAID_CARD_PAYMENT_METHOD_CODE;
    }

    @Override
    public String getName() {
        return "Prepaid card";
    }

    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return true;
    }

    @Override
    public void showElectronicPaymentMethodChangeConfirmation(JComponent owner) {
    }

    @Override
    public void voidElectronicPayment(JComponent owner, Invoice invoice,
                                      Set<AcceptedPayment> paymentsToVoid, Session session,
                                      VoidCallback callback) {

        // isVoidPossible always returns true, so this block always runs. Declining the
        // confirmation throws AbortActionException before anything is refunded.
        if (isVoidPossible(new Date())) {
            MgOptionPaneAnswer answer =
                    MgOptionPane.showConfirmDialog(owner,
                            I18n.i18n("PrepaidCardPlugin.VoidingPaymentMessage",
                                    "Money will be refund to prepaid card.\nPresence of card is not necessary."),
                            I18n.i18n("PrepaidCardPlugin.VoidingPaymentTitle",
                                    "Prepaid card"),
                            MgOptionPane.OptionType.OK_OPTION,
                            MgOptionPane.MessageType.INFORMATION_MESSAGE);

            if (answer != MgOptionPaneAnswer.OK)
                throw new AbortActionException();
            // Only payments whose method code matches this plugin are refunded. Each one is
            // charged back as its negated amount to the card of the order it was paid on, and that
            // card is set on the invoice's current order. For example, a 20.00 card payment leads
            // to charge being called with -20.00.
            for (AcceptedPayment payment : paymentsToVoid) {
                if (getPaymentPluginMethod().equals(payment.getPaymentMethod().getCode())) {
                    SalesOrder oldOrder = (SalesOrder) session.load(SalesOrder.class,
                            payment.getOrder().getId());
                    SalesOrder newOrder = (SalesOrder) session.load(SalesOrder.class,
                            invoice.getOrder().getId());
                    Card card = oldOrder.getCard();
                    charge(session, card, payment.getMoneyPaidInOrderCurrency().negate(), newOrder);
                    newOrder.setCard(card);
                    invoice.setElectronicPaymentId(DUMMY_ELECTRONIC_PAYMENT_ID);
                }
            }
            // Called once after the loop, however many payments matched, including none.
            callback.performAfterVoid(false);
        }
    }

    @Override
    public boolean isCardsButtonEnabled() {
        return true;
    }

    @Override
    public List<JMenuItem> createSalesReportsMenuItems() {
        // A single menu item that opens the prepaid card statistics form, available with the
        // VIEW_CARDS_STATISTICS privilege.
        return Collections.<JMenuItem>singletonList(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("PrepaidCardPlugin.MenuBar.Statistics.PrepaidCards",
                                "Prepaid cards statistics"),
                PrepaidCardsReportForm.class,
                Privilege.VIEW_CARDS_STATISTICS));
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
    public List<JMenuItem> createSalesMenuItems() {
        return Collections.<JMenuItem>singletonList(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Lovs.Cards", "Cards"),
                CardsForm.class, Privilege.CARDS_LOV));
    }

    @Override
    public JComponent createOrderLinesTableFooter(boolean readOnly) {
        // Created once and reused afterwards, so the readOnly flag passed on later calls has no
        // effect.
        if (tableFooterPanel == null)
            tableFooterPanel = new PrepaidCardOrderLineTableFooterPanel(this, readOnly);
        return tableFooterPanel;
    }

    @Override
    public Color getOrderLineBackgroundColor(OrderLine orderLine, boolean selected, Color defaultColor) {
        return null;
    }

    @Override
    public void orderLineSelectionChanged(OrderLine selectedOrderLine) {
    }

    @Override
    public String getOrderLineNote(OrderLine orderLine) {
        return null;
    }

    @Override
    public void finishOrder(Session session, SalesOrder order) {
    }

    @Override
    public void orderEditingStarted() {
        // Needs the footer panel and the form to exist. It syncs the footer with the card already
        // on the order being edited, then refreshes the invoice buttons.
        tableFooterPanel.updateCard(touchScreenSalesOrderForm.getOrder().getCard());
        touchScreenSalesOrderForm.refreshInvoiceButtons();
    }

    public Card getSwipedCardFromSalesForm() {
        // Null means no card is bound to the form's order yet; the form itself must not be null.
        return touchScreenSalesOrderForm.getOrder().getCard();
    }

    /**
     * Opens a dialog with the bound card's balance and history, plus Print and Close buttons.
     */
    protected void showCardBalance() {
        Card card = getSwipedCardFromSalesForm();
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        final CardForm cardForm = new CardForm(false);
        final CardSummary cardSummary = new CardSummary(card);
        cardForm.setDataAndUpdateForm(cardSummary);
        MgButton printButton = new MgButton(I18n.i18n("PrepaidCardPlugin.PrintButton", "Print"));
        printButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The workstation's POS printer picks the print path: a draft printer gets
                // DraftPrepaidCardReport, any other printer gets a filled Jasper report. A
                // JRException is rethrown unchecked from the button handler.
                String posPrinter = Workstation.currentWorkstation().getPosPrinter();
                PrepaidCardReportData reportData = new PrepaidCardReportData(cardSummary, cardForm.getSummaries());
                if (PrintUtils.isDraftPrinter(posPrinter)) {
                    DraftPrepaidCardReport draftReport =
                            new DraftPrepaidCardReport(posPrinter, reportData);
                    draftReport.printOnPosPrinter();
                }
                else {
                    try {
                        JasperReport report = reportData.getReport();
                        I18n.i18n(report);
                        JasperPrint jasperPrint = JasperFillManager.fillReport(report,
                                reportData.getParameters(), reportData.getDataSource());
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
        // Attached after the dialog is built because the listener needs the dialog reference to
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
        // Created on first request and then reused. Each swipe looks up the swiped code as a card
        // id in the form's session.
        if (touchScreenSalesOrderFormCardReaderListener == null)
            touchScreenSalesOrderFormCardReaderListener = new CardReaderListener() {
                @Override
                public void cardSwiped(CardSwipedEvent event) {
                    Session session = MgWidgetUtils.getSession(touchScreenSalesOrderForm);
                    Card card = CardDAO.getInstance(session).findById(event.getCode());
                    // An unknown code only shows an error dialog; the card already on the order
                    // stays as it was.
                    if (card == null)
                        MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                                I18n.i18n("PrepaidCardPlugin.UnknownPrepaidCard.Message",
                                        "Unknown prepaid card"),
                                I18n.i18n("PrepaidCardPlugin.UnknownPrepaidCard.Title",
                                        "Unknown card"),
                                MgOptionPane.MessageType.ERROR_MESSAGE);
                    else
                        setSelectedCardToSalesForm(card);
                }
            };
        return touchScreenSalesOrderFormCardReaderListener;
    }

    @Override
    public BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener() {
        // Returning null makes the register and unregister methods skip the barcode scanner.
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
    public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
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
    public JComponent getCustomIssueDocumentButton(final OpenOrdersForm openOrdersForm,
                                                   final Collection<SalesOrder> selectedOrders,
                                                   MgButton issueDocumentButton) {
        return null;
    }

    @Override
    public JComponent getCustomInvoiceButton() {

            // The "Charge to card" button is offered only when a card is bound to the form's order
            // and crediting cards with invoices is enabled; otherwise no custom button is
            // returned.
            if (getSwipedCardFromSalesForm() != null &&
                    OrganizationUnitSettings.getInstance().getPrepaidCardSettings()
                            .isAllowCardCreditingWithInvoice()) {

                MgButton chargeCardButton =
                        new MgButton(I18n.i18n("PrepaidCardPlugin.ChargeButtonText", "Charge\nto card"));
                chargeCardButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Runs in this order: the form checks that an invoice may be issued, then
                        // the card checks the order total. MyMaxDailyUsagesCallBack asks the user
                        // when the daily usage limit is exceeded. Finally, the card's party, if it
                        // has one, becomes the purchaser.
                        touchScreenSalesOrderForm.checkIfCanIssueDocument(DocumentType.INVOICE);
                        final Card card = getSwipedCardFromSalesForm();
                        card.checkChargePossible(touchScreenSalesOrderForm.getTotal(),
                                new MyMaxDailyUsagesCallBack(touchScreenSalesOrderForm));

                        if (card.getParty() != null)
                            touchScreenSalesOrderForm.setPurchaser(
                                    PartySummary.create(card.getParty()), false);

                        // The card is charged with the order total inside the dispatch document
                        // process's performBeforeCommit hook, after the inherited pre-commit
                        // steps.
                        new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, true) {
                            @Override
                            protected void performBeforeCommit() {
                                super.performBeforeCommit();
                                charge(touchScreenSalesOrderForm.getSession(), card,
                                        touchScreenSalesOrderForm.getTotal(),
                                        touchScreenSalesOrderForm.getOrder());
                            }
                        }.execute();
                    }
                });
                return chargeCardButton;
            }
            return null;
    }

    private void charge(Session session, Card card, Money total, SalesOrder order) {
        // The card is reloaded in the given session before charging, so a card taken from the form
        // or from another session is handled as this session's instance.
        Card card1 = (Card) HibernateUtils.reloadInSession(session, card);
        card1.charge(session, total, order);
    }

    @Override
    public JComponent getCustomPaymentMethodButton(final OpenOrdersForm openOrdersForm,
                                                   final Collection<SalesOrder> selectedOrders,
                                                   MgButton paymentMethodButton) {

        return null;
    }

    private BigDecimal getChargeAmount(BigDecimal orderTotal) {
        // Users with FILL_PREPAIDCARD_WITHOUT_INVOICE may type an amount, prefilled with the
        // total. A cancelled dialog (null answer) or a missing privilege falls back to the total.
        // For a total of 50.00: typing 30.00 gives 30.00, and cancelling gives 50.00.
        if (User.currentUser().hasPrivilege(Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE)) {
            InputDialogAnswer<BigDecimal> chargeAmountAnswer =
                    showChargeAmountDialog(touchScreenSalesOrderForm, orderTotal);
            if (chargeAmountAnswer != null)
                return chargeAmountAnswer.getValue();
        }
        return orderTotal;
    }

    @Override
    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {

    }

    @Override
    protected boolean isPluginEnabled() {
        // Compares exact classes: the plugin is active only when the configured card plugin class
        // is this very class, so a subclass counts only when it is itself the configured one.
        return CardPluginFactory.getCardPluginClass().equals(getClass());
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {

    }

    @Override
    public boolean isNegativePaymentAllowed() {
        return true;
    }

    @Override
    public int getTransactionTimeoutSeconds() {
        return 0;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }

    @Override
    public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod) {
        return false;
    }

    @Override
    public JComponent getCustomInvoiceOtherButton() {
        boolean allowCardCreditWithInvoice = OrganizationUnitSettings.getInstance().getPrepaidCardSettings()
                .isAllowCardCreditingWithInvoice();

        // The "Fill card" button needs the FILL_PREPAID_CARDS privilege and appears under the same
        // conditions as the charge button.
        if (getSwipedCardFromSalesForm() != null && allowCardCreditWithInvoice) {

            MgButton fillCardButton =
                    new MgButton(I18n.widgetI18n("PrepaidCardPlugin.FillButtonText", "Fill\ncard"),
                            Privilege.FILL_PREPAID_CARDS);
            fillCardButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Steps run as: validate the order, ask for the charge amount, then refuse if
                    // the order already has payments. This means the amount dialog is shown before
                    // the payments check.
                    touchScreenSalesOrderForm.validateOrderBeforeIssuingDocument(DocumentType.INVOICE);

                    final Card card = getSwipedCardFromSalesForm();
                    BigDecimal chargeAmount = getChargeAmount(touchScreenSalesOrderForm.getTotal().getAmount());
                    final SalesOrder order = touchScreenSalesOrderForm.getOrder();
                    checkExistingPayments(order);
                    final BigDecimal finalChargeAmount = chargeAmount;

                    // The card event is recorded only after the receipt process has saved the
                    // order, with the entered amount in the order's currency.
                    new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm) {
                        @Override
                        protected void performAfterOrderSaved() {
                            super.performAfterOrderSaved();
                            chargeCard(card,
                                    new Money(finalChargeAmount, order.getCurrency()),
                                    order,
                                    getSession());
                        }
                    }.execute();
                }
            });
            return fillCardButton;
        }
        return null;
    }

    @Override
    public void performAfterInvoiceSaved(Invoice invoice, Session session) {
    }

    @Override
    public void updateFooterPanel(Order order) {

    }

    /**
     * Unlike charge, this does not reload the card or call Card.charge. It creates a CardEvent,
     * adds it to the order's card events and saves it explicitly in the given session.
     */
    private void chargeCard(Card card, Money amount, SalesOrder order, Session session) {
        CardEvent cardEvent = new CardEvent(card, amount, order);
        order.getCardEvents().add(cardEvent);
        session.save(cardEvent);
    }

    private InputDialogAnswer<BigDecimal> showChargeAmountDialog(JComponent parent, BigDecimal initialChargeAmount) {
        // The anonymous validator only delegates to NotNullValidator, so it adds no check of its
        // own.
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

    private void checkExistingPayments(SalesOrder order) {
        // Filling a card is refused for an order that already has payments: the warning is shown
        // and AbortActionException stops the button action.
        boolean hasPayments = !order.getPayments().isEmpty();

        if (hasPayments) {
            MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                    I18n.i18n("PrepaidCardPlugin.PrepaidChargeNotAllowed",
                            "This order alredy has payments. It cannot be paid using a prepaid card"),
                    I18n.i18n("PrepaidCardPlugin.PrepaidChargeNotAllowedTitle",
                            "Warning"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            throw new AbortActionException();
        }

    }

    protected void showCardSelector(){
        // Uses the form's own session; a cancelled selection leaves the order's card unchanged.
        Card card = showCardSelector(touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession());
        if (card != null)
            setSelectedCardToSalesForm(card);
    }

    private Card showCardSelector(JComponent parent, Session session) {
        return CardUtils.selectCard(parent, session);
    }

    void setSelectedCardToSalesForm(Card card) {
        // Does nothing without a form. Otherwise it updates the order's card, the footer and the
        // invoice buttons first, and sets the purchaser and delivery receiver from the card's
        // party last.
        if (touchScreenSalesOrderForm != null) {
            touchScreenSalesOrderForm.getOrder().setCard(card);
            tableFooterPanel.updateCard(card);
            touchScreenSalesOrderForm.refreshInvoiceButtons();
            PartySummary partySummary = getPartySummary(card);
            touchScreenSalesOrderForm.setPurchaserAndDeliveryReceiver(partySummary, true);
        }
    }

    private PartySummary getPartySummary(Card card) {
        // A null card gives a null summary without consulting the settings.
        if (card == null)
            return null;

        boolean allowAnonymousCards = OrganizationUnitSettings.getInstance().getPrepaidCardSettings()
                .isAllowAnonymousCards();

        // A card with no party counts as anonymous. It raises BusinessException unless the
        // settings allow anonymous cards; when they do, null is returned.
        if (!allowAnonymousCards && card.getParty() == null)
            throw new BusinessException(I18n.i18n("PrepaidCardPlugin.AnonymousCardsNotAllowed",
                    "Anonymous cards are not allowed to use.\nYou can allow them in prepaid cards settings."));

        return card.getParty() == null ? null : PartySummary.create(card.getParty());
    }

    /**
     * Answers Card's question of whether to charge past the daily usage limit by asking the user,
     * showing both the limit and the current usage count.
     */
    private static class MyMaxDailyUsagesCallBack implements Card.MaxDailyUsagesCallBack {
        private JComponent parent;

        public MyMaxDailyUsagesCallBack(JComponent parent) {
            this.parent = parent;
        }

        @Override
        public boolean mayChargeEvenIfOverMaxDailyUsages(long usageCount, int maxDailyUsages) {
            MgOptionPaneAnswer optionPaneAnswer =
                    MgOptionPane.showConfirmDialog(parent,
                            I18n.i18n("PrepaidCardPlugin.MaxDailyUsageLimitReachedMessage",
                                    "Maximum daily usage limit ({0}) reached - currently {1}, proceed anyway?",
                                    maxDailyUsages, usageCount),
                            I18n.i18n("PrepaidCardPlugin.MaxDailyUsageLimitReachedTitle",
                                    "Daily usage limit reached"),
                            MgOptionPane.OptionType.YES_NO_OPTION,
                            MgOptionPane.MessageType.QUESTION_MESSAGE);
            // Only a YES answer allows the charge; any other answer returns false.
            return optionPaneAnswer == MgOptionPaneAnswer.YES;
        }
    }
}
