/*
 * Voids an order inside a Hibernate transaction and then prints the documents that were cancelled.
 * voidOrder voids the order's valid invoice, if any, through voidInvoice: payments are checked,
 * the invoice is cancelled and mirrored, the electronic payment is voided and the loyalty turnover
 * is cancelled. It then cancels every dispatch document not yet cancelled and finally the order.
 * Cancelled documents collect in documentsToPrint and are queued only after the transaction. The
 * payment plugin's void callback can set forceReprint, which makes them print even when printing
 * was not asked for.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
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
	/**
	 * Plugin told of each voided invoice and dispatch document; it must not be null when either
	 * exists.
	 */
	protected ExternalInvoicingPlugin externalInvoicingPlugin;
	private JPanel owner;
	private Order orderToVoid;
	private Order newOrder;
	/**
	 * Set by the payment plugin's void callback in voidInvoice; once true, every queued document
	 * prints.
	 */
	protected boolean forceReprint = false;
	/**
	 * Filled during voidOrder with the cancelled invoice and dispatch documents, in the order they
	 * were cancelled.
	 */
	private List<SalesDocument> documentsToPrint = new ArrayList<>();

	public VoidOrderProcess(
			Order orderToVoid,
			Order newOrder,
			ExternalInvoicingPlugin externalInvoicingPlugin,
			JPanel owner) {
		this.orderToVoid = orderToVoid;
		this.newOrder = newOrder;
		this.externalInvoicingPlugin = externalInvoicingPlugin;
		this.owner = owner;
	}

	public void voidOrder(
			String reason,
			Session session,
			boolean printVoidedDocument,
			boolean printPreparationEvents) {
		// Joins the caller's transaction if one is already active; only a transaction begun here
		// is committed or rolled back here.
		Transaction tx = session.getTransaction();
		boolean transactionStartedHere = false;
		if (!tx.isActive()) {
			tx.begin();
			transactionStartedHere = true;
		}
		try {
			Invoice invoice = orderToVoid.getValidInvoice();
			Order voidedOrder = orderToVoid;
			if (invoice != null) {
				voidedOrder = voidInvoice(invoice, reason, session);
				// Preparation events are added only when there was an invoice and its order is a
				// SalesOrder.
				addPreparationEvents(voidedOrder, session);
			}
			for (DispatchDocument dispatchDocument : orderToVoid.getDispatchDocuments()) {
				if (!dispatchDocument.isCancelled()) {
					voidDispatchDocument(dispatchDocument, reason, session);
					documentsToPrint.add(dispatchDocument);
				}
			}
			cancelOrder(orderToVoid, invoice, reason, session);
			// Links the voided order to its replacement: the invoice's order, or newOrder as the
			// fallback in coalesce.
			orderToVoid.setReplacedByOrder(ObjectUtils.coalesce(voidedOrder, newOrder));
			orderToVoid.save(session);
			if (printPreparationEvents) {
				printPreparationEvents(voidedOrder);
			}
			if (transactionStartedHere) {
				tx.commit();
			}
		} finally {
			// Reached with an active transaction only when something threw before the commit, so a
			// transaction begun here is rolled back.
			if (transactionStartedHere && tx.isActive()) {
				tx.rollback();
			}
		}
		SalesDocumentPrintQueue printQueue = SalesDocumentPrintQueueProvider.getInstance().getPrintQueue();
		queueDocumentsForPrinting(printVoidedDocument, printQueue);
		// The queue is processed only when this call owns the transaction; otherwise the caller is
		// left to process it.
		if (transactionStartedHere) {
			printQueue.processAll(owner);
		}
	}

	protected void queueDocumentsForPrinting(
			boolean printVoidedDocument,
			SalesDocumentPrintQueue printQueue) {
		for (SalesDocument document : documentsToPrint){
			addDocumentToPrintQueue(document, printVoidedDocument, printQueue);
		}
	}

	public void addDocumentToPrintQueue(SalesDocument document, boolean printVoidedDocument, SalesDocumentPrintQueue printQueue) {
		// Every listed document has already been cancelled by voidOrder or voidInvoice.
		assert document.isCancelled();
		if (printVoidedDocument || forceReprint) {
			printQueue.add(document);
		}
	}

	private void addPreparationEvents(Order voidedOrder, Session session) {
		if (voidedOrder instanceof SalesOrder) {
			SalesOrder salesOrder = (SalesOrder) voidedOrder;
			salesOrder.prepare(session);
		}
	}

	/**
	 * Ignores its order and invoice parameters and cancels the field orderToVoid through the
	 * private overload; subclasses can override it to use them.
	 */
	protected void cancelOrder(Order orderToVoid, Invoice invoice, String reason, Session session) {
		cancelOrder(this.orderToVoid, reason, session);
	}

	private void voidDispatchDocument(DispatchDocument dispatchDocument, String reason, Session session) {
		externalInvoicingPlugin.handleDispatchDocumentCancellation(dispatchDocument, owner);
		dispatchDocument.cancel(reason);
	}

	protected void addDocumentToPrint(SalesDocument document) {
		documentsToPrint.add(document);
	}

	public Order voidInvoice(Invoice invoice, String reason, Session session) {
		// Fails before any change if the workstation cannot issue receipts or the payments cannot
		// be voided.
		WorkstationValidator.getInstance().validateIfCanIssueReceipt();
		PaymentPlugin paymentPlugin = getPaymentPlugin(invoice);
		paymentPlugin.showElectronicPaymentMethodChangeConfirmation(getOwner());
		Order order = invoice.getOrder();
		new PaymentPluginPaymentsValidator(order.getPayments()).validateVoidable();
		// A closed order is reopened before its invoice is cancelled.
		if (order.getStatus() == OrderStatus.CLOSED) {
			order.reopen(reason);
		}
		invoice.cancel(reason);
		addDocumentToPrint(invoice);
		externalInvoicingPlugin.handleDocumentMirroring(invoice, session, true);
		paymentPlugin.voidElectronicPayment(getOwner(), invoice, invoice.getAcceptedPayments(), session, new VoidCallback() {
			@Override
			public void performAfterVoid(boolean forceReprint) {
				VoidOrderProcess.this.forceReprint = forceReprint;
			}
		});
		// Cancels the loyalty turnover whenever the order holds MyWorld card data; service errors
		// come back as UserException.
		new MyWorldBarcodeHandler.DefaultMyWorldBarcodeHandler().cancelLoyalty(invoice);
		return order;
	}

	private void cancelOrder(Order order, String reason, Session session) {
		order.cancel(reason);
		// Preparing after the cancel adds the preparation events for the cancelled order.
		order.prepare(session);
	}

	public void printPreparationEvents(Order order) {
		OrderPreparationPrintUtils.printPreparationEvents(order);
	}

	public JPanel getOwner() {
		return owner;
	}

	protected PaymentPlugin getPaymentPlugin(Invoice invoice) {
		return getPaymentPlugin(invoice.getOrder());
	}

	@NotNull
	public static PaymentPlugin getPaymentPlugin(Order order) {
		for (Payment payment : order.getPayments()) {
			String code = payment.getPaymentMethod().getCode();
			if (PaymentPluginMethodCodeHelper.getInstance().isPluginCode(code)) {
				return PaymentPluginsHelper.getPluginByCode(code);
			}
		}
		return new DummyPaymentPlugin();
	}
}
