/*
 * Issues an invoice for a sales order at the touchscreen register, saves it, fiscalises it and
 * prints it. execute fixes the order of steps: checks outside any transaction, then one
 * transaction that prepares the order, issues the invoice, adds payments, closes and saves the
 * order, then a second transaction after commit for fiscal decoration, followed by the card
 * plugin, document mirroring and printing. The invoice field is null until issueInvoice or
 * setInvoice fills it, and every later step reads it. Protected and package-private hooks let
 * subclasses skip or replace steps such as payments, the till check and the pos display.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.math.BigDecimal;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.TicketPrinter;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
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

/**
 * Class responsible for executing process of issuing a receipt and printing an receipt or waybill and fiscalisation.
 */
public abstract class IssueReceiptProcess {

    private Session session;
    private SalesOrder order;
    private JComponent parent;
    /**
     * True only when closeOrderIfNeeded closed the order during execute; an order that was closed
     * earlier leaves it false.
     */
    private boolean orderWasClosed;
    private Invoice invoice;

    public IssueReceiptProcess(JComponent parent, Session session, SalesOrder order) {
        this.parent = parent;
        this.session = session;
        this.order = order;
    }

    protected void updateOrder() {
        // Do nothing at the moment.
    }

    /**
     * Runs inside the main transaction, right after the order is saved.
     */
    protected void performAfterOrderSaved() {
        if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
            FiscalisationManagerFactory.getInstance().performAfterOrderSaved(parent, session, invoice);
        }
    }

    public void execute() {
        performInitialChecks();

        // Everything up to commit shares this transaction, so a failure in any of these steps
        // undoes the whole issue.
        Transaction tx =  session.beginTransaction();
        try {
            InventoryUtils.disableInventoryTriggers(session);
            updateOrder();
            TimeProductsHandler.getInstance().handleTimeProducts(getOrder());
            handleSpecialPaymentMethods(getOrder());
            issueInvoice();
            addPayments();
            showOrderTotalOnPosDisplay();
            finishAndSaveOrder();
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
        // The steps after commit run outside this transaction: if one of them throws, the invoice
        // stays saved.
        tx.commit();
        performAfterCommit();
        CardPlugin cardPlugin = CardPluginFactory.getCardPlugin();
        cardPlugin.performAfterInvoiceSaved(invoice, session);
        ExternalInvoicingPluginFactory.getPlugin().handleDocumentMirroring(invoice, session, false);
        printAllNecessaryDocuments();
    }

    protected void handleSpecialPaymentMethods(SalesOrder order) {
        // Do nothing on default.
    }

    protected void validateSpecialPaymentMethods() {
        // Do nothing on default.
    }

    /**
     * Uses isRegisteredToFurs or the automatic fiscalisation module, a different test from
     * isFiscalisationNeeded used elsewhere. Errors reported through the handler are shown to the
     * user, not thrown; only an exception escaping decorateInvoice or save rolls back this second
     * transaction.
     */
    private void performAfterCommit() {
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()
                || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            Transaction tx = session.beginTransaction();
            try {
                FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new FiscalisationErrorHandler() {
                    @Override public void handleError(String message, Throwable cause) {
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


    private void finishAndSaveOrder() {
        // Prepare runs before the close check and the save, within the main transaction.
        order.prepare(session);
        closeOrderIfNeeded();
        order.setProcessed(true);
        order.save(session);
        // The invoice is saved explicitly only when fiscalisation is needed.
        if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
            invoice.save(session, true);
        }
    }

    protected void issueInvoice() {
        // Do necessary things to VAT change.
        VatChangeManager.getInstance().showDialogIfNecessary(parent);
        // An invoice that is already valid is reused, so an order that has one does not get a
        // second invoice.
        Invoice validInvoice = order.getValidInvoice();
        if (validInvoice == null) {
            // An order with no valid invoice but a nonzero paid total needs an explicit payment
            // method choice: the user is warned, shown the selection form, and the action aborts
            // with a silent rollback.
            if (!order.getPayments().isEmpty() && !order.getPaidTotal().equals(new Money(BigDecimal.ZERO))) {
                MgOptionPane.showMessageDialog(parent,
                        I18n.i18n("TouchScreenSalesOrderForm.OrderHasPaymets",
                                "This order alredy has payments. Please select a payment method"),
                        I18n.i18n("TouchScreenSalesOrderForm.OrderHasPaymentsTitle", "Payments"),
                        MgOptionPane.MessageType.WARNING_MESSAGE);
                showPaymentMethodSelectionForm();
                throw new AbortActionException();
            }
            // Only when a new invoice is issued is the sales agent switched to the current user
            // and the order finished by the card plugin.
            order.changeSalesAgentToCurrentUser();
            CardPlugin cardPlugin = CardPluginFactory.getCardPlugin();
            cardPlugin.finishOrder(session, order);
            this.invoice = order.issueInvoiceAndDispatch();
        } else {
            this.invoice = validInvoice;
        }
    }

    @Deprecated
    void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    private void printAllNecessaryDocuments() {
        if (shouldPrintReceipt()) {
            OrderPrintUtils.printDocumentInPOSMode(parent, getInvoice(), isPrintA4(), true);
        }
        // Ticket and preparation printing run whether or not the receipt was printed.
        new TicketPrinter(getInvoice(), session).doPrint();
        OrderPreparationPrintUtils.printPreparationEvents(order);
    }

    protected boolean shouldPrintReceipt() {
        if (order.getPurchaserParty() == null || order.getPurchaserParty().getCustomer() == null ||
                !order.getPurchaserParty().getCustomer().receivesEInvoices()) {
            return true;
        }
        return askToConfirmPrintingBesideEInvoice();
    }

    private boolean askToConfirmPrintingBesideEInvoice() {
        return MgOptionPane.showConfirmDialog(parent, I18n.i18n(
                "TouchScreenSalesOrderForm.PrintReceiptBesideEInvoiceDialogContent",
                "Customer receives eInvoices. Do you still want to print this receipt?"),
                I18n.i18n(
                "TouchScreenSalesOrderForm.PrintReceiptBesideEInvoiceDialogTitle", "eInvoice"),
                MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES;
    }

    private void closeOrderIfNeeded() {
        // Only an open order that reports it can be closed is closed here.
        if (order.getStatus() == OrderStatus.OPEN && order.canBeClosed()) {
            order.close();
            this.orderWasClosed = true;
        }
    }

    private void performInitialChecks() {
        // These checks run before the transaction starts, so a failing check leaves nothing to
        // roll back.
        ApplicationBlockedDialog.showFullyBlocked(parent);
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
        // A current year below the fixed threshold is taken as a wrong system clock and blocks
        // issuing.
        if (DateUtils.getCurrentYear() < 2017) {
            throw new UserException(I18n.i18n(
                "IssueReceiptProcess.SystemTimeCorrupted", "System time is probably corrupted. " +
                    "Please check date/clock settings on your computer."));
        }
    }

    protected void checkTillAcquired() {
        TillUtils.checkIfTillWasAcquired(parent);
    }

    protected void addPayments() {
        // Runs after issueInvoice in execute; IssueSpecialInvoiceProcess overrides it to add
        // nothing.
        getOrder().addDefaultPaymentIfMissing();
    }

    protected void showPaymentMethodSelectionForm() {
        // May be overridden.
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
     * Returns optional value. Null means "not set".
     */
    public Boolean isPrintA4() {
        // Subclasses may return TRUE or FALSE; the value is passed straight to
        // printDocumentInPOSMode.
        return null;
    }
}
