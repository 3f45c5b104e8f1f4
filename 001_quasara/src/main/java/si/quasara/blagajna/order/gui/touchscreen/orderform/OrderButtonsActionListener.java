/*
 * Dispatches the touch-screen sales order form's button presses: the constructor maps each action
 * command string to a Runnable command object, and actionPerformed looks up and runs the one
 * matching the event. All commands share the single form reference and act on it. They check
 * permissions and till state, start receipt, dispatch or internal-document processes, save,
 * transfer or close the order, apply discounts and coupons, or pull data from the external
 * accommodation reservation system. Validation failures surface as UserException or
 * AbortActionException and propagate out of actionPerformed; only StaleObjectStateException is
 * caught here. The receipt variants differ only in the TSSOFIssueReceiptProcess they build: which
 * payment plugin, which payment is added and whether the receipt is printed.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.blagajna.order.data.OrderStatus.INITIALIZING;
import static si.quasara.blagajna.order.data.OrderStatus.OPEN;
import static si.quasara.blagajna.sale.DocumentType.DISPATCH_DOCUMENT;
import static si.quasara.blagajna.sale.DocumentType.INVOICE;
import static si.quasara.blagajna.user.data.Privilege.SAVE_ORDER;
import static si.quasara.common.hibernate.HibernateUtils.loadInSession;
import static si.quasara.common.util.StringUtils.isEmptyOrNull;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.cashregister.PaymentMethodProviderFactory;
import si.quasara.blagajna.common.cashregister.coupons.DiscountProvider;
import si.quasara.blagajna.common.cashregister.coupons.gui.RedeemCouponForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiBonPaymentPlugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.externalservices.AccommodationReservationGuestbookInfo;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystem;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystemFactory;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.dao.OrderLineDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.touchscreen.GroupOrdersTable;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.PosUserSelectorForm;
import si.quasara.blagajna.order.gui.touchscreen.PriceAndDiscountInputForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Holds no order data of its own; every command reads and writes touchScreenSalesOrderForm, so
 * each one sees the form as it is at the moment the button is pressed.
 */
class OrderButtonsActionListener implements ActionListener {

    private static final Logger LOG = Logger.getLogger(OrderButtonsActionListener.class);

    /**
     * Keyed by the ActionEvent action command and filled only in the constructor. One command
     * class can be registered under several keys with different arguments, such as ReceiptCommand
     * with and without printing, or IssueInternalDocumentCommand with four order types.
     */
    private Map<String, Runnable> commands = new HashMap<String, Runnable>();
    /**
     * The form every command acts on, set once in the constructor.
     */
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

    OrderButtonsActionListener(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {

        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;

        // Each key must equal the action command a form button sends; a button whose command has
        // no key here makes actionPerformed throw the not-implemented UserException.
        commands.put("Save", new SaveActionCommand());
        commands.put("Receipt", new ReceiptCommand());
        // Same receipt flow as "Receipt", but with printReceipt false, so shouldPrintReceipt
        // answers false.
        commands.put("ReceiptWithoutPrinting", new ReceiptCommand(false));
        commands.put("DispatchDocument", new DispatchDocumentCommand());
        commands.put("ExternalInvoicingPluginAction", new ExternalInvoicingPluginCommand());
        commands.put("AddToGroupOrder", new AddToGroupOrderCommand());
        // The four internal document keys share one command class and differ only in the
        // SalesOrderType passed to the form.
        commands.put("InternalConsumption", new IssueInternalDocumentCommand(SalesOrderType.INTERNAL_CONSUMPTION));
        commands.put("WriteOff", new IssueInternalDocumentCommand(SalesOrderType.WRITE_OFF));
        commands.put("Representation", new IssueInternalDocumentCommand(SalesOrderType.REPRESENTATION));
        commands.put("Consumption", new IssueInternalDocumentCommand(SalesOrderType.CONSUMPTION));
        commands.put("ReceiptOther", new ReceiptOtherCommand());
        commands.put("ReceiptCreditCard", new ReceiptCreditCardCommand());
        commands.put("ReceiptEdavkiBon", new ReceiptEdavkiBonCommand());
        commands.put("ReceiptPrepaidCard", new ReceiptPrepaidCardCommand());
        commands.put("ReceiptCreditCardWithoutPosIntegration", new ReceiptCreditCardWithoutPosIntegrationCommand());
        commands.put("ReceiptCredit", new ReceiptCreditCommand());
        commands.put("OriginalInvoice", new OriginalInvoiceCommand());
        commands.put("AddPayment", new AddPaymentCommand());
        commands.put("Transfer", new TransferCommand());
        commands.put("EnterDiscount", new EnterDiscountCommand(PriceAndDiscountInputForm.Mode.ORDER));
        commands.put("EnterLinesDiscount", new EnterDiscountCommand(PriceAndDiscountInputForm.Mode.ALL_ORDER_LINES));
        commands.put("MainMenu", new CloseFormCommand("MainMenu"));
        commands.put("Close", new CloseFormCommand("Close"));
        commands.put("Cancel", new CancelCommand());
        commands.put("ShowInactiveCatalogEntries", new ShowInactiveCatalogEntriesCommand());
        // Split and join are not carried out in this class: the order is saved, and the form then
        // fires the same action command for its own listeners.
        commands.put("SplitOrder", new SaveAndFireActionCommand("SplitOrder"));
        commands.put("JoinOrders", new SaveAndFireActionCommand("JoinOrders"));
        commands.put("RedeemCoupon", new RedeemCouponCommand());
        commands.put("ImportReservation", new ImportReservationCommand());
        commands.put("ReservationGuestbookInfo", new ShowReservationGuestbookInfoCommand());

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // An unmapped command is turned into a UserException rather than being silently
            // ignored.
            Runnable command = commands.get(e.getActionCommand());
            if (command == null) {
                throw new UserException(i18n("PosForm.FunctionNotYetImplemented", "This function is not yet implemented."));
            }
            command.run();
        } catch (StaleObjectStateException ex) {
            TouchScreenSalesOrderForm.LOG.info("Order was updated on two workstations at the same time.", ex);
            touchScreenSalesOrderForm.showStaleObjectMessage();
            touchScreenSalesOrderForm.fireActionPerformed("Close");
        }
    }

    /**
     * If the user declines to drop the changes, showOrderModifiedDialog throws
     * AbortActionException, none of the following steps run and the form stays open. An order
     * still in INITIALIZING status is cancelled before closing; an order in any other status is
     * only closed. The paid total is reset to zero before the form closes.
     */
    private void handleCancelAction(String actionCommand) {
        if (touchScreenSalesOrderForm.isModified()) {
            showOrderModifiedDialog();
        }
        if (touchScreenSalesOrderForm.getOrder().getStatus() == INITIALIZING) {
            touchScreenSalesOrderForm.cancelOrder();
        }
        touchScreenSalesOrderForm.getOrderLinesTable().setPaidTotal(Money.ZERO);
        touchScreenSalesOrderForm.closeForm(actionCommand);
    }

    private void showOrderModifiedDialog() {
        // The default answer is NO. Only NO aborts, and it does so by throwing rather than by
        // returning a value; any other answer lets the cancel go on.
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(null,
                i18n("OrderButtonsActionListener.OrderModifiedDialog.Content", "Order has been modified.\nDo you really want to cancel these changes?"),
                i18n("OrderButtonsActionListener.OrderModifiedDialog.Title", "Order modified"),
                MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE, MgOptionPaneAnswer.NO);
        if (answer == MgOptionPaneAnswer.NO) {
            throw new AbortActionException();
        }
    }

    /**
     * Base receipt flow that the card, bon and credit commands extend. Subclasses change only the
     * process returned by getTssofIssueReceiptProcess and, through printReceipt, whether the
     * receipt is printed.
     */
    private class ReceiptCommand implements Runnable {

        /**
         * Read by the anonymous process when it calls shouldPrintReceipt. The prepaid and
         * credit-card subclasses of ReceiptCreditCommand overwrite it in their constructors, after
         * the default constructor has set it to true.
         */
        protected boolean printReceipt;

        private ReceiptCommand() {
            this(true);
        }

        private ReceiptCommand(boolean printReceipt) {
            this.printReceipt = printReceipt;
        }

        @Override
        public void run() {
            // Steps run in a fixed order: the invoice permission check, then the acquired-till
            // check, then time products are handled on the order. Only after these does the
            // receipt process execute, so a check that throws stops the command before the time
            // products are touched.
            touchScreenSalesOrderForm.checkIfCanIssueDocument(INVOICE);
            TillUtils.checkIfTillWasAcquired(touchScreenSalesOrderForm);
            TimeProductsHandler.getInstance().handleTimeProducts(touchScreenSalesOrderForm.getOrder());
            getTssofIssueReceiptProcess().execute();
        }

        @NotNull
        protected TSSOFIssueReceiptProcess getTssofIssueReceiptProcess() {
            return new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm) {
                @Override
                public Boolean isPrintA4() {
                    return null;
                }

                @Override
                protected boolean shouldPrintReceipt(Party purchaser, JComponent parent) {
                    return ReceiptCommand.this.printReceipt;
                }

                @Override
                protected void performAfterReceiptPrinted() {
                    // The base post-print steps run first, and printing points follows them.
                    super.performAfterReceiptPrinted();
                    touchScreenSalesOrderForm.printPointsIfNecessary();
                }
            };
        }
    }

    private class DispatchDocumentCommand implements Runnable {

        @Override
        public void run() {
            touchScreenSalesOrderForm.issueDispatchDocument();
        }
    }

    /**
     * Blocks the application with ApplicationBlockedDialog before handing the form to the room
     * transfer plugin, and prints points once the plugin returns.
     */
    private class ExternalInvoicingPluginCommand implements Runnable {

        @Override
        public void run() {
            touchScreenSalesOrderForm.checkIfCanIssueDocument(INVOICE);
            ApplicationBlockedDialog.showFullyBlocked(touchScreenSalesOrderForm);
            touchScreenSalesOrderForm.getRoomTransferPlugin().handleSalesOrderButtonAction(touchScreenSalesOrderForm);
            touchScreenSalesOrderForm.printPointsIfNecessary();
        }
    }

    private class AddToGroupOrderCommand implements Runnable {

        @Override
        public void run() {
            // This flow ends in a dispatch document, so the dispatch-document permission is
            // checked instead of the invoice permission.
            touchScreenSalesOrderForm.checkIfCanIssueDocument(DISPATCH_DOCUMENT);
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            GroupOrdersTable table = new GroupOrdersTable();
            panel.add(table, BorderLayout.CENTER);
            JOkCancel okCancel = new JOkCancel();
            panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
            // OK is enabled only while the table selection yields at least one document. The
            // listener keeps it in step with later selection changes, and the call below sets the
            // starting state before the dialog opens.
            table.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    okCancel.setOkEnabled(!table.getSelectedDocuments(touchScreenSalesOrderForm.getSession()).isEmpty());
                }
            });
            okCancel.setOkEnabled(!table.getSelectedDocuments(touchScreenSalesOrderForm.getSession()).isEmpty());
            final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
                    i18n("TouchScreenSalesOrderForm.GroupOrdersTitle", "Add to group order"),
                    true, panel);
            okCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog is disposed before the answer is checked, so both OK and Cancel
                    // close it.
                    dialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        // On OK, the current order becomes a sub-order of the selected document's
                        // order, and a dispatch document process is then executed for the form
                        // with its flag set to false.
                        SalesOrder groupOrder = (SalesOrder) table.getSelectedDocument(touchScreenSalesOrderForm.getSession()).getOrder();
                        groupOrder.addSubOrderInternal(touchScreenSalesOrderForm.getOrder());
                        new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, false).execute();
                    }
                }
            });
            dialog.setVisible(true);
        }
    }

    private class IssueInternalDocumentCommand implements Runnable {

        private SalesOrderType salesOrderType;

        private IssueInternalDocumentCommand(SalesOrderType salesOrderType) {
            this.salesOrderType = salesOrderType;
        }

        @Override
        public void run() {
            touchScreenSalesOrderForm.issueInternalDocument(this.salesOrderType);
        }
    }

    /**
     * Unlike the plain receipt, this command also asks WorkstationValidator whether the
     * workstation may issue receipts. Instead of issuing a receipt directly, it opens the payment
     * method selection form with the flags (true, false).
     */
    private class ReceiptOtherCommand implements Runnable {

        @Override
        public void run() {
            WorkstationValidator.getInstance().validateIfCanIssueReceipt();
            touchScreenSalesOrderForm.checkIfCanIssueDocument(INVOICE);
            TillUtils.checkIfTillWasAcquired(touchScreenSalesOrderForm);
            touchScreenSalesOrderForm.showPaymentMethodSelectionForm(true, false);
        }
    }

    private class ReceiptCreditCardCommand extends ReceiptCommand {

        public ReceiptCreditCardCommand() {
            // Printing is the inverse of the quick-issue setting. When
            // isQuickIssuePOSReceiptWithoutPrint is true the receipt is issued without printing;
            // otherwise it is printed.
            super(!OrganizationUnitSettings.getInstance().isQuickIssuePOSReceiptWithoutPrint());
        }

        @Override
        public void run() {
            // Fails before any of the base checks run when POS terminal integration is not in use.
            if (!OrganizationUnitSettings.getInstance().isIntegrationWithPosTerminalInUse()) {
                throw new UserException(i18n("ReceiptCreditCardCommand.NotIntegratedMessage", "Your cash register is not integrated with POS terminal.\nContact Vendorco sale for this feature."));
            }
            super.run();
        }

        @Override
        @NotNull
        protected TSSOFIssueReceiptProcess getTssofIssueReceiptProcess() {
            // Routes the payment through the POS integration plugin by way of
            // getTransitionReceiptProcess, which appends a payment for the amount still open.
            return getTransitionReceiptProcess(PaymentPluginsHelper.getPosIntegrationPlugin(), printReceipt);
        }
    }

    private class ReceiptEdavkiBonCommand extends ReceiptCommand {

        private ReceiptEdavkiBonCommand() {
            // The inherited default constructor sets printReceipt to true, so this receipt is
            // printed regardless of the quick-issue setting.
            super();
        }

        @Override
        public void run() {
            // Refuses to run unless the bon setting is enabled in OrganizationUnitSettings.
            if (!OrganizationUnitSettings.getInstance().isEdavkiBonInUse()) {
                throw new UserException(i18n("ReceiptEdavkiBonCommand.Message", "Edavki bon message."));
            }
            super.run();
        }

        @Override
        @NotNull
        protected TSSOFIssueReceiptProcess getTssofIssueReceiptProcess() {
            // A new EdavkiBonPaymentPlugin is created for each receipt and used as the
            // transitional plugin.
            return getTransitionReceiptProcess(new EdavkiBonPaymentPlugin(), printReceipt);
        }
    }

    private class ReceiptPrepaidCardCommand extends ReceiptCreditCommand {

        public ReceiptPrepaidCardCommand() {
            // Runs after the superclass constructors have set printReceipt to true, and overwrites
            // it with the inverse of the quick-issue setting.
            printReceipt = !OrganizationUnitSettings.getInstance().isQuickIssuePOSReceiptWithoutPrint();
        }

        @Override
        protected PaymentMethod getPaymentMethod() {
            // The payment method comes from the card plugin supplied by CardPluginFactory and is
            // resolved with the form's session.
            return CardPluginFactory.getCardPlugin().getPaymentMethod(touchScreenSalesOrderForm.getSession());
        }

        @Override
        protected PaymentPlugin getPaymentPlugin() {
            // The form's card plugin is used only when it also implements PaymentPlugin; otherwise
            // a DummyPaymentPlugin is used, as in the plain credit command.
            if (touchScreenSalesOrderForm.getCardPlugin() instanceof PaymentPlugin) {
                return (PaymentPlugin) touchScreenSalesOrderForm.getCardPlugin();
            }
            return new DummyPaymentPlugin();
        }
    }

    private class ReceiptCreditCardWithoutPosIntegrationCommand extends ReceiptCreditCommand {

        public ReceiptCreditCardWithoutPosIntegrationCommand() {
            // Same printing rule as the prepaid and POS card commands.
            printReceipt = !OrganizationUnitSettings.getInstance().isQuickIssuePOSReceiptWithoutPrint();
        }

        @Override
        protected PaymentMethod getPaymentMethod() {
            // Same flow as the credit command, but the payment is booked under the "creditcard"
            // provider's method, and the DummyPaymentPlugin is inherited.
            return PaymentMethodProviderFactory.getPaymentMethodProvider("creditcard").getPaymentMethod();
        }
    }

    // Remaining amount of the order that is not yet covered by the selected payments.
    private Money getPaymentTotal() {
        Money paidAmount = Money.ZERO;

        List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments = touchScreenSalesOrderForm.getPayments();
        for (PaymentMethodSelectionForm.MethodAndAmount payment : selectedPayments) {
            paidAmount = paidAmount.add(payment.getAmountInOrderCurrency());
        }
        // Example: an order total of 100.00 with selected payments of 30.00 and 20.00 gives 50.00.
        // With no selected payments, the full order total is returned. Amounts are summed in order
        // currency.
        return touchScreenSalesOrderForm.getTotal().subtract(paidAmount);
    }

    /**
     * Builds a receipt process in which the amount still open is paid with the transitional
     * plugin's transition payment method. Example: total 80.00 with 30.00 already selected gives
     * paymentTotal 50.00. A MethodAndAmount(transition method, 50.00) is appended to the list from
     * getPayments, and the process receives the plugin's PaymentPlugin, 50.00 and that list.
     */
    private TSSOFIssueReceiptProcess getTransitionReceiptProcess(final TransitionalPaymentPlugin transitionalPaymentPlugin,
                                                                 final boolean printReceipt) {

        List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments = touchScreenSalesOrderForm.getPayments();

        // Computed before the transition entry is appended, so the new entry is not part of the
        // sum it is meant to cover.
        Money paymentTotal = getPaymentTotal();
        PaymentMethod transitionPaymentMethod = transitionalPaymentPlugin.getTransitionPaymentMethod(touchScreenSalesOrderForm.getSession());
        PaymentMethodSelectionForm.MethodAndAmount methodAndAmount = new PaymentMethodSelectionForm.MethodAndAmount(transitionPaymentMethod, paymentTotal);
        selectedPayments.add(methodAndAmount);

        return new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm, transitionalPaymentPlugin.getPaymentPlugin(), paymentTotal, selectedPayments) {
            @Override
            public Boolean isPrintA4() {
                return null;
            }

            @Override
            protected boolean shouldPrintReceipt(Party purchaser, JComponent parent) {
                return printReceipt;
            }

            @Override
            protected void performAfterReceiptPrinted() {
                super.performAfterReceiptPrinted();
                touchScreenSalesOrderForm.printPointsIfNecessary();
            }

            @Override
            protected void addPayments() {
                getOrder().addPaymentAndDefaultCatalogPaymentIfMissing(transitionPaymentMethod, paymentTotal);
            }
        };
    }

    /**
     * Base for credit-like receipts. The process gets an empty payment list and the amount still
     * open. Subclasses swap the payment method and the payment plugin through the two protected
     * hooks below.
     */
    private class ReceiptCreditCommand extends ReceiptCommand {

        @Override
        @NotNull
        protected TSSOFIssueReceiptProcess getTssofIssueReceiptProcess() {

            // This amount goes to the process constructor; addPayments calls getPaymentTotal
            // again, so it uses the open amount at the time payments are added.
            Money paymentTotal = getPaymentTotal();
            return new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm, getPaymentPlugin(), paymentTotal, Collections.<PaymentMethodSelectionForm.MethodAndAmount>emptyList()) {
                @Override
                public Boolean isPrintA4() {
                    return null;
                }

                @Override
                protected boolean shouldPrintReceipt(Party purchaser, JComponent parent) {
                    return ReceiptCreditCommand.this.printReceipt;
                }

                @Override
                protected void performAfterReceiptPrinted() {
                    super.performAfterReceiptPrinted();
                    touchScreenSalesOrderForm.printPointsIfNecessary();
                }

                @Override
                protected void addPayments() {
                    // Calls the overridable getPaymentMethod, so the prepaid and credit-card
                    // subclasses book their own method here.
                    getOrder().addPaymentAndDefaultCatalogPaymentIfMissing(ReceiptCreditCommand.this.getPaymentMethod(), OrderButtonsActionListener.this.getPaymentTotal());
                }
            };
        }

        /**
         * Default plugin for a plain credit receipt; ReceiptPrepaidCardCommand overrides it.
         */
        protected PaymentPlugin getPaymentPlugin() {
            return new DummyPaymentPlugin();
        }

        protected PaymentMethod getPaymentMethod() {
            // The "credit" provider is looked up again on each call.
            return PaymentMethodProviderFactory.getPaymentMethodProvider("credit").getPaymentMethod();
        }
    }

    private class RedeemCouponCommand implements Runnable {

        @Override
        public void run() {
            RedeemCouponForm form = new RedeemCouponForm(new RedeemCouponForm.RedeemCouponCallback() {
                @Override
                public void redeem(String couponCode) {
                    // The discount is computed against the total of the current order lines table,
                    // using the form's session.
                    DiscountProvider.CouponDiscount discount = new DiscountProvider().redeemDiscount(
                            couponCode, touchScreenSalesOrderForm.getSession(), touchScreenSalesOrderForm.getCurrentOrderLinesTable().getTotal());
                    CatalogProduct catalogProduct = discount.getCatalogProduct();
                    // The coupon becomes a single negative line: quantity 1, a price equal to the
                    // negated discount value, and the coupon product's tax type. Example: a
                    // discount value of 5.00 yields a line priced at -5.00.
                    OrderLine orderLine = new OrderLine(catalogProduct, BigDecimal.ONE, discount.getDiscountValue().negate(), catalogProduct.getTaxType());
                    orderLine.addComment("Bon: " + couponCode);
                    touchScreenSalesOrderForm.getCurrentOrderLinesTable().addOrderLine(orderLine);
                }
            });
            final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, i18n("RedeemCouponCommand.DialogTitle", "Redeem coupon"), true, form);
            dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            // Any action fired by the form closes the dialog; closing it from the window frame
            // also disposes it.
            form.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
            dialog.setVisible(true);
        }
    }

    private class OriginalInvoiceCommand implements Runnable {

        @Override
        public void run() {
            // Same checks as the other invoice commands, then the payment method selection form
            // opens with both flags set to true.
            touchScreenSalesOrderForm.checkIfCanIssueDocument(INVOICE);
            TillUtils.checkIfTillWasAcquired(touchScreenSalesOrderForm);
            touchScreenSalesOrderForm.showPaymentMethodSelectionForm(true, true);
        }
    }

    private class AddPaymentCommand implements Runnable {

        @Override
        public void run() {
            touchScreenSalesOrderForm.checkIfCanIssueDocument(INVOICE);
            TillUtils.checkIfTillWasAcquired(touchScreenSalesOrderForm);
            // Same checks as OriginalInvoiceCommand, but the selection form opens with both flags
            // set to false.
            touchScreenSalesOrderForm.showPaymentMethodSelectionForm(false, false);
        }
    }

    private class TransferCommand implements Runnable {

        @Override
        public void run() {
            // The sale-in-progress check and line validation both run before a target user is
            // chosen, so no user is asked for when validation fails.
            SalesIntervalGuiUtils.checkIfSaleInProgress(touchScreenSalesOrderForm);
            touchScreenSalesOrderForm.getOrderLinesTable().validateOrderBeforeSaving();
            showTransferDialog();
        }

        private void showTransferDialog() {
            User user = PosUserSelectorForm.showUserSelectorDialog(touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession());
            // A null user means the selector was dismissed, and the order is left unchanged and
            // not saved.
            if (user != null) {
                // The target user is set before saving so that the save includes it, and
                // OrderTransferred is fired only after the save returns.
                touchScreenSalesOrderForm.getOrder().setTransferTargetUser(user);
                touchScreenSalesOrderForm.saveOrder("Transfer requested", true);
                touchScreenSalesOrderForm.fireActionPerformed("OrderTransferred");
            }
        }
    }

    private class EnterDiscountCommand implements Runnable {

        private PriceAndDiscountInputForm.Mode mode;

        public EnterDiscountCommand(PriceAndDiscountInputForm.Mode mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            // The card plugin is notified of the coming discount change before the user's discount
            // permission is checked. Both calls pass null as their first argument and all lines of
            // the order table.
            touchScreenSalesOrderForm.getCardPlugin().preDiscountChange(null, touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines());
            User.currentUser().checkIfCanGiveDiscount(touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines(), null);
            // The mode is ORDER or ALL_ORDER_LINES, fixed when the command was registered.
            touchScreenSalesOrderForm.showDiscountDialog(mode);
        }
    }

    private class CloseFormCommand implements Runnable {

        private String actionCommand;

        private CloseFormCommand(String actionCommand) {
            this.actionCommand = actionCommand;
        }

        @Override
        public void run() {
            // An empty order closes immediately, without any prompt.
            if (touchScreenSalesOrderForm.getOrderLinesTable().isEmpty()) {
                touchScreenSalesOrderForm.closeForm(actionCommand);
            } else {
                MgOptionPaneAnswer option;
                // The save prompt appears only when the workstation allows saving and the user
                // holds SAVE_ORDER; otherwise the answer is treated as NO. Example: with saving
                // disabled the answer is NO, so an INITIALIZING order is cancelled and the form
                // closes.
                if (Workstation.currentWorkstation().isSavingOrdersEnabled() && User.currentUser().hasPrivilege(SAVE_ORDER)) {
                    option = MgOptionPane.showConfirmDialog(touchScreenSalesOrderForm, i18n("TouchScreenSalesOrderForm.CanClose.SaveOrderMessage", "Do you want to save this order?"),
                            i18n("TouchScreenSalesOrderForm.CanClose.SaveOrderTitle", "Save order?"), MgOptionPane.OptionType.YES_NO_CANCEL_OPTION);
                    // CANCEL keeps the form open and changes nothing.
                    if (option == MgOptionPaneAnswer.CANCEL) {
                        return;
                    }
                } else {
                    option = MgOptionPaneAnswer.NO;
                }
                if (option == MgOptionPaneAnswer.YES) {
                    // YES saves with an empty note. Any other answer skips saving and cancels the
                    // order only if it is still INITIALIZING.
                    touchScreenSalesOrderForm.saveOrder("", true);
                } else {
                    if (touchScreenSalesOrderForm.getOrder().getStatus() == INITIALIZING) {
                        touchScreenSalesOrderForm.cancelOrder();
                    }
                }

                touchScreenSalesOrderForm.closeForm(actionCommand);
            }
        }
    }

    private class CancelCommand implements Runnable {

        @Override
        public void run() {
            // Uses handleCancelAction, so the modified-order prompt and the reset of the paid
            // total apply to this command too.
            handleCancelAction("Cancel");
        }
    }

    private class ShowInactiveCatalogEntriesCommand implements Runnable {

        @Override
        public void run() {
            touchScreenSalesOrderForm.showInactiveProductsForm();
        }
    }

    private class SaveActionCommand extends SaveAndFireActionCommand {

        private SaveActionCommand() {
            super("Save");
        }

        @Override
        public void run() {
            // An order with no lines can still be saved when a purchaser is set; only an order
            // with neither lines nor a purchaser is rejected.
            if (touchScreenSalesOrderForm.getOrderLinesTable().isEmpty() && touchScreenSalesOrderForm.getPurchaser() == null) {
                throw new UserException(i18n("TouchScreenSalesOrderForm.CannotSaveEmptyOrder", "Saving an empty order is not possible."));
            }
            // Checked after the emptiness test, so an empty order without a purchaser reports the
            // emptiness error even when saving is off.
            if (!Workstation.currentWorkstation().isSavingOrdersEnabled()) {
                throw new UserException(i18n("TouchScreenSalesOrderForm.SavingIsDisabled", "Saving is disabled. If you want to enable it, you need to go into Settings."));
            }
            // Continues with the shared save-and-fire steps, using the "Save" command.
            super.run();
        }
    }

    private class SaveAndFireActionCommand implements Runnable {

        private String actionCommand;

        private SaveAndFireActionCommand(String actionCommand) {
            this.actionCommand = actionCommand;
        }

        public String getActionCommand() {
            return actionCommand;
        }

        @Override
        public void run() {
            // The steps run in order: sale check, line validation, save, then the saved order is
            // recorded as the last issued document. The command is fired last, so its listeners
            // already see that document set.
            SalesIntervalGuiUtils.checkIfSaleInProgress(touchScreenSalesOrderForm);
            touchScreenSalesOrderForm.getOrderLinesTable().validateOrderBeforeSaving();
            touchScreenSalesOrderForm.saveOrder("", true);
            touchScreenSalesOrderForm.setLastIssuedDocument(touchScreenSalesOrderForm.getOrder());
            touchScreenSalesOrderForm.fireActionPerformed(actionCommand);
        }
    }

    private class ShowReservationGuestbookInfoCommand implements Runnable {

        @Override
        public void run() {
            // A button press always shows the dialog. ImportReservationCommand calls run(true)
            // instead, so the dialog appears there only when the registration button would be
            // usable.
            run(false);
        }

        public void run(boolean showIfETurizemButtonActive) {
            String reservationId = touchScreenSalesOrderForm.getAccommodationReservationId();
            // Without a reservation id on the form, nothing is fetched from the reservation
            // system.
            if (isEmptyOrNull(reservationId)) {
                throw new UserException(i18n("TouchScreenSalesOrderForm.NoAccommodationReservation", "There is no reservation for specified service point!"));
            }
            final ExternalAccommodationReservationSystem reservationSystem = ExternalAccommodationReservationSystemFactory.getReservationSystem();
            AccommodationReservationGuestbookInfo guestbookInfo = reservationSystem.getGuestbookInfo(reservationId);
            MgButton closeButton = new JClose();
            MgButton eTurizem = new MgButton("Prijavi na eTurizem");
            // Example: 2 adults and 1 child give 3 guests. With 3 guest entries the eTurizem
            // button is visible, and it is disabled if 3 persons are already registered. An empty
            // guest list always hides the button.
            int guests = guestbookInfo.getAdults() + guestbookInfo.getChildren();
            eTurizem.setVisible(!guestbookInfo.getGuestInfoList().isEmpty() && guests == guestbookInfo.getGuestInfoList().size());
            eTurizem.setEnabled(guests != guestbookInfo.getNumberOfETurizemRegisteredPersons());
            // The placeholder is added after visibility was decided, so it never counts as a
            // guest. It is added to the list returned by getGuestInfoList itself.
            if (guestbookInfo.getGuestInfoList().isEmpty()) {
                guestbookInfo.getGuestInfoList().add("Seznam gostov je prazen");
            }
            MultiLineLabelPanel listPanel = new MultiLineLabelPanel(String.join("\n", guestbookInfo.getGuestInfoList()));
            JScrollPane scrollPane = new JScrollPane(listPanel) {
                @Override
                public Dimension getPreferredSize() {
                    Component view = this.getViewport().getView();
                    if (view == null) {
                        return super.getPreferredSize();
                    }
                    // The width is the content's preferred width plus the vertical scrollbar's
                    // width plus 4 pixels, so lines are not clipped when the scrollbar shows; the
                    // height stays the scroll pane's own.
                    return new Dimension(view.getPreferredSize().width + this.getVerticalScrollBar().getPreferredSize().width + 4, super.getPreferredSize().height);
                }
            };
            eTurizem.addActionListener(e -> {
                // The reservation id is read again when the button is pressed rather than reused
                // from the value read above.
                String reservationId1 = touchScreenSalesOrderForm.getAccommodationReservationId();
                String message = reservationSystem.sendETurizemRegistrations(reservationId1);
                // An empty or null message from sendETurizemRegistrations means success; any other
                // text is shown as an error.
                if (StringUtils.isEmptyOrNull(message)) {
                    MgOptionPane.showMessageDialog(touchScreenSalesOrderForm, "Podatki so uspe\u0161no poslani na eTurizem");
                } else {
                    MgOptionPane.showMessageDialog(touchScreenSalesOrderForm, message, null, MgOptionPane.MessageType.ERROR_MESSAGE);
                }

            });
            // With showIfETurizemButtonActive true, the dialog is skipped unless the button is
            // both visible and enabled.
            if (!showIfETurizemButtonActive || (eTurizem.isVisible() && eTurizem.isEnabled())) {
                MgOptionPane.showDialog(touchScreenSalesOrderForm, "Skupno \u0161tevilo oseb na rezervaciji: " + guests + " (odrasli " + guestbookInfo.getAdults() + ", otroci " + guestbookInfo.getChildren() + ")",
                        i18n("TouchScreenSalesOrderForm.ReservationGustList.Title", "Guest list"),
                        scrollPane, MgOptionPane.MessageType.INFORMATION_MESSAGE, closeButton, closeButton, eTurizem);
            }
        }
    }

    private class ImportReservationCommand implements Runnable {

        @Override
        public void run() {
            // Fails only when there is neither a selected reservation id nor any service point in
            // the header.
            if (isEmptyOrNull(touchScreenSalesOrderForm.getSelectedAccommodationReservationId())
                && touchScreenSalesOrderForm.getOrderLinesTable().getHeaderPanel().getServicePoints().isEmpty()) {
                throw new UserException(i18n("TouchScreenSalesOrderForm.ServicePointNotSelected", "Service point is not selected!"));
            }
            // Only the first service point of the header's collection is considered; with none,
            // orderServicePoint is null.
            ServicePoint orderServicePoint =  touchScreenSalesOrderForm.getOrderLinesTable().getHeaderPanel().getServicePoints().isEmpty()
                ? null
                : touchScreenSalesOrderForm.getOrderLinesTable().getHeaderPanel().getServicePoints().iterator().next();

            // A service point that is not a reservation unit is rejected. A null one passes and
            // uses the fixed unit name below.
            if (orderServicePoint != null && !orderServicePoint.isReservationUnit()) {
                throw new UserException(i18n("TouchScreenSalesOrderForm.ServicePointIsNotReservationUnit", "Service point is not reservation unit!"));
            }

            String unitName = orderServicePoint == null
                                ? "Nerazporejeno"
                                : orderServicePoint.getName();

            ExternalAccommodationReservationSystem reservationSystem = ExternalAccommodationReservationSystemFactory.getReservationSystem();

            String reservationId = touchScreenSalesOrderForm.getAccommodationReservationId();
            // With an id already on the form, only that reservation is considered; otherwise every
            // current reservation of the unit is a candidate.
            List<String> reservationIds = reservationId == null ? reservationSystem.getCurrentReservations(unitName) : Collections.singletonList(reservationId);
            boolean existingOrderImported = false;
            // Merging into an existing order is attempted only while the form's order is still
            // initializing.
            if (touchScreenSalesOrderForm.getOrder().isInitializing()) {
                SalesOrder existingOrder = getNotActivatedAccommodationReservationSalesOrder(reservationIds);
                if (existingOrder != null) {
                    // Lines already entered on the new order are written into the existing order
                    // before the form switches to it.
                    if (!touchScreenSalesOrderForm.getCurrentOrderLinesTable().getOrderLines().isEmpty()) {
                        addCurrentOrderLines(existingOrder);
                    }
                    touchScreenSalesOrderForm.setData(existingOrder, null, null, false);
                    touchScreenSalesOrderForm.checkAccommodationReservationOrderLinesChanges(true);
                    // After setData the form shows the existing order, so the reservation id is
                    // read again from it. Payments are added only when that order has none yet.
                    reservationId = touchScreenSalesOrderForm.getAccommodationReservationId();
                    if (touchScreenSalesOrderForm.getOrder().getPayments().isEmpty()) {
                        reservationSystem.addPayments(touchScreenSalesOrderForm.getOrder(), touchScreenSalesOrderForm.getAccommodationReservationId());
                    }
                    existingOrderImported = true;
                }
            }
            if (!existingOrderImported) {
                // The reservation is already linked: its lines are refreshed and its payments
                // replaced, with removal done before adding.
                if (reservationId != null) {
                    reservationSystem.setReservation(reservationId);
                    touchScreenSalesOrderForm.updateAccommodationReservationOrderLines(reservationId);
                    reservationSystem.removePayments(touchScreenSalesOrderForm.getOrder());
                    reservationSystem.addPayments(touchScreenSalesOrderForm.getOrder(), reservationId);
                } else {
                    // No reservation is linked yet: the first candidate not used by any order line
                    // is chosen. If setReservation returns false, the command stops here without
                    // touching the order.
                    reservationId = getReservationId(reservationIds);
                    if (!reservationSystem.setReservation(reservationId)) {
                        return;
                    }
                    // The header's service points are replaced with those of the reservation
                    // before the reservation's lines are inserted into the current table.
                    touchScreenSalesOrderForm.getOrderLinesTable().getHeaderPanel().setServicePoints(new HashSet<>(reservationSystem.getReservationServicePoints(touchScreenSalesOrderForm.getSession(), reservationId)));
                    touchScreenSalesOrderForm.getCurrentOrderLinesTable().insertOrderLines(reservationSystem.getReservationOrderLines(touchScreenSalesOrderForm.getSession(), reservationId));
                    reservationSystem.addPayments(touchScreenSalesOrderForm.getOrder(), reservationId);
                }
            }
            // Every path that reaches this point marks the order activated, which is the flag
            // getNotActivatedAccommodationReservationSalesOrder checks when it looks for an order
            // to merge into.
            touchScreenSalesOrderForm.getOrder().setAccommodationReservationActivated(true);
            // An existing description is kept; only an empty one is filled from the reservation's
            // order comment.
            if (isEmptyOrNull(touchScreenSalesOrderForm.getOrderLinesTable().getOrderDescription())) {
                touchScreenSalesOrderForm.getOrderLinesTable().setOrderDescription(reservationSystem.getOrderComment(reservationId));
            }
            // The paid total shown in the table is refreshed from the order after its payments
            // were added or replaced.
            touchScreenSalesOrderForm.getOrderLinesTable().setPaidTotal(touchScreenSalesOrderForm.getOrder().getPaidTotal());

            // Guestbook info follows only when the last reservation was not a no-show, and even
            // then only when its registration button would be active.
            if (!reservationSystem.isLastReservationNoShow()) {
                 new ShowReservationGuestbookInfoCommand().run(true);
            }
        }

        /**
         * Runs in its own Hibernate session and transaction, separate from the form's session. The
         * session is closed on every path, and commit is reached only if saving succeeds.
         */
        private void addCurrentOrderLines(SalesOrder existingOrder) {
            Session session = HibernateUtils.createSession();
            existingOrder = HibernateUtils.loadInSession(session, existingOrder);
            Transaction tx = session.beginTransaction();
            try {
                // An OPEN current order is loaded into this session and combined with the existing
                // order. For any other status, each line of the current table is copied with
                // OrderLine.createFrom into the existing order's lines.
                if (touchScreenSalesOrderForm.getOrder().getStatus().equals(OPEN)) {
                    existingOrder.combineWith(loadInSession(session, touchScreenSalesOrderForm.getOrder()));
                } else {
                    for (OrderLine orderLine : touchScreenSalesOrderForm.getCurrentOrderLinesTable().getOrderLines()) {
                        existingOrder.getOrderLines().add(OrderLine.createFrom(orderLine));
                    }
                }
                existingOrder.save(session);
                tx.commit();
            } finally {
                session.close();
            }
        }

        /**
         * Example: with candidates [A, B], where A already appears on an order line and B does
         * not, B is returned. If every candidate appears on an order line, the error lists each of
         * them with its order.
         */
        private String getReservationId(List<String> reservationIds) {
            // An empty candidate list is rejected before any session is opened.
            if (reservationIds.isEmpty()) {
                throw new UserException(i18n("TouchScreenSalesOrderForm.NoAccommodationReservation", "There is no reservation for specified service point!"));
            }
            Session session = HibernateUtils.createSession();
            try {
                for (String foundReservationId : reservationIds) {
                    if (!OrderLineDAO.getInstance(session).hasAccommodationReservationId(foundReservationId)) {
                        return foundReservationId;
                    }
                }
                // The description is built while the session is still open, because it queries the
                // order for each reservation id.
                throw new UserException(i18n("TouchScreenSalesOrderForm.CannotImportAccommodationReservation",
                        "Reservation is already imported!\n{0}", getImportedReservationDescription(session, reservationIds)));
            } finally {
                session.close();
            }
        }

        /**
         * Each reservation contributes its order comment and its order number on separate lines,
         * with a newline between reservations. Example: for A and B the text is commentA, newline,
         * Order: 12, newline, commentB, newline, Order: 15.
         */
        private String getImportedReservationDescription(Session session, List<String> reservations) {
            ExternalAccommodationReservationSystem reservationSystem = ExternalAccommodationReservationSystemFactory.getReservationSystem();
            StringBuilder message = new StringBuilder();
            for (String reservationId : reservations) {
                if (message.length() > 0) {
                    message.append("\n");
                }
                message.append(reservationSystem.getOrderComment(reservationId));
                message.append("\n");
                message.append(i18n("TouchScreenSalesOrderForm.ImportedAccommodationReservationOrder", "Order: {0}",
                                    OrderLineDAO.getInstance(session).getAccommodationReservationOrder(reservationId).getNumber()));
            }
            return message.toString();
        }

        /**
         * Returns the first candidate's order that exists, is not yet activated and is not closed,
         * or null if there is none. The order is read in a session that is closed before
         * returning, and addCurrentOrderLines loads it into a new session before changing it.
         */
        private SalesOrder getNotActivatedAccommodationReservationSalesOrder(List<String> reservationIds) {
            // Rejects an empty candidate list with the same message as getReservationId.
            if (reservationIds.isEmpty()) {
                throw new UserException(i18n("TouchScreenSalesOrderForm.NoAccommodationReservation", "There is no reservation for specified service point!"));
            }
            Session session = HibernateUtils.createSession();
            try {
                for (String foundReservationId : reservationIds) {
                    SalesOrder salesOrder = OrderLineDAO.getInstance(session).getSalesOrderForAccommodationReservation(foundReservationId);
                    if (salesOrder != null && !salesOrder.isAccommodationReservationActivated()  && !salesOrder.isClosed()) {
                        return salesOrder;
                    }
                }
                return null;
            } finally {
                session.close();
            }
        }
    }
}
