/*
 * Voids an invoice by issuing a credit note, which is a duplicated and negated copy of the order
 * with its own invoice, commented with the void reason and the original number. Dispatch events
 * and documents can first be moved onto a separate duplicate order so they survive the void.
 * Unless the invoice was paid electronically, its accepted payments are mirrored as negated
 * payments. Everything is saved on the given session. When fiscalisation is needed, the credit
 * note is processed and decorated with the original invoice, and fiscalisation errors are ignored.
 */
package si.quasara.fiscalisation;

import java.util.ArrayList;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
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
	private boolean preserveDispatchDates;

	public FiscalVoidInvoiceAction(Invoice invoice, String reason, Session session) {
		this(invoice, reason, session, invoice.getOrder());
	}

	public FiscalVoidInvoiceAction(Invoice invoice, String reason, Session session, Order order) {
		this(invoice, reason, session, order, false);
	}

	public FiscalVoidInvoiceAction(Invoice invoice, String reason, Session session, Order order, boolean preserveDispatchDates) {
		this.invoice = invoice;
		this.reason = reason;
		this.session = session;
		this.order = order;
		this.preserveDispatchDates = preserveDispatchDates;
	}

	public SalesOrder execute(boolean payedElectronically) {
		return execute(payedElectronically, false);
	}

	public SalesOrder execute(boolean payedElectronically, boolean preserveDispatchDocuments) {
		Set<DispatchDocument> validDispatchDocuments = order.getValidDispatchDocuments();
		// Dispatches are preserved only when requested, for a non-group order that still has valid
		// dispatch documents.
		boolean preserveDispatches = preserveDispatchDocuments && !order.isGroupOrder() && !validDispatchDocuments.isEmpty();
		if (preserveDispatches) {
			// The duplicate keeps the original creation and receipt dates and takes over all
			// dispatch events and valid dispatch documents.
			SalesOrder orderForDispatchDocuments = SalesOrder.createDuplicatedInstance(order);
			Set<? extends DispatchEvent> dispatchEvents = order.getDispatchEvents();
			orderForDispatchDocuments.setCreatedTimestamp(order.getCreatedTimestamp());
			orderForDispatchDocuments.setDateReceived(order.getDateReceived());
			for (DispatchEvent dispatchEvent : dispatchEvents) {
				dispatchEvent.moveTo(orderForDispatchDocuments);
			}
			for (DispatchDocument validDispatchDocument : validDispatchDocuments) {
				validDispatchDocument.moveTo(orderForDispatchDocuments);
			}

			orderForDispatchDocuments.save(session);
		}

		SalesOrder creditNoteOrder = SalesOrder.createDuplicatedInstance(order);
		creditNoteOrder.negate();
		// Replaces the stored reason with the full comment text that goes on the credit note.
		this.reason = createReason(reason, invoice);
		creditNoteOrder.setComment(reason);
		Invoice creditNote = creditNoteOrder.issueInvoice();
		// When dispatches were not moved off, the credit note itself serves as the dispatch
		// document if the order had dispatch events, optionally carrying the voided invoice's
		// dispatch date interval.
		if (!preserveDispatches) {
			creditNote.setServeAsDispatchDocument(!order.getDispatchEvents().isEmpty());
			if (preserveDispatchDates) {
				creditNote.setDispatchDateInterval(invoice.getDispatchDateInterval());
			}
		}
		if (!payedElectronically) {
			addPayments(session, creditNoteOrder, invoice, creditNote);
		}
		creditNoteOrder.setProcessed(true);
		// Closes the order only if the original order was closed and its payments were mirrored.
		if (!payedElectronically && order.isClosed()) {
			creditNoteOrder.close();
		}
		creditNoteOrder.save(session);
		creditNote.save(session, true);
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
			FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
			manager.performAfterOrderSaved(null, session, creditNote);
			// DummyFiscalisationErrorHandler swallows fiscalisation errors, so the void still
			// completes after both saves.
			manager.decorateInvoice(creditNote, invoice, new DummyFiscalisationErrorHandler());
		}
		return creditNoteOrder;
	}

	private void addPayments(Session session, SalesOrder voidedInvoiceOrder, Invoice invoice, Invoice voidedInvoice) {
		// Iterates over a copy, so changes to the invoice's payment collection during addPayment
		// cannot disturb the loop.
		for (AcceptedPayment payment : new ArrayList<AcceptedPayment>(invoice.getAcceptedPayments())) {
			Payment negatedPayment = payment.createNegatedPayment();
			negatedPayment.setInvoice(voidedInvoice);
			negatedPayment.setOrder(voidedInvoiceOrder);
			voidedInvoiceOrder.addPayment(negatedPayment, session);
		}
	}

	/**
	 * For example, the reason Damaged gives Damaged, a newline, then the localized Voids label and
	 * the full number; a null or empty reason gives only the Voids line. The formatter is set
	 * first so that getFullNumber uses the invoice number format.
	 */
	private String createReason(String reason, Invoice invoice) {
		reason = StringUtils.emptyIfNull(reason);
		DocumentNumber number = invoice.getNumber();
		number.setFormatter(InvoiceNumberFormatterProvider.getFormatter());
		return reason + (reason.isEmpty() ? "" : "\n") + I18n.i18n("FiscalVoidOrderProcess.VoidLabel", "Voids") + " "
				+ invoice.getNumber().getFullNumber();
	}
}
