/*
 * Fiscal variant of the order void process: an invoiced order is not cancelled but voided with a
 * credit note built by FiscalVoidInvoiceAction. voidInvoice validates payments and the
 * workstation, runs the action, then mirrors card events, queues the credit note for printing,
 * mirrors it through the room transfer plugin and finally voids electronic payments. The
 * credit-note order and credit note are kept in fields so later print calls can use them.
 * printPreparationEvents and addDocumentToPrintQueue therefore expect voidInvoice to have run
 * first.
 */
package si.quasara.fiscalisation;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PaymentPluginPaymentsValidator;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcess;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueue;

public class FiscalVoidOrderProcess extends VoidOrderProcess {

	/**
	 * Set by voidInvoice and read by the print methods.
	 */
	private SalesOrder voidedInvoiceOrder;
	private Invoice voidedInvoice;

	public FiscalVoidOrderProcess(Order orderToVoid, Order newOrder, RoomTransferPlugin roomTransferPlugin, JPanel owner) {
		super(orderToVoid, newOrder, roomTransferPlugin, owner);
	}

	@Override
	protected void cancelOrder(Order orderToVoid, Invoice invoice, String reason, Session session) {
		// An order with an invoice is not cancelled here, so only invoice-less orders go through
		// the inherited cancellation.
		if (invoice!=null) {
			return;
		}
		super.cancelOrder(orderToVoid, invoice, reason, session);
	}

	@Override
	public Order voidInvoice(Invoice invoice, String reason, Session session) {
		Order order = invoice.getOrder();
		// These checks run in this order before the void action creates anything.
		new PaymentPluginPaymentsValidator(order.getPayments()).validateVoidable();
		WorkstationValidator validator = WorkstationValidator.getInstance();
		validator.validateIfCanIssueReceipt();
		// Without fiscalisation no invoice is fiscal, whatever the workstation's type.
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
			validator.validateDprPossible(invoice);
		}
		validator.checkIfSameOrgUnit(invoice);
		PaymentPlugin paymentPlugin = getPaymentPlugin(order);
		voidedInvoiceOrder = new FiscalVoidInvoiceAction(invoice, reason, session, paymentPlugin).execute(getOwner());
		// The valid invoice of the credit-note order is the credit note issued by the action.
		voidedInvoice = voidedInvoiceOrder.getValidInvoice();
		voidCardEvents(order, voidedInvoiceOrder);
		addDocumentToPrint(voidedInvoice);
		roomTransferPlugin.handleDocumentMirroring(voidedInvoice, session, true);
		// Transitional payment plugins skip the electronic payment void here. For all other
		// plugins, the void runs on the original invoice's accepted payments.
		boolean isTransitionalPlugin = paymentPlugin instanceof TransitionalPaymentPlugin;
		if (!isTransitionalPlugin) {
			paymentPlugin.voidElectronicPayment(getOwner(), invoice, invoice.getAcceptedPayments(), session, new VoidCallback() {
				@Override
				public void performAfterVoid(boolean forceReprint) {
					// The plugin's answer is stored in the inherited forceReprint field.
					FiscalVoidOrderProcess.this.forceReprint = forceReprint;
				}
			});
		}
		return voidedInvoiceOrder;
	}

	private void voidCardEvents(Order order, SalesOrder voidedInvoiceOrder) {
		if (!order.getCardEvents().isEmpty()) {
			for (CardEvent cardEvent : order.getCardEvents()) {
				// Only card events with both a payment method and a monetary change get a
				// counterpart. The counterpart uses the same prepaid card and the negated amount
				// on the credit-note order, so a change of 20 becomes -20.
				if (cardEvent.getPaymentMethod() != null && cardEvent.getMonetaryChange() != null) {
					CardEvent newCardEvent = new CardEvent(cardEvent.getPrepaidCard(), cardEvent.getMonetaryChange().negate(), voidedInvoiceOrder);
					voidedInvoiceOrder.getCardEvents().add(newCardEvent);
				}
			}
		}
	}

	public void printPreparationEvents() {
		// Prints the preparation events of the credit-note order, which is null until voidInvoice
		// has run.
		OrderPreparationPrintUtils.printPreparationEvents(voidedInvoiceOrder);
	}

	@Override
	public void addDocumentToPrintQueue(SalesDocument document, boolean printVoidedDocument,
			SalesDocumentPrintQueue printQueue) {
		// Any invoice handed in is replaced in the queue by the credit note, and other documents
		// are queued unchanged.
		if (document instanceof Invoice) {
			assert voidedInvoice!=null && voidedInvoiceOrder!=null;
			printQueue.add(voidedInvoice);
		} else {
			printQueue.add(document);
		}
	}

}
