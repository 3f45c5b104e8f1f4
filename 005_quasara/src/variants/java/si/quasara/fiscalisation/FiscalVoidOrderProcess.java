/*
 * Void flow that replaces cancelling an invoiced order with a credit note built by
 * FiscalVoidInvoiceAction. The credit note is then queued for printing and mirrored through the
 * external invoicing plugin, and for electronic payments the payment is voided as well. The new
 * order and credit note are kept in fields, which the print methods read afterwards, so
 * voidInvoice must run before them.
 */
package si.quasara.fiscalisation;

import java.util.Date;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcess;
import si.quasara.common.util.DateUtils;

public class FiscalVoidOrderProcess extends VoidOrderProcess {

	private SalesOrder voidedInvoiceOrder;
	private Invoice voidedInvoice;

	public FiscalVoidOrderProcess(Order orderToVoid, Order newOrder, ExternalInvoicingPlugin externalInvoicingPlugin,
			JPanel owner) {
		super(orderToVoid, newOrder, externalInvoicingPlugin, owner);
	}

	@Override
	protected void cancelOrder(Order orderToVoid, Invoice invoice, String reason, Session session) {
		// An invoiced order is voided through its credit note, so the base cancellation is
		// skipped.
		if (invoice != null) {
			return;
		}
		super.cancelOrder(orderToVoid, invoice, reason, session);
	}

	@Override
	public Order voidInvoice(Invoice invoice, String reason, Session session) {
		// An electronic payment counts as directly voidable only on the invoice's own calendar
		// day; otherwise getElectronicPaymentMethodChangeConfirmation runs before voiding.
		boolean isElectronicPaymentVoidPossible = DateUtils.isSameDay(new Date(), invoice.getDocumentTimestamp());
		boolean payedElectronically = invoice.isPayedElectronically();
		if (payedElectronically && !isElectronicPaymentVoidPossible) {
			getElectronicPaymentMethodChangeConfirmation();
		}
		voidedInvoiceOrder = new FiscalVoidInvoiceAction(invoice, reason, session).execute(payedElectronically);
		// Takes the credit note issued on the new order, which later print and mirroring steps
		// use.
		voidedInvoice = this.voidedInvoiceOrder.getValidInvoice();
		addDocumentToPrint(voidedInvoice);
		// mirror the created invoice
		externalInvoicingPlugin.handleDocumentMirroring(this.voidedInvoice, session, true);
		if (payedElectronically) {
			voidElectronicPayment(voidedInvoice, isElectronicPaymentVoidPossible, invoice.getAcceptedPayments(), session,
					invoice.getElectronicPaymentId());
		}
		return voidedInvoiceOrder;
	}

	public void printPreparationEvents() {
		OrderPreparationPrintUtils.printPreparationEvents(voidedInvoiceOrder);
	}


	@Override
	public void printVoidedDocument(SalesDocument document, boolean printVoidedDocument) {
		// An invoice passed in is replaced by the credit note stored by voidInvoice; other
		// documents are printed as given.
		if ((document instanceof Invoice)) {
			assert this.voidedInvoice != null && this.voidedInvoiceOrder != null;
			OrderPrintUtils.printDocumentInPOSMode(getOwner(), voidedInvoice);
		} else {
			OrderPrintUtils.printDocumentInPOSMode(getOwner(), document);
		}
	}

}
