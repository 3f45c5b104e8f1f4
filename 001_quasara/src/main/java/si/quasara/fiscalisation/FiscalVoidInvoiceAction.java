/*
 * Voids an issued invoice by building a negated duplicate of its order, issuing a credit note on
 * that duplicate and saving both. The constructors only store their inputs, and execute does all
 * the work. If asked, execute first moves the order's dispatch events and valid dispatch documents
 * onto a separate duplicated order so they outlive the void. The credit note gets negated copies
 * of the voided invoice's accepted payments and a comment naming the voided invoice number. The
 * payment plugin is called first and again just before saving, and fiscalisation runs only after
 * both the credit-note order and the credit note are saved.
 */
package si.quasara.fiscalisation;

import java.util.ArrayList;
import java.util.Set;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.fiscalistion.InvoiceNumberFormatterProvider;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.util.StringUtils;

public class FiscalVoidInvoiceAction {

	private Invoice invoice;
	private String reason;
	private Session session;
	private Order order;
	/**
	 * Read only when dispatches are not kept on a separate order; it copies the voided invoice's
	 * dispatch date interval onto the credit note.
	 */
	private boolean preserveDispatchDates;
	private PaymentPlugin paymentPlugin;


	public FiscalVoidInvoiceAction(Invoice invoice, String reason, Session session, PaymentPlugin paymentPlugin) {
		// Voids against the invoice's own order and does not preserve dispatch dates.
		this(invoice, reason, session, invoice.getOrder(), paymentPlugin);
	}

	public FiscalVoidInvoiceAction(Invoice invoice, String reason, Session session, Order order, PaymentPlugin paymentPlugin) {
		this(invoice, reason, session, order, false, paymentPlugin);
	}

	public FiscalVoidInvoiceAction(Invoice invoice, String reason, Session session, Order order, boolean preserveDispatchDates, PaymentPlugin paymentPlugin) {
		this.invoice = invoice;
		this.reason = reason;
		this.session = session;
		this.order = order;
		this.preserveDispatchDates = preserveDispatchDates;
		this.paymentPlugin = paymentPlugin;
	}

	public SalesOrder execute(JComponent owner) {
		// Dispatch documents stay on the credit note path unless the overload below is called with
		// true.
		return execute(false, owner);
	}

	public SalesOrder execute(boolean preserveDispatchDocuments, JComponent owner) {
		paymentPlugin.showElectronicPaymentVoidConfirmation(owner);
		
		Set<DispatchDocument> validDispatchDocuments = order.getValidDispatchDocuments();
		// Dispatches go to a separate order only when this is requested, the order is not a group
		// order and it has at least one valid dispatch document. For example, a request on an
		// order with no valid dispatch documents falls through to the credit-note path.
		boolean preserveDispatches = preserveDispatchDocuments && !order.isGroupOrder() && !validDispatchDocuments.isEmpty();
		
		if (preserveDispatches) {
			SalesOrder orderForDispatchDocuments = SalesOrder.createDuplicatedInstance(order);
			
			// Create duplicated order and move dispatch events and dispatch documents to it
			Set<? extends DispatchEvent> dispatchEvents = order.getDispatchEvents();

			// Keep createdTimestamp and dateReceived from the original order
			orderForDispatchDocuments.setCreatedTimestamp(order.getCreatedTimestamp());
			orderForDispatchDocuments.setDateReceived(order.getDateReceived());

			// Every dispatch event is moved, while only the valid dispatch documents are moved.
			for (DispatchEvent dispatchEvent : dispatchEvents) {
				dispatchEvent.moveTo(orderForDispatchDocuments);
			}
			for (DispatchDocument validDispatchDocument : validDispatchDocuments) {
				validDispatchDocument.moveTo(orderForDispatchDocuments);
			}
			// This order is saved before the credit note is built, so the moved dispatch data is
			// persisted apart from the void.
			orderForDispatchDocuments.save(session);
		}

		SalesOrder creditNoteOrder = SalesOrder.createDuplicatedInstance(order);
		// negate the duplicate
		creditNoteOrder.negate();
		// The composed text replaces the reason field, so the field and the credit note comment
		// hold the same text afterwards.
		reason = createReason(reason, invoice);
		creditNoteOrder.setComment(reason);
		Invoice creditNote = creditNoteOrder.issueInvoice();
		if (!preserveDispatches) {
			// Without a separate dispatch order, the credit note itself serves as a dispatch
			// document whenever the original order has dispatch events.
			creditNote.setServeAsDispatchDocument(!order.getDispatchEvents().isEmpty());
			// Set date interval when the credit note also serves as dispatch document
			if (preserveDispatchDates) {
				creditNote.setDispatchDateInterval(invoice.getDispatchDateInterval());
			}
		}
		// Payments are attached before the order is marked processed and possibly closed.
		addPayments(session, creditNoteOrder, invoice, creditNote);
		creditNoteOrder.setProcessed(true);
		
		// The credit-note order is closed only when the original order is closed.
		if (order.isClosed()) {
			creditNoteOrder.close();
		}

		// The plugin hook sees the original and credit-note orders before either is saved.
		paymentPlugin.performOnVoidDocumentBeforeSaved(order, creditNoteOrder, session);
		creditNoteOrder.save(session);
		// The order is saved before its invoice.
		creditNote.save(session, true);
		
		// Fiscalisation runs only when globally required: the post-save hook runs first, then
		// decoration links the credit note to the voided invoice, with a handler that does not
		// report errors to the user.
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
			FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
			manager.performAfterOrderSaved(session, creditNote);
			manager.decorateInvoice(creditNote, invoice, new DummyFiscalisationErrorHandler());
		}
		
		return creditNoteOrder;
	}

	private void addPayments(Session session, SalesOrder voidedInvoiceOrder, Invoice invoice, Invoice voidedInvoice) {
		// The loop runs over a snapshot of the accepted payments, so adding payments to the
		// credit-note order cannot disturb the iteration. The tip flag is copied onto each negated
		// payment explicitly.
		for (AcceptedPayment payment : new ArrayList<>(invoice.getAcceptedPayments())) {
			Payment negatedPayment = payment.createNegatedPayment();
			negatedPayment.setInvoice(voidedInvoice);
			negatedPayment.setOrder(voidedInvoiceOrder);
			if (payment.isTip()) {
				negatedPayment.setIsTip(true);
			}
			voidedInvoiceOrder.addPayment(negatedPayment, session);
		}
	}

	private String createReason(String reason, Invoice invoice) {
		// A null reason becomes empty, so no line break is added. For example, "Wrong table" gives
		// "Wrong table", a line break, then "Voids" and the full number, while an empty reason
		// gives only "Voids" and the number.
		reason = StringUtils.emptyIfNull(reason);
		DocumentNumber number = invoice.getNumber();
		// The invoice formatter is set on the number object before its full number is read below.
		number.setFormatter(InvoiceNumberFormatterProvider.getFormatter());
		return reason + (reason.isEmpty() ? "" : "\n") + I18n.i18n("FiscalVoidOrderProcess.VoidLabel", "Voids") + " " + invoice.getNumber().getFullNumber();
	}

}
