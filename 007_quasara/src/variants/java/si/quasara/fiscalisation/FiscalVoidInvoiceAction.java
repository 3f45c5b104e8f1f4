/*
 * Voids an invoice by issuing a credit note on a negated copy of its order. The accepted payments
 * are negated onto the credit note, and the new order and invoice are saved in the given session.
 * Fiscal decoration follows when global settings require it. Valid dispatch documents can first be
 * moved to a separate duplicate order, so that the credit note does not act as a dispatch
 * document. The caller owns the session and any transaction around it.
 */
package si.quasara.fiscalisation;

import java.util.ArrayList;
import java.util.List;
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

public class FiscalVoidInvoiceAction
{

	private Invoice invoice;

	private String reason;

	private Session session;

	private Order order;

	private boolean preserveDispatchDates;

	public FiscalVoidInvoiceAction(Invoice invoice, String reason, Session session)
	{
		// Uses the invoice's own order; the other constructors let a caller pass a different
		// order.
		this(invoice, reason, session, invoice.getOrder());
	}

	public FiscalVoidInvoiceAction(Invoice invoice, String reason, Session session, Order order)
	{
		this(invoice, reason, session, order, false);
	}


	public FiscalVoidInvoiceAction(Invoice invoice, String reason, Session session, Order order, boolean preserveDispatchDates)
	{
		this.invoice = invoice;
		this.reason = reason;
		this.session = session;
		this.order = order;
		this.preserveDispatchDates = preserveDispatchDates;
	}

	/**
	 * Invokes the action.
	 */
	public SalesOrder execute()
	{
		return execute(false);
	}

	public SalesOrder execute(boolean preserveDispatchDocuments)
	{
		Set<DispatchDocument> validDispatchDocuments = order.getValidDispatchDocuments();
		// Dispatches are kept only when asked, when the order is not a group order, and when it
		// has at least one valid dispatch document.
		boolean preserveDispatches = preserveDispatchDocuments && !order.isGroupOrder() && !validDispatchDocuments.isEmpty();
		if (preserveDispatches)
		{
			// create new order for dispatch documents & move dispatch doc & dispatch events to new order
			SalesOrder orderForDispatchDocuments = SalesOrder.createDuplicatedInstance(order);
			Set<? extends DispatchEvent> dispatchEvents = order.getDispatchEvents();
			// The duplicate keeps the original creation time and receipt date, and the dispatch
			// events and documents are moved onto it before it is saved.
			orderForDispatchDocuments.setCreatedTimestamp(order.getCreatedTimestamp());
			orderForDispatchDocuments.setDateReceived(order.getDateReceived());
			for (DispatchEvent dispatchEvent : dispatchEvents)
				dispatchEvent.moveTo(orderForDispatchDocuments);
			for (DispatchDocument validDispatchDocument : validDispatchDocuments)
				validDispatchDocument.moveTo(orderForDispatchDocuments);
			orderForDispatchDocuments.save(session);
		}
		SalesOrder creditNoteOrder = SalesOrder.createDuplicatedInstance(order);
		creditNoteOrder.negate();
		reason = createReason(reason, invoice);
		creditNoteOrder.setComment(reason);
		Invoice creditNote = creditNoteOrder.issueInvoice();

		// Without a separate dispatch order, the credit note serves as a dispatch document
		// whenever the original order has dispatch events.
		if (!preserveDispatches)
		{
			creditNote.setServeAsDispatchDocument(!order.getDispatchEvents().isEmpty());
			if(preserveDispatchDates)
			{
				creditNote.setDispatchDateInterval(invoice.getDispatchDateInterval());
			}
		}
		// Each accepted payment of the original invoice is added as a negated payment, linked to
		// both the credit note and its order.
		addPayments(session, creditNoteOrder, invoice, creditNote);
		creditNoteOrder.setProcessed(true);

		// The credit-note order is closed only if the original order is closed.
		if (order.isClosed())
		{
			creditNoteOrder.close();
		}
		creditNoteOrder.save(session);

		creditNote.save(session, true);

		//fiscalisation
		if(GlobalSettings.getInstance().isFiscalisationNeeded())
		{
			FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
			manager.performAfterOrderSaved(null, session, creditNote);
			manager.decorateInvoice(creditNote, invoice, new DummyFiscalisationErrorHandler());
		}

		return creditNoteOrder;
	}

	private void addPayments(Session session, SalesOrder voidedInvoiceOrder, Invoice invoice, Invoice voidedInvoice)
	{
		List<AcceptedPayment> acceptedPayments = new ArrayList<>(invoice.getAcceptedPayments());
		for (AcceptedPayment payment : acceptedPayments)
		{
			Payment negatedPayment = payment.createNegatedPayment();
			negatedPayment.setInvoice(voidedInvoice);
			negatedPayment.setOrder(voidedInvoiceOrder);
			voidedInvoiceOrder.addPayment(negatedPayment, session);
		}
	}

	private String createReason(String reason, Invoice invoice)
	{
		// For the reason "Wrong price" the result is "Wrong price", a newline, the "Voids" label
		// and the invoice number; a null or empty reason gives only the label and the number.
		reason = StringUtils.emptyIfNull(reason);
		DocumentNumber number = invoice.getNumber();
		// The invoice number's formatter is set before the full number is read, so getFullNumber
		// below uses the fiscal number format.
		number.setFormatter(InvoiceNumberFormatterProvider.getFormatter());
		return
				reason +
						(reason.isEmpty() ? "" : "\n") +
						I18n.i18n("FiscalVoidOrderProcess.VoidLabel", "Voids") +
                        " " +invoice.getNumber().getFullNumber();
	}
}
