/*
 * Lets a sales point take payment from, and top up, a stored-value card, and hooks this into the
 * touch-screen sales form, the POS payment form and the open-orders form. Card selection, by swipe
 * or by picker, puts the card on the active order and updates the form's footer panel, buttons and
 * purchaser. One organisation-unit setting, card crediting with invoice, picks the mode. When it
 * is off, performBeforeInvoiceIssued resolves the card and performAfterInvoiceIssued charges it.
 * When it is on, those hooks step aside and the touch-screen form gets "Charge to card" and "Fill
 * card" buttons instead. The forms arrive through setters and are shared as fields, so several
 * methods need the right form set before they are called.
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

    /**
     * Handed to the base class through getLogger.
     */
    private static final Logger LOG = Logger.getLogger(PrepaidCardPlugin.class);

    /**
     * Set by setTouchScreenSalesOrderForm. Several methods, such as getSwipedCardFromSalesForm and
     * showCardSelector(), dereference it without a check, so they need it set.
     */
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    /**
     * Created on the first createOrderLinesTableFooter call and then reused. setSelectedCard and
     * orderEditingStarted call it directly, so the footer must exist before either runs on the
     * touch-screen path.
     */
    private PrepaidCardOrderLineTableFooterPanel tableFooterPanel;
    /**
     * Kept so that register and unregister pass the very same listener object; removing a freshly
     * built listener would leave the old one attached.
     */
    private CardReaderListener touchScreenSalesOrderFormCardReaderListener;
    /**
     * Set by setPosPaymentForm. When there is no touch-screen form, it is the target for the card
     * and purchaser updates.
     */
    private PaymentMethodSelectionForm posPaymentForm;
    /**
     * Filled by the first getPaymentMethod call and returned as is afterwards.
     */
    private PaymentMethod paymentMethod;
    /**
     * Guards initializeDatabase so that payment-method creation runs once per plugin instance.
     */
    private boolean initializeDatabaseCalled = false;

    /**
     * Attaches this plugin's listeners to the card reader and barcode scanner singletons. The
     * barcode getter always returns null here, so only the card-reader listener is ever added.
     */
    @Override
    public void registerTouchScreenSalesOrderFormStuff() {
        CardReaderListener cardReaderListener = getTouchScreenSalesOrderFormCardReaderListener();
        if (cardReaderListener != null) {
            CardReader.getInstance().addCardReaderListener(cardReaderListener);
        }

        BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
        if (barcodeScannerListener != null) {
            BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
        }
    }

    /**
     * Mirrors registerTouchScreenSalesOrderFormStuff. The getter returns the cached listener, so
     * the instance added earlier is the one removed.
     */
    @Override
    public void unregisterTouchScreenSalesOrderFormStuff() {
        CardReaderListener cardReaderListener = getTouchScreenSalesOrderFormCardReaderListener();
        if (cardReaderListener != null) {
            CardReader.getInstance().removeCardReaderListener(cardReaderListener);
        }

        BarcodeScannerListener barcodeScannerListener = getTouchScreenSalesOrderFormBarcodeScannerListener();
        if (barcodeScannerListener != null) {
            BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
        }
    }

    /**
     * Nothing is attached to the open-orders form; card selection there happens inside
     * performBeforePaymentChanged.
     */
    @Override
    public void registerOpenOrdersFormListeners(OpenOrdersForm openOrdersForm) {
    }

    @Override
    public void unregisterOpenOrdersFormListeners() {
    }

    /**
     * The flag is set only after createPaymentMethodIfNeeded returns normally. If that call
     * throws, the flag stays false and the next call tries again.
     */
    @Override
    public void initializeDatabase() {
        if (initializeDatabaseCalled == false) {
            createPaymentMethodIfNeeded();
        }
        initializeDatabaseCalled = true;
    }

    /**
     * The name parameter is ignored. Slovenian gets the Slovenian label, and every other language
     * gets "Prepaid card".
     */
    @Override
    protected void setPaymentMethodName(String name, HashMap<Language, String> map, Language language) {
        map.put(language, language.equals(Language.SLOVENIAN) ? "Koriščenje dobroimetja" : "Prepaid card");
    }

    /**
     * Resolves which card pays for the order before the invoice is issued. It tries the order's
     * own card first, then the card on the touch-screen form, then the card on the POS payment
     * form, and finally asks the user. If no card comes out of this, or the crediting-with-invoice
     * mode is on, it reports failure through callback.onError.
     */
    @Override
    public void performBeforeInvoiceIssued(JComponent parent, Money pluginPaymentAmount, Order order,
                                           List<OrderLine> orderLines, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentPluginCallback callback) {
        // In crediting-with-invoice mode the card is handled by the custom buttons, so this
        // payment path refuses.
        if (OrganizationUnitSettings.getInstance().getPrepaidCardSettings().isAllowCardCreditingWithInvoice()) {
            callback.onError();
            return;
        }

        Card card = order.getCard();
        // On the touch-screen path, showCardSelector() stores the chosen card on the form's order
        // through setSelectedCard and returns nothing. The card is therefore read back from the
        // form after the dialog closes.
        if (card == null && touchScreenSalesOrderForm != null) {
            card = getSwipedCardFromSalesForm();
            if (card == null) {
                showCardSelector();
                card = getSwipedCardFromSalesForm();
            }
        } else if (card == null && posPaymentForm != null) {
            // The POS form's order is checked separately because its card may have been set by
            // handlePaymentMethodSelection.
            card = posPaymentForm.getOrder().getCard();
            if (card == null) {
                card = showCardSelector(posPaymentForm, posPaymentForm.getSession());
            }
        } else if (card == null) {
            card = showCardSelector(parent, session);
        }
        if (card == null) {
            callback.onError();
            return;
        }
        // Without a touch-screen form, nothing has stored the card on the order yet, so the card
        // and the card holder as purchaser and delivery receiver are saved in their own
        // transaction. getPartySummary returns null for an allowed anonymous card and throws
        // BusinessException when anonymous cards are not allowed.
        if (touchScreenSalesOrderForm == null) {
            Transaction tx = session.beginTransaction();
            PartySummary partySummary = getPartySummary(card);
            order.setCard(card);
            order.setPurchaser(partySummary);
            order.setDeliveryReceiver(partySummary);
            order.save(session);
            tx.commit();
        }

        // Only sales orders that do not yet have a valid invoice are passed to finishOrder of the
        // plugin returned by CardPluginFactory.
        if (order.isSalesOrder() && order.getValidInvoice() == null) {
            CardPlugin cardPlugin = CardPluginFactory.getCardPlugin();
            cardPlugin.finishOrder(session, (SalesOrder) order);
        }
        callback.onSuccess();
    }

    /**
     * Spends the plugin's share of the payment from the card once the invoice exists. It relies on
     * performBeforeInvoiceIssued having stored the card on the order; a missing card raises
     * AssertionError.
     */
    @Override
    public void performAfterInvoiceIssued(Invoice invoice, Session session, Money paymentPluginAmount) {
        if (OrganizationUnitSettings.getInstance().getPrepaidCardSettings().isAllowCardCreditingWithInvoice()) {
            return;
        }

        Card swipedCard = invoice.getOrder().getCard();
        if (swipedCard == null) {
            throw new AssertionError("Card should be set at this point.");
        }

        charge(session, swipedCard, paymentPluginAmount, (SalesOrder) invoice.getOrder());
    }

    @Override
    public void performAfterInvoiceSaved(JComponent parent, Invoice invoice, Session session) {
    }

    /**
     * Runs when an invoice's payments are changed from the open-orders form. It always asks for a
     * card, even if the order already has one. Cancelling the picker returns without charging and
     * without calling updateData.
     */
    @Override
    public void performBeforePaymentChanged(OpenOrdersForm parent, Invoice invoice, Money pluginPaymentAmount, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentPlugin.PaymentsUpdateHandler paymentsUpdateHandler) {
        if (OrganizationUnitSettings.getInstance().getPrepaidCardSettings().isAllowCardCreditingWithInvoice()) {
            return;
        }

        Card card = showCardSelector(parent, session);
        if (card == null) {
            return;
        }

        // Loads the order into this session so that the charge and the amendments below act on an
        // object the session tracks.
        SalesOrder order = (SalesOrder) session.load(SalesOrder.class, invoice.getOrder().getId());
        charge(session, card, pluginPaymentAmount, order);

        // The charge comes first; only then is the order prepared for amending and given the card
        // and the holder's party.
        order.prepareForAmending();
        order.setCard(card);
        PartySummary partySummary = getPartySummary(card);
        order.setPurchaser(partySummary);
        order.setDeliveryReceiver(partySummary);

        paymentsUpdateHandler.updateData();
    }

    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
    }

    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return PaymentPluginMethod.PREPAID_CARD_PAYMENT_METHOD_CODE;
    }

    @Override
    public String getName() {
        return "Prepaid card";
    }

    /**
     * Returns true for any timestamp, so the checks in showElectronicPaymentVoidConfirmation and
     * voidElectronicPayment always pass.
     */
    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return true;
    }

    /**
     * Informs the user that the refund goes back to the card. Any answer other than OK throws
     * AbortActionException, which cancels the void.
     */
    @Override
    public void showElectronicPaymentVoidConfirmation(JComponent owner) {
        if (isVoidPossible(new Date())) {
            // show normal confirmation message
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    owner,
                    I18n.i18n("PrepaidCardPlugin.VoidingPaymentMessage", "Money will be refund to prepaid card.\nPresence of card is not necessary."),
                    I18n.i18n("PrepaidCardPlugin.VoidingPaymentTitle", "Prepaid card"),
                    MgOptionPane.OptionType.OK_OPTION,
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);

            if (answer != MgOptionPaneAnswer.OK) {
                throw new AbortActionException();
            }
        }
    }

    /**
     * Refunds each payment whose method code matches this plugin's code. It charges the negated
     * amount to the card of the order that took the payment and books the refund against the
     * invoice's order. For example, a 20.00 payment is charged as -20.00, which
     * isNegativePaymentAllowed permits.
     */
    @Override
    public void voidElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback) {
        if (isVoidPossible(new Date())) {
            for (AcceptedPayment payment : paymentsToVoid) {
                if (this.getPaymentPluginMethod().getCode().equals(payment.getPaymentMethod().getCode())) {
                    SalesOrder oldOrder = (SalesOrder) session.load(SalesOrder.class, payment.getOrder().getId());
                    SalesOrder newOrder = (SalesOrder) session.load(SalesOrder.class, invoice.getOrder().getId());
                    Card card = oldOrder.getCard();

                    charge(session, card, payment.getMoneyPaidInOrderCurrency().negate(), newOrder);
                    newOrder.setCard(card);
                }
            }

            // Called once after the loop, with false, even when no payment in the set belonged to
            // this plugin.
            callback.performAfterVoid(false);
        }
    }

    @Override
    public void showIssueConfirmation(JComponent owner) {

    }

    @Override
    public boolean isCardsButtonEnabled() {
        return true;
    }

    /**
     * The statistics form opens only for users with VIEW_CARDS_STATISTICS.
     */
    @Override
    public List<JMenuItem> createSalesReportsMenuItems() {
        return Collections.singletonList((JMenuItem) new OpenInternalFrameMenuItem(I18n.widgetI18n("PrepaidCardPlugin.MenuBar.Statistics.PrepaidCards", "Prepaid cards statistics"),
                PrepaidCardsReportForm.class, Privilege.VIEW_CARDS_STATISTICS));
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

    /**
     * Adds the cards list to the sales menu, gated by CARDS_LOV.
     */
    @Override
    public List<JMenuItem> createSalesMenuItems() {
        return Collections.singletonList((JMenuItem) new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Cards", "Cards"),
                CardsForm.class, Privilege.CARDS_LOV));
    }

    /**
     * The readOnly flag takes effect only on the first call, because later calls return the
     * already built panel unchanged.
     */
    @Override
    public JComponent createOrderLinesTableFooter(boolean readOnly) {
        if (tableFooterPanel == null) {
            tableFooterPanel = new PrepaidCardOrderLineTableFooterPanel(this, readOnly);
        }
        return tableFooterPanel;
    }

    @Override
    public Color getOrderLineBackgroundColor(OrderLine orderLine, boolean selected, Color tableBackground) {
        return null;
    }

    @Override
    public void orderLineSelectionChanged(OrderLine selectedOrderLine) {
    }

    @Override
    public String getOrderLineNote(OrderLine orderLine) {
        return null;
    }

    /**
     * Empty here; performBeforeInvoiceIssued calls finishOrder on whatever plugin the factory
     * returns.
     */
    @Override
    public void finishOrder(Session session, SalesOrder order) {
    }

    /**
     * Brings the footer and the invoice buttons in line with a card already on the order being
     * edited. The buttons matter because getCustomInvoiceButton and getCustomInvoiceOtherButton
     * return a button only when a card is present.
     */
    @Override
    public void orderEditingStarted() {
        tableFooterPanel.updateCard(touchScreenSalesOrderForm.getOrder().getCard());
        touchScreenSalesOrderForm.refreshInvoiceButtons();
    }

    /**
     * The card lives on the touch-screen form's order and is not kept as a field here; this
     * requires touchScreenSalesOrderForm to be set.
     */
    public Card getSwipedCardFromSalesForm() {
        return touchScreenSalesOrderForm.getOrder().getCard();
    }

    /**
     * Opens a modal dialog with the swiped card's balance and history, a print button and a close
     * button.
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
                // Draft printers get the plain DraftPrepaidCardReport. Others get a Jasper report,
                // localised through I18n and filled with the history summaries currently shown in
                // cardForm. A JRException is rethrown unchecked.
                String posPrinter = Workstation.currentWorkstation().getPosPrinter();
                PrepaidCardReportData prepaidCardReportData = new PrepaidCardReportData(cardSummary,
                        cardForm.getSummaries());
                if (PrintUtils.isDraftPrinter(posPrinter)) {
                    DraftPrepaidCardReport draftPrepaidCardReport = new DraftPrepaidCardReport(posPrinter,
                            prepaidCardReportData);
                    draftPrepaidCardReport.printOnPosPrinter();
                } else {
                    try {
                        JasperReport report = prepaidCardReportData.getReport();
                        I18n.i18n(report);
                        JasperPrint jasperPrint = JasperFillManager.fillReport(report,
                                prepaidCardReportData.getParameters(), prepaidCardReportData.getDataSource());
                        PrintUtils.printOnPosPrinter(jasperPrint);
                    } catch (JRException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            }
        });
        JClose close = new JClose();
        JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(printButton);
        buttonsPanel.add(close);
        panel.add(new RightAlignedPanel(buttonsPanel), BorderLayout.PAGE_END);
        panel.add(cardForm);
        // The dialog is created modal, so setVisible blocks until the close button disposes it.
        final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
                I18n.i18n("PrepaidCardPlugin.BalanceAndHistoryTitle", "Card Balance and History"), true, panel);
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.setVisible(true);

    }

    /**
     * Created once and cached. A swipe looks up the card by the swiped code in the touch-screen
     * form's session. An unknown code shows an error dialog and changes nothing; a known card goes
     * through setSelectedCard.
     */
    @Override
    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        if (touchScreenSalesOrderFormCardReaderListener == null) {
            touchScreenSalesOrderFormCardReaderListener = new CardReaderListener() {
                @Override
                public void cardSwiped(CardSwipedEvent event) {
                    Session session = MgWidgetUtils.getSession(touchScreenSalesOrderForm);
                    Card card = CardDAO.getInstance(session).findById(event.getCode());
                    if (card == null) {
                        MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                                I18n.i18n("PrepaidCardPlugin.UnknownPrepaidCard.Message", "Unknown prepaid card"),
                                I18n.i18n("PrepaidCardPlugin.UnknownPrepaidCard.Title", "Unknown card"),
                                MgOptionPane.MessageType.ERROR_MESSAGE);
                    } else {
                        setSelectedCard(card);
                    }
                }
            };
        }
        return touchScreenSalesOrderFormCardReaderListener;
    }

    /**
     * Returning null means the register and unregister methods never attach a barcode listener.
     */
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
    public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }

    /**
     * Marks this as a money-balance card rather than a points card.
     */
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
    public JComponent getCustomIssueDocumentButton(OpenOrdersForm openOrdersForm, Collection<SalesOrder> selectedOrders, MgButton issueDocumentButton) {
        return null;
    }

    /**
     * In crediting-with-invoice mode, once a card is on the order, returns a button that charges
     * the order total to the card. The total is first checked against the card's charge rules,
     * where an exceeded daily limit asks the user through MyMaxDailyUsagesCallBack. The card
     * holder becomes purchaser, and a dispatch-document process then runs. Without a card, or with
     * the mode off, there is no button.
     */
    @Override
    public JComponent getCustomInvoiceButton() {
        if (getSwipedCardFromSalesForm() != null && OrganizationUnitSettings.getInstance().getPrepaidCardSettings().isAllowCardCreditingWithInvoice()) {
            MgButton chargeCardButton = new MgButton(
                    I18n.i18n("PrepaidCardPlugin.ChargeButtonText", "Charge\nto card"));
            chargeCardButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    touchScreenSalesOrderForm.checkIfCanIssueDocument(DocumentType.INVOICE);

                    final Card card = getSwipedCardFromSalesForm();
                    card.checkChargePossible(touchScreenSalesOrderForm.getTotal(),
                            new MyMaxDailyUsagesCallBack(touchScreenSalesOrderForm));

                    if (card.getParty() != null) {
                        touchScreenSalesOrderForm.setPurchaser(PartySummary.create(card.getParty()), false);
                    }

                    // The charge is made in performBeforeCommit, after the superclass step, so it
                    // is written before the issuing process commits.
                    new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, true) {
                        @Override
                        protected void performBeforeCommit() {
                            super.performBeforeCommit();
                            charge(touchScreenSalesOrderForm.getSession(), card,
                                    touchScreenSalesOrderForm.getTotal(), touchScreenSalesOrderForm.getOrder());
                        }
                    }.execute();
                }
            });
            return chargeCardButton;
        }
        return null;
    }

    /**
     * Calls HibernateUtils.reloadInSession for the given session before Card.charge, because the
     * card may come from another session, such as the picker's or the form's.
     */
    private void charge(Session session, Card card, Money total, SalesOrder order) {
        card = HibernateUtils.reloadInSession(session, card);
        card.charge(session, total, order);
    }

    @Override
    public JComponent getCustomPaymentMethodButton(OpenOrdersForm openOrdersForm, Collection<SalesOrder> selectedOrders, MgButton paymentMethodButton) {
        return null;
    }

    /**
     * Users with FILL_PREPAIDCARD_WITHOUT_INVOICE may type a different amount. A cancelled dialog
     * returns null and falls back to the order total, and so does a user without the privilege.
     */
    private BigDecimal getChargeAmount(BigDecimal orderTotal) {
        if (User.currentUser().hasPrivilege(Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE)) {
            InputDialogAnswer<BigDecimal> chargeAmountAnswer = showChargeAmountDialog(touchScreenSalesOrderForm,
                    orderTotal);
            if (chargeAmountAnswer != null) {
                return chargeAmountAnswer.getValue();
            }
        }
        return orderTotal;
    }

    @Override
    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {
        this.posPaymentForm = posPaymentForm;
    }

    /**
     * Enabled only when the factory's configured plugin class equals the runtime class of this
     * instance.
     */
    @Override
    protected boolean isPluginEnabled() {
        return CardPluginFactory.getCardPluginClass().equals(this.getClass());
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {

    }

    /**
     * Refunds in voidElectronicPayment charge negative amounts.
     */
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
    public void onApplicationStartup() {
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }

    /**
     * Returns false when the chosen method is not this plugin's, so other handlers can claim it.
     * Otherwise it uses the order's card or asks for one, and on success adds a payment for the
     * whole amount due. It returns true even when the picker is cancelled; the selection then
     * counts as handled with no payment added.
     */
    @Override
    public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod) {
        if (!paymentMethod.equals(getPaymentMethod(order.getSession()))) {
            return false;
        }

        Card card = order.getCard();
        if (card == null) {
            // This path needs posPaymentForm to be set.
            card = showCardSelector(posPaymentForm, posPaymentForm.getSession());
        }
        if (card != null) {
            order.setCard(card);
            posPaymentForm.addPayment(getPaymentMethod(posPaymentForm.getSession()),
                    posPaymentForm.getAmountDue(), null, Boolean.TRUE);
        }

        return true;
    }

    /**
     * The first resolved method is cached, and later calls return it whatever session they pass.
     * When no session is given, a temporary one is opened and closed in finally. A session passed
     * in by the caller is left open.
     */
    @Override
    public PaymentMethod getPaymentMethod(Session session) {
        if (paymentMethod == null) {
            Session localSession = (session == null) ? HibernateUtils.createSession() : session;
            try {
                paymentMethod = super.getPaymentMethod(localSession);
            } finally {
                if (session == null) {
                    localSession.close();
                }
            }
        }
        return paymentMethod;
    }

    /**
     * Discards the selected card; callers read it back from the touch-screen form's order.
     */
    protected void showCardSelector() {
        showCardSelector(touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession());
    }

    /**
     * Returns null when the user cancels. setSelectedCard runs only for an actual choice, and its
     * anonymous-card check may throw.
     */
    protected Card showCardSelector(JComponent parent, Session session) {
        Card card = CardUtils.selectCard(parent, session);
        if (card != null) {
            setSelectedCard(card);
        }
        return card;
    }

    /**
     * getPartySummary is called first, so a rejected anonymous card throws before any form is
     * changed. The touch-screen form takes priority over the POS form. Its second
     * setPurchaserAndDeliveryReceiver argument is true only when no POS payment form is set. With
     * neither form set, only that validation happens.
     */
    protected void setSelectedCard(Card card) {
        PartySummary partySummary = getPartySummary(card);
        if (touchScreenSalesOrderForm != null) {
            touchScreenSalesOrderForm.getOrder().setCard(card);
            tableFooterPanel.updateCard(card);
            touchScreenSalesOrderForm.refreshInvoiceButtons();
            touchScreenSalesOrderForm.setPurchaserAndDeliveryReceiver(partySummary, posPaymentForm == null);
        } else if (posPaymentForm != null) {
            posPaymentForm.setDeliveryReceiver(partySummary);
            posPaymentForm.setPurchaser(partySummary, true);
        }
    }

    /**
     * In crediting-with-invoice mode, once a card is on the order, returns a "Fill card" button
     * gated by FILL_PREPAID_CARDS that tops up the card through a receipt process.
     */
    @Override
    public JComponent getCustomInvoiceOtherButton() {
        boolean allowCardCreditWithInvoice = OrganizationUnitSettings.getInstance().getPrepaidCardSettings()
                .isAllowCardCreditingWithInvoice();

        if (getSwipedCardFromSalesForm() != null && allowCardCreditWithInvoice) {
            MgButton fillCardButton = new MgButton(
                    I18n.widgetI18n("PrepaidCardPlugin.FillButtonText", "Fill\ncard"), Privilege.FILL_PREPAID_CARDS);
            fillCardButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    touchScreenSalesOrderForm.validateOrderBeforeIssuingDocument(DocumentType.INVOICE);

                    final Card card = getSwipedCardFromSalesForm();
                    BigDecimal chargeAmount = touchScreenSalesOrderForm.getTotal().getAmount();

                    PaymentMethod chargePaymentMethod = null;
                    // Privileged users choose the amount and a payment method in a dialog, and
                    // cancelling aborts the action. Others credit exactly the order total with no
                    // payment method.
                    if (User.currentUser().hasPrivilege(Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE)) {
                        FillPrepaidCardInputDialog.FillPrepaidCardAnswer answer = FillPrepaidCardInputDialog.show(touchScreenSalesOrderForm, chargeAmount, true);
                        if (answer == null) {
                            // cancels process
                            throw new AbortActionException();
                        }
                        chargePaymentMethod = answer.getPaymentMethod();
                        chargeAmount = answer.getAmount();
                    }

                    final SalesOrder order = touchScreenSalesOrderForm.getOrder();
                    // An order that already has payments is refused with a warning and
                    // AbortActionException.
                    checkExistingPayments(order);

                    if (chargePaymentMethod != null) {
                        // The recorded payment uses the order total, while the card is credited
                        // with the chosen amount. For example, with a total of 50 and a chosen 60,
                        // a payment of 50 is recorded and the card event is 60.
                        order.addPaymentWithoutEvent(chargePaymentMethod, touchScreenSalesOrderForm.getTotal(), null);
                    }

                    // Copied into final locals so the anonymous process subclass can capture them.
                    final BigDecimal cardChargeAmount = chargeAmount;
                    final PaymentMethod cardPaymentMethod = chargePaymentMethod;
                    new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm) {
                        @Override
                        protected void performAfterOrderSaved() {
                            super.performAfterOrderSaved();
                            chargeCard(card, new Money(cardChargeAmount, order.getCurrency()), cardPaymentMethod, order,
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
     * Records a top-up as a CardEvent linked to the order and saved in the session. It does not go
     * through Card.charge or reloadInSession as charge does. A zero amount creates no event at
     * all.
     */
    private void chargeCard(Card card, Money amount, PaymentMethod paymentMethod, SalesOrder order, Session session) {
        if (amount.isZero()) {
            return;
        }
        CardEvent cardEvent = new CardEvent(card, amount, order);
        if (paymentMethod != null) {
            cardEvent.setPaymentMethod(paymentMethod);
        }
        order.getCardEvents().add(cardEvent);
        session.save(cardEvent);
    }

    /**
     * Asks for a decimal amount, starting from initialChargeAmount. The validator rejects null,
     * through NotNullValidator, and exactly zero; negative amounts pass. getChargeAmount treats a
     * null answer as cancel.
     */
    private InputDialogAnswer<BigDecimal> showChargeAmountDialog(JComponent parent,
                                                                 BigDecimal initialChargeAmount) {
        return NumberInputDialog.showDecimalInputDialog(parent,
                I18n.i18n("PrepaidCardPlugin.PrepaidChargeTitle", "Enter charge amount"), initialChargeAmount,
                8, new NotNullValidator<BigDecimal>() {
                    @Override
                    public void validate(BigDecimal o) throws ValidationException {
                        super.validate(o);
                        if (o.compareTo(BigDecimal.ZERO) == 0) {
                            throw new ValidationException(
                                    I18n.i18n("PrepaidCardPlugin.ZeroAmountMessage",
                                            "Charge amount can not be 0. If you don't want to charge, click Cancel"));
                        }
                    }
                });
    }

    private void checkExistingPayments(SalesOrder order) {
        boolean hasPayments = !order.getPayments().isEmpty();
        if (hasPayments) {
            MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                    I18n.i18n("PrepaidCardPlugin.PrepaidChargeNotAllowed",
                            "This order alredy has payments. It cannot be paid using a prepaid card"),
                    I18n.i18n("PrepaidCardPlugin.PrepaidChargeNotAllowedTitle", "Warning"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            throw new AbortActionException();
        }
    }

    /**
     * Returns null for a null card and for an allowed anonymous card, that is, one with no party.
     * When anonymous cards are disallowed, a card without a party throws BusinessException.
     */
    private PartySummary getPartySummary(Card card) {
        if (card == null) {
            return null;
        }
        boolean allowAnonymousCards = OrganizationUnitSettings.getInstance().getPrepaidCardSettings()
                .isAllowAnonymousCards();
        if (allowAnonymousCards == false && card.getParty() == null) {
            throw new BusinessException(
                    I18n.i18n("PrepaidCardPlugin.AnonymousCardsNotAllowed",
                            "Anonymous cards are not allowed to use.\nYou can allow them in prepaid cards settings."));
        }
        return card.getParty() == null ? null : PartySummary.create(card.getParty());
    }

    /**
     * Answers Card's question whether to charge anyway once the daily usage limit is exceeded. It
     * asks the user with both numbers filled in, for example limit 3 and currently 4, and returns
     * true only for YES.
     */
    private static class MyMaxDailyUsagesCallBack implements Card.MaxDailyUsagesCallBack {
        private JComponent parent;

        public MyMaxDailyUsagesCallBack(JComponent parent) {
            this.parent = parent;
        }

        @Override
        public boolean mayChargeEvenIfOverMaxDailyUsages(long usageCount, int maxDailyUsages) {
            MgOptionPaneAnswer optionPaneAnswer = MgOptionPane
                    .showConfirmDialog(parent,
                            I18n.i18n("PrepaidCardPlugin.MaxDailyUsageLimitReachedMessage",
                                    "Maximum daily usage limit ({0}) reached - currently {1}, proceed anyway?",
                                    new Object[]{Integer.valueOf(maxDailyUsages), Long.valueOf(usageCount)}),
                            I18n.i18n("PrepaidCardPlugin.MaxDailyUsageLimitReachedTitle",
                                    "Daily usage limit reached"),
                            MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE);
            return optionPaneAnswer == MgOptionPaneAnswer.YES;
        }
    }
}
