/*
 * Issues an invoice for a sales order at the till. execute runs blocking checks and then hands
 * control to the payment plugin. The plugin's success callback does the work in one Hibernate
 * transaction: order updates, special products, invoice creation, payments, saving and plugin
 * notifications. After commit it runs fiscalisation in its own transaction, notifies the payment,
 * card and external-invoicing plugins, and prints the receipt, tickets, coupons, points and
 * preparation slips. The invoice and whether the order was closed are read back after execute.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.coupons.CouponPrinter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.vouchers.VoucherPluginFactory;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.device.vending.favero.FaveroHandler;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.TicketPrinter;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueue;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueueProvider;
import si.quasara.blagajna.order.pointsplugin.StaticPointsManager;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.EmploymentValidator;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.DateUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public abstract class IssueReceiptProcess {

    private Session session;
    private SalesOrder order;

    private PaymentPlugin paymentPlugin;
    private Money paymentPluginAmount;
    private List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments;

    private JComponent parent;
    /**
     * Set only by closeOrderIfNeeded, so it stays false when the order was already closed or could
     * not be closed.
     */
    private boolean orderWasClosed;
    /**
     * Null until issueInvoice runs inside the success callback; every step after that relies on
     * it.
     */
    private Invoice invoice;

    /**
     * Defaults used when there is no payment-plugin step: a DummyPaymentPlugin, a zero plugin
     * amount and no preselected payments.
     */
    public IssueReceiptProcess(JComponent parent, Session session, SalesOrder order) {
        this(parent, session, order,
                new DummyPaymentPlugin(), Money.ZERO, Collections.EMPTY_LIST);
    }

    public IssueReceiptProcess(JComponent parent, Session session, SalesOrder order,
            PaymentPlugin paymentPlugin, Money paymentPluginAmount,
            List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments) {
        this.parent = parent;
        this.session = session;
        this.order = order;
        this.paymentPlugin = paymentPlugin;
        this.paymentPluginAmount = paymentPluginAmount;
        this.selectedPayments = selectedPayments;
    }

    /**
     * Hook that runs first inside the transaction, before time and pool products are handled;
     * empty by default.
     */
    protected void updateOrder() {
    }

    /**
     * Runs inside the main transaction, so an exception here rolls back the whole invoice and
     * order save.
     */
    protected void performAfterOrderSaved() {
        if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
            FiscalisationManagerFactory.getInstance().performAfterOrderSaved(parent, session, invoice);
        }
    }

    /**
     * Checks run before the payment plugin is involved, so a failed check throws before any
     * transaction starts. The rest runs only if the plugin calls onSuccess.
     */
    public void execute() {
        performInitialChecks();
        paymentPlugin.performBeforeInvoiceIssued(parent, paymentPluginAmount, getOrder(), getOrderLines(),
                selectedPayments, session, new PaymentPluginCallback() {

            @Override
            public void onSuccess() {
                // issueInvoice sets the invoice that performAfterInvoiceIssued and the fiscal save
                // in finishAndSaveOrder use, so it must come before them.
                Transaction tx = session.beginTransaction();
                try {
                    InventoryUtils.disableInventoryTriggers(session);
                    updateOrder();
                    TimeProductsHandler.getInstance().handleTimeProducts(getOrder());
                    FaveroHandler.handlePoolProducts(getOrder());
                    handleSpecialPaymentMethods(getOrder());
                    issueInvoice();
                    addPayments();
                    paymentPlugin.performAfterInvoiceIssued(invoice, session, paymentPluginAmount);
                    showOrderTotalOnPosDisplay();
                    finishAndSaveOrder();
                    VoucherPluginFactory.getPlugin().onSalesOrderSaved(order);
                    performAfterOrderSaved();
                } catch (AbortActionException ex) {
                    tx.rollback();
                    return;
                } catch (ValidationException ex) {
                    tx.rollback();
                    throw ex;
                } catch (RuntimeException ex) {
                    tx.rollback();
                    throw ex;
                }
                // The commit sits outside the try, so later failures cannot undo it. The
                // newly-created flag set in issueInvoice is cleared only once the invoice is
                // stored.
                tx.commit();
                invoice.setNewlyCreated(false);
                // Fiscalisation runs in its own transaction before the plugins are notified and
                // before printing.
                performAfterCommit();
                paymentPlugin.performAfterInvoiceSaved(parent, invoice, session);
                CardPlugin cardPlugin = CardPluginFactory.getCardPlugin();
                cardPlugin.performAfterInvoiceSaved(invoice, session);
                ExternalInvoicingPluginFactory.getPlugin().handleDocumentMirroring(invoice, session, false);
                printAllNecessaryDocuments();
                performOnFinish();
            }

            @Override
            public void onError() {
                // Thrown back into the plugin that invoked the callback; nothing in this class
                // catches it here.
                throw new AbortActionException();
            }
        });
    }

    /**
     * True once issueInvoice has run, whether it issued a new invoice or reused the order's valid
     * one.
     */
    protected boolean isInvoiceIssued() {
        return invoice != null;
    }

    protected List<OrderLine> getOrderLines() {
        return getOrder().getOrderLines();
    }

    /**
     * Final step after printing; an override that skips super also skips the payment plugin's
     * after-printed call.
     */
    protected void performOnFinish() {
        paymentPlugin.afterInvoicePrinted(parent, invoice, session);
    }

    protected void handleSpecialPaymentMethods(SalesOrder order) {
    }

    protected void validateSpecialPaymentMethods() {
    }

    protected void performAfterCommit() {
        // Runs only when isRegisteredToFurs is set or the FISCALISATION_AUT module is enabled.
        // Decoration errors are shown in a message dialog rather than thrown. A runtime exception
        // rolls back only this transaction, because the invoice is already committed.
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()
            || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            Transaction tx = session.beginTransaction();
            try {
                FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new FiscalisationErrorHandler() {
                    @Override
                    public void handleError(String message, Throwable cause) {
                        MgOptionPane.showMessageDialog(parent, message);
                    }
                }, FiscalisationEventType.REGULAR);
                invoice.save(session, true);
            } catch (RuntimeException ex) {
                tx.rollback();
                throw ex;
            }
            tx.commit();
        }
    }

    void showOrderTotalOnPosDisplay() {
        PosDisplay.getInstance().showTotal(order);
    }

    /**
     * prepare runs before the close check, and the order is marked processed before it is saved.
     * When fiscalisation is needed, the invoice is saved again within the main transaction.
     */
    private void finishAndSaveOrder() {
        order.prepare(session);
        closeOrderIfNeeded();
        order.setProcessed(true);
        order.save(session);
        if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
            invoice.save(session, true);
        }
    }

    protected void issueInvoice() {
        VatChangeManager.getInstance().showDialogIfNecessary(parent);
        // An existing valid invoice is reused instead of issuing a second one.
        Invoice validInvoice = order.getValidInvoice();
        if (validInvoice == null) {
            // Example: an order with no invoice but a non-zero paid total shows the warning, calls
            // the payment form hook and aborts, and execute then rolls back.
            if (!order.getPayments().isEmpty()
                    && !order.getPaidTotal().equals(new Money(BigDecimal.ZERO))) {
                MgOptionPane.showMessageDialog(parent,
                        I18n.i18n("TouchScreenSalesOrderForm.OrderHasPaymets", "This order alredy has payments. Please select a payment method"),
                        I18n.i18n("TouchScreenSalesOrderForm.OrderHasPaymentsTitle", "Payments"),
                        MgOptionPane.MessageType.WARNING_MESSAGE);
                showPaymentMethodSelectionForm();
                throw new AbortActionException();
            }
            order.changeSalesAgentToCurrentUser();
            CardPlugin cardPlugin = CardPluginFactory.getCardPlugin();
            cardPlugin.finishOrder(session, order);
            invoice = order.issueInvoiceAndDispatch();
            // Stays true until the commit in execute clears it.
            invoice.setNewlyCreated(true);
        } else {
            invoice = validInvoice;
        }
    }

    @Deprecated
    void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    /**
     * The receipt is queued only if shouldPrintReceipt agrees, but the queue is processed either
     * way. Tickets, coupons, points and preparation slips go through their own printing steps
     * every time.
     */
    private void printAllNecessaryDocuments() {
        SalesDocumentPrintQueue printQueue = SalesDocumentPrintQueueProvider.getInstance().getPrintQueue();
        if (shouldPrintReceipt()) {
            printQueue.add(getInvoice(), isPrintA4(), true);
        }
        printQueue.processAll(parent);
        new TicketPrinter(getInvoice(), session).doPrint();
        new CouponPrinter(getInvoice()).doPrint();
        printPointsIfNecessary();
        OrderPreparationPrintUtils.printPreparationEvents(order);
    }

    public void printPointsIfNecessary() {
        // Prints only when the points module is enabled and the setting restricts points printing
        // to issued invoices; points are computed from the invoice's order.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN)
                && GlobalSettings.getInstance().isPrintPointsOnlyWhenIssuedInvoice()) {
            int points = StaticPointsManager.getInstance().calculatePoints(getInvoice().getOrder());
            new PointsPrinter().printPoints(points);
        }
    }

    protected boolean shouldPrintReceipt() {
        // Example: if the purchaser's customer receives e-invoices, a Yes/No prompt appears and
        // only Yes prints. A missing purchaser or customer prints without asking.
        if (order.getPurchaserParty() != null
                && order.getPurchaserParty().getCustomer() != null
                && order.getPurchaserParty().getCustomer().receivesEInvoices()) {
            return askToConfirmPrintingBesideEInvoice();
        }
        return true;
    }

    private boolean askToConfirmPrintingBesideEInvoice() {
        return MgOptionPane.showConfirmDialog(parent,
                I18n.i18n("TouchScreenSalesOrderForm.PrintReceiptBesideEInvoiceDialogContent",
                        "Customer receives eInvoices. Do you still want to print this receipt?"),
                I18n.i18n("TouchScreenSalesOrderForm.PrintReceiptBesideEInvoiceDialogTitle",
                        "eInvoice"),
                MgOptionPane.OptionType.YES_NO_OPTION)
                == MgOptionPaneAnswer.YES;
    }

    private void closeOrderIfNeeded() {
        // Only an OPEN order that reports it can be closed gets closed, so the flag records
        // whether this run closed it.
        if (order.getStatus() == OrderStatus.OPEN
                && order.canBeClosed()) {
            order.close();
            orderWasClosed = true;
        }
    }

    /**
     * These checks run in order before the payment plugin is called. An exception from any of them
     * ends execute with no transaction open; fiscal checks run only when fiscalisation is needed.
     */
    protected void performInitialChecks() {
        ApplicationBlockedDialog.showFullyBlocked(parent);
        WorkstationValidator.getInstance().validateIfCanIssueReceipt();
        SalesIntervalGuiUtils.checkIfSaleInProgress(parent);
        checkSystemTime();
        checkTillAcquired();
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        if (globalSettings.isFiscalisationNeeded()) {
            FiscalisationManagerFactory.getInstance().performInitialChecks();
        }
        EmploymentValidator.getInstance().validateAndHandleException(User.currentUser(), session, parent);
        validateSpecialPaymentMethods();
    }

    private void checkSystemTime() {
        // Rejects a clock whose year is below the fixed minimum by throwing a UserException.
        if (DateUtils.getCurrentYear() < 2018) {
            throw new UserException(I18n.i18n("IssueReceiptProcess.SystemTimeCorrupted",
                    "System time is probably corrupted. Please check date/clock settings on your computer."));
        }
    }

    protected void checkTillAcquired() {
        TillUtils.checkIfTillWasAcquired(parent);
    }

    /**
     * Runs after the invoice is issued and before the payment plugin's after-issued step.
     */
    protected void addPayments() {
        getOrder().addDefaultPaymentIfMissing();
    }

    /**
     * Called from issueInvoice just before the abort; it is empty here, so the base class only
     * shows the warning.
     */
    protected void showPaymentMethodSelectionForm() {
    }

    public Session getSession() {
        return session;
    }

    public SalesOrder getOrder() {
        return order;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public boolean wasOrderClosed() {
        return orderWasClosed;
    }

    /**
     * Passed to the print queue with the receipt; the base returns null and subclasses may
     * override it.
     */
    public Boolean isPrintA4() {
        return null;
    }

}
