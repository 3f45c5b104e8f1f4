/*
 * Voids an order inside a Hibernate session. It cancels the order's valid invoice if there is one,
 * cancels every dispatch document not yet cancelled, then cancels the order itself and links it to
 * its replacement. Cancelled documents are collected in documentsToPrint while voiding and queued
 * for printing only after the transaction block ends. The process joins a transaction already
 * active on the session. Only when it began the transaction itself does it commit, run the print
 * queue and have a transitional payment plugin void the electronic payment.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.externalinvoicing.RoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.PaymentPluginPaymentsValidator;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueue;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueueProvider;
import si.quasara.common.util.ObjectUtils;

public class VoidOrderProcess {

    protected final RoomTransferPlugin roomTransferPlugin;
    private JPanel owner;
    private Order orderToVoid;
    private Order newOrder;
    /**
     * Written by a transitional plugin's void callback; when true, addDocumentToPrintQueue queues
     * documents even if printVoidedDocument is false.
     */
    protected boolean forceReprint = false;

    /**
     * Cancelled invoice and dispatch documents gathered during voidOrder, in cancellation order,
     * and later handed to queueDocumentsForPrinting.
     */
    private List<SalesDocument> documentsToPrint = new ArrayList<>();

    public VoidOrderProcess(Order orderToVoid, Order newOrder, RoomTransferPlugin roomTransferPlugin, JPanel owner) {
        this.orderToVoid = orderToVoid;
        this.newOrder = newOrder;
        this.roomTransferPlugin = roomTransferPlugin;
        this.owner = owner;
    }

    public void voidOrder(String reason, Session session, boolean printVoidedDocument, boolean printPreparationEvents) {
        Transaction tx = session.getTransaction();
        boolean transactionStartedHere = false;
        // A transaction is begun only if none is active; transactionStartedHere then decides who
        // commits, rolls back, processes the print queue and voids the electronic payment.
        if (!tx.isActive()) {
            tx.begin();
            transactionStartedHere = true;
        }
        Invoice invoice;
        Order voidedOrder;
        try {
            invoice = orderToVoid.getValidInvoice();
            voidedOrder = orderToVoid;
            // With a valid invoice, the invoice's order becomes voidedOrder and gets preparation
            // events; without one, voidedOrder stays the order being voided.
            if (invoice != null) {
                voidedOrder = voidInvoice(invoice, reason, session);
                addPreparationEvents(voidedOrder, session);
            }

            for (DispatchDocument dispatchDocument : orderToVoid.getDispatchDocuments()) {
                if (!dispatchDocument.isCancelled()) {
                    voidDispatchDocument(dispatchDocument, reason, session);
                    documentsToPrint.add(dispatchDocument);
                }
            }

            cancelOrder(orderToVoid, invoice, reason, session);

            orderToVoid.setReplacedByOrder(ObjectUtils.coalesce(voidedOrder, newOrder));
            orderToVoid.save(session);

            if (printPreparationEvents) {
                printPreparationEvents(voidedOrder);
            }

            // Under an outer transaction, committing is left to whoever began it.
            if (transactionStartedHere) {
                tx.commit();
            }
        } finally {
            // Still being active here means commit was not reached because an exception was
            // thrown, so only work begun in this call is rolled back.
            if (transactionStartedHere && tx.isActive()) {
                tx.rollback();
            }
        }

        try {
            SalesDocumentPrintQueue printQueue = SalesDocumentPrintQueueProvider.getInstance().getPrintQueue();
            queueDocumentsForPrinting(printVoidedDocument, printQueue);
            // Documents are queued in every case, but processAll runs only when this call owns the
            // transaction.
            if (transactionStartedHere) {
                printQueue.processAll(owner);
            }
        } finally {
            // Placed in finally so the electronic payment void is still attempted when printing
            // throws; it needs a transaction begun here, an invoice and a
            // TransitionalPaymentPlugin.
            if (transactionStartedHere) {
                PaymentPlugin paymentPlugin = getPaymentPlugin(voidedOrder);
                if (invoice != null && paymentPlugin instanceof TransitionalPaymentPlugin) {
                    ((TransitionalPaymentPlugin) paymentPlugin).voidTransitionalElectronicPayment(
                            getOwner(), voidedOrder.getValidInvoice(),
                            invoice.getAcceptedPayments(), session,
                            new VoidCallback() {
                                @Override
                                public void performAfterVoid(boolean forceReprint) {
                                    // Stores the plugin's reprint request for later
                                    // addDocumentToPrintQueue calls.
                                    VoidOrderProcess.this.forceReprint = forceReprint;
                                }
                            });
                }
            }
        }
    }

    protected void queueDocumentsForPrinting(boolean printVoidedDocument, SalesDocumentPrintQueue printQueue) {
        for (SalesDocument document : documentsToPrint) {
            addDocumentToPrintQueue(document, printVoidedDocument, printQueue);
        }
    }

    public void addDocumentToPrintQueue(SalesDocument document, boolean printVoidedDocument, SalesDocumentPrintQueue printQueue) {
        // Precondition that only cancelled documents reach the queue; it is checked only when
        // assertions are enabled.
        assert document.isCancelled();
        // Example: printVoidedDocument false and forceReprint false skip the document; either one
        // true queues it.
        if (printVoidedDocument || forceReprint) {
            printQueue.add(document);
        }
    }

    private void addPreparationEvents(Order voidedOrder, Session session) {
        // Only a SalesOrder gets preparation events; other order types are left untouched.
        if (voidedOrder instanceof SalesOrder) {
            SalesOrder salesOrder = (SalesOrder) voidedOrder;
            salesOrder.prepare(session);
        }
    }

    /**
     * Override point for subclasses; the base version ignores the invoice argument and cancels
     * this process's own orderToVoid.
     */
    protected void cancelOrder(Order orderToVoid, Invoice invoice, String reason, Session session) {
        cancelOrder(this.orderToVoid, reason, session);
    }

    private void voidDispatchDocument(DispatchDocument dispatchDocument, String reason, Session session) {
        // The room transfer plugin is told about the cancellation before the document is marked
        // cancelled.
        roomTransferPlugin.handleDispatchDocumentCancellation(dispatchDocument, owner);
        dispatchDocument.cancel(reason);
    }

    protected void addDocumentToPrint(SalesDocument document) {
        documentsToPrint.add(document);
    }

    public Order voidInvoice(Invoice invoice, String reason, Session session) {
        Order order = invoice.getOrder();

        PaymentPluginPaymentsValidator paymentPluginPaymentsValidator =
                new PaymentPluginPaymentsValidator(order.getPayments());

        // Voidability of the payments is checked both before and after the plugin's confirmation
        // dialog, and the workstation receipt check runs between them.
        paymentPluginPaymentsValidator.validateVoidable();

        WorkstationValidator.getInstance().validateIfCanIssueReceipt();

        PaymentPlugin paymentPlugin = getPaymentPlugin(invoice);

        paymentPlugin.showElectronicPaymentVoidConfirmation(getOwner());

        paymentPluginPaymentsValidator.validateVoidable();

        // A closed order is reopened before its invoice is cancelled; orders in any other status
        // are left as they are.
        if (order.getStatus() == OrderStatus.CLOSED) {
            order.reopen(reason);
        }

        invoice.cancel(reason);
        // Goes through the protected addDocumentToPrint, which subclasses may override, and then
        // the invoice is mirrored with the flag set to true.
        addDocumentToPrint(invoice);

        roomTransferPlugin.handleDocumentMirroring(invoice, session, true);
        return order;
    }

    private void cancelOrder(Order order, String reason, Session session) {
        order.cancel(reason);
        order.prepare(session);
    }

    public void printPreparationEvents(Order order) {
        OrderPreparationPrintUtils.printPreparationEvents(order);
    }

    public JPanel getOwner() {
        return owner;
    }

    /**
     * Overridable instance lookup used by voidInvoice; voidOrder calls the static Order overload
     * directly instead.
     */
    protected PaymentPlugin getPaymentPlugin(Invoice invoice) {
        return getPaymentPlugin(invoice.getOrder());
    }

    @NotNull
    public static PaymentPlugin getPaymentPlugin(Order order) {
        for (Payment payment : order.getPayments()) {
            String code = payment.getPaymentMethod().getCode();
            if (PaymentPluginMethodCodeHelper.getInstance().isPluginCode(code, true)) {
                return PaymentPluginsHelper.getPluginByCode(code);
            }
        }
        return new DummyPaymentPlugin();
    }
}
