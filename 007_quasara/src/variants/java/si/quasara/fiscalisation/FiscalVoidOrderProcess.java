/*
 * Voids a fiscalised invoice by issuing a new voiding invoice rather than cancelling the order. It
 * then reverses card balance changes, queues printing, mirrors the document externally, voids
 * electronic payments and cancels loyalty. voidInvoice stores the voiding order and its invoice in
 * fields. printPreparationEvents and addDocumentToPrintQueue read those fields, so they depend on
 * voidInvoice having run first.
 */
package si.quasara.fiscalisation;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PaymentPluginPaymentsValidator;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.MyWorldBarcodeHandler;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcess;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueue;

public class FiscalVoidOrderProcess extends VoidOrderProcess {

    private SalesOrder voidedInvoiceOrder;
    private Invoice voidedInvoice;

    public FiscalVoidOrderProcess(Order orderToVoid, Order newOrder, ExternalInvoicingPlugin externalInvoicingPlugin, JPanel owner) {
        super(orderToVoid, newOrder, externalInvoicingPlugin, owner);
    }
    
    @Override
    protected void cancelOrder(Order orderToVoid, Invoice invoice, String reason, Session session) {
        // When an invoice exists, voidInvoice handles it by creating a voiding invoice, so nothing
        // is cancelled here. Only invoice-less orders reach the base cancel.
        if(invoice != null) return;
        super.cancelOrder(orderToVoid, invoice, reason, session);
    }
    
    @Override
    public Order voidInvoice(Invoice invoice, String reason, Session session) {
        // Check that the operation can be performed
        Order order = invoice.getOrder();
        // These checks return nothing, so they can only stop the void by throwing. Because they
        // run first, a failure leaves nothing voided, printed or mirrored.
        new PaymentPluginPaymentsValidator(order.getPayments()).validateVoidable();
        WorkstationValidator validator = WorkstationValidator.getInstance();
        validator.validateIfCanIssueReceipt();
        validator.validateDprPossible(invoice);
        validator.checkIfSameOrgUnit(invoice);
        PaymentPlugin paymentPlugin = getPaymentPlugin(order);
        // The payment plugin's confirmation is shown before any data changes, so declining there
        // happens before the voiding invoice exists.
        paymentPlugin.showElectronicPaymentMethodChangeConfirmation(getOwner());
        
        // Void Invoice
        voidedInvoiceOrder = new FiscalVoidInvoiceAction(invoice, reason, session).execute();
        voidedInvoice = voidedInvoiceOrder.getValidInvoice();

        voidCardEvents(order, voidedInvoiceOrder);
        
        addDocumentToPrint(voidedInvoice);
        //external invoicing
        externalInvoicingPlugin.handleDocumentMirroring(voidedInvoice, session, true);
        // Void electronic payments
        paymentPlugin.voidElectronicPayment(getOwner(), voidedInvoice, invoice.getAcceptedPayments(), session, new VoidCallback() {

            @Override
            public void performAfterVoid(boolean forceReprint) {
                FiscalVoidOrderProcess.this.forceReprint = forceReprint;
            }
        });

        //My world barcodes loyalty card cancellation:
        MyWorldBarcodeHandler.DefaultMyWorldBarcodeHandler loyaltyClient = new MyWorldBarcodeHandler.DefaultMyWorldBarcodeHandler();
        loyaltyClient.cancelLoyalty(invoice);

        return voidedInvoiceOrder;
    }

    /**
     * Appends to the voiding order a negated copy of each original card event that has both a
     * payment method and a monetary change. For example, a change of 20 becomes -20. Events
     * lacking either value are skipped, and an order with no card events adds nothing.
     */
    private void voidCardEvents(Order order, SalesOrder voidedInvoiceOrder) {
        if(!order.getCardEvents().isEmpty()) {
            for(CardEvent cardEvent : order.getCardEvents()) {
                if(cardEvent.getPaymentMethodId() != null && cardEvent.getMonetaryChange() != null) {
                    CardEvent newCardEvent = new CardEvent(cardEvent.getPrepaidCard(), cardEvent.getMonetaryChange().negate(), voidedInvoiceOrder);
                    voidedInvoiceOrder.getCardEvents().add(newCardEvent);
                }
            }
        }
    }

    /**
     * Uses the order stored by voidInvoice, so it must be called after voidInvoice.
     */
    public void printPreparationEvents() {
        OrderPreparationPrintUtils.printPreparationEvents(voidedInvoiceOrder);
    }

    @Override
    public void addDocumentToPrintQueue(SalesDocument document, boolean printVoidedDocument, SalesDocumentPrintQueue printQueue) {
        // Any Invoice passed in is replaced by the voiding invoice from voidInvoice, and
        // printVoidedDocument is not consulted here. The assert only runs when assertions are
        // enabled.
        if(document instanceof Invoice) {
            assert voidedInvoice != null && voidedInvoiceOrder != null;
            printQueue.add(voidedInvoice);
        } else {
            printQueue.add(document);
        }
    }
    
}
