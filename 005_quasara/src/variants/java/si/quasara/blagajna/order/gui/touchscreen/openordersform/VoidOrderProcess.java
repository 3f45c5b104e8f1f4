/*
 * Voids an order: cancels its valid invoice and every dispatch document not yet cancelled,
 * reverses an electronic payment, cancels the order and links it to a replacement, all in one
 * database transaction, then prints the cancelled documents. voidOrder drives the steps.
 * voidInvoice and the dispatch step queue each cancelled document in documentsToPrint, and the
 * card terminal dialog can set forceReprint, so printing runs last and reads both fields. The
 * external invoicing plugin is told about each cancelled invoice and dispatch document. Protected
 * hooks let a subclass change how the order is cancelled and how the electronic payment is
 * handled.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.EposTransactionFacade;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.PaymentInfoText;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.gui.EposTransactionForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class VoidOrderProcess {

    /**
     * Receives the cancellation and mirroring calls for each voided invoice and dispatch document;
     * protected so subclasses can reach it.
     */
    protected ExternalInvoicingPlugin externalInvoicingPlugin;
    private JPanel owner;
    private Order orderToVoid;
    private Order newOrder;
    /**
     * Set once a card terminal void is confirmed, so the cancelled documents print even when the
     * caller asked for no printing; it is never reset.
     */
    private boolean forceReprint = false;
    /**
     * Filled during the transaction and printed only after it ends, in the order the documents
     * were cancelled: the invoice first, then the dispatch documents.
     */
    private List<SalesDocument> documentsToPrint = new ArrayList<>();

    public VoidOrderProcess(Order orderToVoid, Order newOrder,
                            ExternalInvoicingPlugin externalInvoicingPlugin, JPanel owner) {
        this.orderToVoid = orderToVoid;
        this.newOrder = newOrder;
        this.externalInvoicingPlugin = externalInvoicingPlugin;
        this.owner = owner;
    }

    public void voidOrder(String reason, Session session, boolean printVoidedDocument,
                          boolean printPreparationEvents) {
        // Joins a transaction the caller already opened; commit and rollback below happen only
        // when this method began it, leaving an outer transaction to its owner.
        Transaction tx = session.getTransaction();
        boolean transactionStartedHere = false;
        if (!tx.isActive()) {
            tx.begin();
            transactionStartedHere = true;
        }
        // Stays orderToVoid when there is no valid invoice; otherwise it becomes the invoice's
        // order, which receives the preparation events and is the second candidate for the
        // replacement link below.
        Order voidedOrder = orderToVoid;
        try {
            Invoice invoice = orderToVoid.getValidInvoice();
            if (invoice != null) {
                voidedOrder = voidInvoice(invoice, reason, session);
                addPreparationEvents(voidedOrder, session);
            }
            // Dispatch documents that are already cancelled are skipped, so they are neither
            // reported to the plugin again nor printed again.
            for (DispatchDocument dispatchDocument : orderToVoid.getDispatchDocuments()) {
                if (! dispatchDocument.isCancelled()) {
                    voidDispatchDocument(dispatchDocument, reason, session);
                    documentsToPrint.add(dispatchDocument);
                }
            }
            cancelOrder(orderToVoid, invoice, reason, session);
            orderToVoid.setReplacedByOrder((Order) ObjectUtils.coalesce(new Order[]{newOrder, voidedOrder}));
            orderToVoid.save(session);
            if (printPreparationEvents) {
                printPreparationEvents(voidedOrder);
            }
            if (transactionStartedHere) {
                tx.commit();
            }
        } catch (RuntimeException e) {
            // Rolls back only a transaction this method began and that is still active, then
            // rethrows the original exception.
            if (transactionStartedHere && tx.isActive()) {
                tx.rollback();
            }
            throw e;
        }
        // Printing sits outside the try block, so it runs only after a successful void and a print
        // failure cannot undo it. Example: printVoidedDocument is false, but a confirmed card void
        // set forceReprint, so every queued document still prints.
        for (SalesDocument document : documentsToPrint) {
            printVoidedDocument(document, printVoidedDocument || forceReprint);
        }
    }

    private void addPreparationEvents(Order voidedOrder, Session session) {
        // Only a sales order gets preparation events here; other order types are left unchanged.
        if (voidedOrder instanceof SalesOrder) {
            SalesOrder salesOrder = (SalesOrder) voidedOrder;
            salesOrder.prepare(session);
        }
    }

    /**
     * The default ignores the passed order and the invoice and cancels the order given to the
     * constructor; a subclass may override it to use the invoice.
     */
    protected void cancelOrder(Order orderToVoid, Invoice invoice, String reason, Session session) {
        cancelOrder(this.orderToVoid, reason, session);
    }

    private void voidDispatchDocument(DispatchDocument dispatchDocument, String reason, Session session) {
        externalInvoicingPlugin.handleDispatchDocumentCancellation(dispatchDocument, owner);
        dispatchDocument.cancel(reason);
    }

    protected void addDocumentToPrint(SalesDocument document) {
        this.documentsToPrint.add(document);
    }

    public Order voidInvoice(Invoice invoice, String reason, Session session) {
        // A card payment is voided on the terminal only on the day the invoice was issued; after
        // that day the refund is booked with the default payment method instead.
        boolean isElectronicPaymentVoidPossible = DateUtils.isSameDay(new Date(), invoice.getDocumentTimestamp());
        boolean payedElectronically = invoice.isPayedElectronically();
        if (payedElectronically && !isElectronicPaymentVoidPossible) {
            // Answering NO throws UserException, which stops the void before anything on the
            // invoice is changed.
            getElectronicPaymentMethodChangeConfirmation();
        }
        Order order = invoice.getOrder();
        // A closed order is reopened first so it can take the negated payment and be closed again
        // in addVoidedElectronicPayments.
        if (order.getStatus() == OrderStatus.CLOSED) {
            order.reopen(reason);
        }
        invoice.cancel(reason);
        addDocumentToPrint(invoice);
        // Mirroring runs after the invoice is cancelled, so the plugin sees its cancelled state;
        // the last argument is true here and false when IssueReceiptProcess issues a receipt.
        externalInvoicingPlugin.handleDocumentMirroring(invoice, session, true);
        if (payedElectronically) {
            // Runs whether or not a terminal void is still possible; that flag only decides
            // whether the terminal is contacted.
            voidElectronicPayment(invoice, isElectronicPaymentVoidPossible, invoice.getAcceptedPayments(),
                           session, invoice.getElectronicPaymentId());
        }
        // Returns the invoice's order, which voidOrder uses for preparation events and for the
        // replacement link.
        return order;
    }

    private void voidPayments(Order order, Session session) {
        List<Payment> payments = new ArrayList<>(order.getPayments());
        for (Payment payment : payments) {
            if (!payment.getPaymentMethod().getCode().equals("epospm")) {
                order.addPayment(payment.createNegatedPayment(), session);
            }
        }
    }

    /**
     * Overridable so a subclass can confirm differently; any answer other than NO lets the void
     * continue.
     */
    protected void getElectronicPaymentMethodChangeConfirmation() {
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
                "Plačila z Moneto, ki niso izvedena v tekočem dnevu ni možno "
                        + "stornirati.\nStranki lahko vrnete denar v obliki gotovine.\n"
                        + "Želite nadaljevati s stornacijo na pri kateri bo kot način vrašila prikazana gotovina?");
        if (answer == MgOptionPaneAnswer.NO) {
            throw new UserException("Stornacija je bila prekinjena.");
        }
    }

    protected void voidElectronicPayment(Invoice invoice, boolean isElectronicPaymentVoidPossible,
                                         Set<AcceptedPayment> paymentsToVoid, Session session,
                                         String electronicPaymentId) {
        // The negated payment is booked before the terminal is contacted; if the terminal step
        // throws, voidOrder rolls everything back when it owns the transaction.
        addVoidedElectronicPayments(invoice, isElectronicPaymentVoidPossible, paymentsToVoid, session);
        // Past the day of issue the refund stays on the default payment method and no terminal is
        // involved.
        if (!isElectronicPaymentVoidPossible) {
            return;
        }
        EposTransactionForm form = new EposTransactionForm(new EposTransactionFacade(electronicPaymentId));
        MgDialog dialog = new MgDialog(owner, I18n.i18n("EposPlugin.Title", "Epos transaction form"), true, form);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        // A one-element array lets the anonymous listener record the confirmation in a local that
        // must be effectively final.
        final boolean[] confirmed = {false};
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("Close".equals(e.getActionCommand())) {
                    dialog.dispose();
                    throw new UserException(I18n.i18n(
                            "VoidDocumentProcess.CanNotVoidDueToElectronicPayment",
                            "Can not void due to electronic payment on invoice."));
                } else if ("TransactionConfirmed".equals(e.getActionCommand())) {
                    // On confirmation the void details from the terminal status are stored on the
                    // invoice and saved, and forceReprint makes the voided documents print with
                    // them.
                    invoice.setElectronicPaymentInfo(new PaymentInfoText(form.
                            getStatusObject()).createVoidInfoText());
                    invoice.save(session, true);
                    forceReprint = true;
                    confirmed[0] = true;
                    dialog.dispose();
                } else {
                    throw new UserException(I18n.i18n(
                            "VoidDocumentProcess.CanNotVoidDueToElectronicPayment",
                            "Can not void due to electronic payment on invoice."));
                }
            }
        });
        // The terminal cancel starts before the modal dialog opens; setVisible then blocks until
        // the listener disposes the dialog or the user closes it.
        form.cancelTransactionInBackground();
        dialog.setVisible(true);
        // Closing the window without a confirmed transaction leaves confirmed false, so the void
        // is refused here as well.
        if (!confirmed[0]) {
            throw new UserException(I18n.i18n(
                    "VoidDocumentProcess.CanNotVoidDueToElectronicPayment",
                    "Can not void due to electronic payment on invoice."));
        }
    }

    private void addVoidedElectronicPayments(Invoice invoice, boolean isElectronicPaymentVoidPossible,
                                             Set<AcceptedPayment> paymentsToVoid, Session session) {
        // Exactly one accepted payment is expected; the check runs only with assertions enabled,
        // and only the first element is negated.
        assert paymentsToVoid.size() == 1;
        Payment negatedPayment = paymentsToVoid.iterator().next().createNegatedPayment();
        if (!isElectronicPaymentVoidPossible) {
            // Past the day of issue the negated amount is booked with the default payment method,
            // matching what the confirmation dialog offered.
            negatedPayment.setPaymentMethod(GlobalSettings.getInstance().getDefaultPaymentMethod());
        }
        Order order = invoice.getOrder();
        order.addPayment(negatedPayment, session);
        order.close();
    }

    private void cancelOrder(Order order, String reason, Session session) {
        // Cancellation is followed by prepare, so preparation events for the cancelled order exist
        // before printPreparationEvents runs.
        order.cancel(reason);
        order.prepare(session);
    }

    public void printPreparationEvents(Order order) {
        OrderPreparationPrintUtils.printPreparationEvents(order);
    }

    public void printVoidedDocument(SalesDocument document, boolean printVoidedDocument) {
        // Only cancelled documents are expected; the check runs only with assertions enabled.
        assert document.isCancelled();
        if (printVoidedDocument) {
            OrderPrintUtils.printDocumentInPOSMode(owner, document);
        }
    }

    public JPanel getOwner() {
        return owner;
    }
}
