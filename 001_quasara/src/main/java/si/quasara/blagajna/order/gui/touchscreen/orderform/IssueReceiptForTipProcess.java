/*
 * Issues a separate receipt for a tip taken on an already invoiced payment. It builds a new sales
 * order with one tip line, invoices and closes it, records a tip payment that copies the original
 * payment's method and identifiers, and reduces the original payment by the tip. All data changes
 * run inside TransactionSafeOperation and are committed before fiscalisation, document mirroring
 * and output. The two-argument constructor marks the process as having no GUI, so instead of
 * printing, an event with the electronic payment id and the new invoice id is queued.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.math.BigDecimal;
import java.util.Objects;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.android.actions.paymentplugin.ReceiptForTipEvent;
import si.quasara.android.actions.paymentplugin.ReceiptForTipEventsHolder;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.TransactionSafeOperation;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public class IssueReceiptForTipProcess extends AbstractIssueReceiptProcess {

	private static final Logger LOG = Logger.getLogger(IssueReceiptForTipProcess.class);
	private Payment totalPayment;
	private Money tip;
	private JComponent owner;
	/**
	 * Only the two-argument constructor clears this; the three-argument one keeps true even when
	 * owner is null.
	 */
	private boolean hasGui = true;

	public IssueReceiptForTipProcess(Payment totalPayment, Money tip) {
		this(totalPayment, tip, null);
		this.hasGui = false;
	}

	public IssueReceiptForTipProcess(Payment totalPayment, Money tip, JComponent owner) {
		super();
		this.totalPayment = totalPayment;
		this.tip = tip;
		this.owner = owner;
	}

	public Invoice execute(Session session) {
		// The original order's valid invoice number is read here only for the log message.
		LOG.info("Issuing receipt for tip (" + tip + ") on invoice " + totalPayment.getOrder().getValidInvoice().getNumber());
		return new TransactionSafeOperation<Invoice>() {

			@Override
			protected Invoice performOperation(Session session) {
				SalesOrder order = createOrderForTip(totalPayment, tip, session);
				// The tip payment is added after the invoice exists so that it can refer to it.
				Invoice invoice = order.issueInvoiceAndDispatch();
				invoice.setNewlyCreated(true);
				addPaymentForTip(session, order, invoice, getPaymentReference());
				order.prepare(session);
				order.close();
				order.save(session);
				invoice.save(session);
				// The newly-created flag is set only around the first save of the invoice.
				invoice.setNewlyCreated(false);
				if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
					FiscalisationManagerFactory.getInstance().performAfterOrderSaved(session, invoice);
				}
				// Runs before the commit, so the tip receipt and the reduced original payment are
				// committed together.
				subtractTipFromTotalPayment(totalPayment, tip, session);
				InventoryUtils.recalculateInventory(session);
				session.getTransaction().commit();
				// With false, fiscalisation runs when the unit is registered to FURS or the
				// fiscalisation module is enabled.
				performAfterCommit(invoice, session, owner, false);
				ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleDocumentMirroring(invoice, session, false);
				if (hasGui) {
					printAllNecessaryDocuments(invoice, owner, false);
				} else {
					ReceiptForTipEventsHolder.getInstance().addEvent(new ReceiptForTipEvent(totalPayment.getElectronicPaymentId(), invoice.getId()));
				}
				return invoice;
			}
		}.execute(session);
	}

	private String getPaymentReference() {
		return totalPayment.getInvoice().getNumber().toString();
	}

	private void addPaymentForTip(Session session, SalesOrder order, Invoice invoice, String reference) {
		order.addPayment(totalPayment.getPaymentMethod(), tip, invoice, false);
		// Assumes the payment just added is the first one the new order returns.
		Payment tipPayment = order.getPayments().iterator().next();
		tipPayment.setElectronicPaymentId(totalPayment.getElectronicPaymentId());
		tipPayment.setPaymentTerminalId(totalPayment.getPaymentTerminalId());
		tipPayment.setReference(reference);
		tipPayment.setIsTip(true);
		order.save(session);
	}

	private void subtractTipFromTotalPayment(Payment totalPayment, Money tip, Session session) {
		// Example: 50.00 received with a 5.00 tip leaves 45.00 as both the paid and the received
		// amount; the original order is then closed again and saved.
		Money moneyPaidInOrderCurrency = totalPayment.getMoneyReceivedOrPaid().subtract(tip);
		totalPayment.setMoneyPaidInOrderCurrency(moneyPaidInOrderCurrency);
		totalPayment.setMoneyReceivedOrPaid(moneyPaidInOrderCurrency);
		totalPayment.save(session);
		Order order = totalPayment.getOrder();
		order.close();
		order.save(session);
	}

	private SalesOrder createOrderForTip(Payment totalPayment, Money tip, Session session) {
		// The vendor is the current organization unit loaded in this session, and requireNonNull
		// fails early if it cannot be loaded; the sales agent and service points come from the
		// original order.
		PartySummary vendor = PartySummary.create(Objects.requireNonNull(HibernateUtils.loadInSession(session, Party.currentOrganizationUnit())));
		Order order = totalPayment.getOrder();
		PartySummary salesAgent = order.getSalesAgent();
		SalesOrder salesOrder = new SalesOrder(SalesOrderType.SALE, vendor, salesAgent);
		salesOrder.changeServicePoints(order.getServicePoints());
		salesOrder.setComment(I18n.i18n("IssueReceiptForTipProcess.OrderComment", "Tip for invoice " + totalPayment.getInvoice().getNumber()));
		salesOrder.open();
		// Lines are changed through a copy list: the new order's lines are copied, the tip line is
		// added, and the copies are written back.
		OrderLineList originalList = salesOrder.getOrderLines();
		OrderLineCopyList lineCopies = originalList.createCopies();
		OrderLine newLine = createOrderLineForTip(tip, session, order.getDiscount());
		lineCopies.add(newLine);
		lineCopies.replaceOriginalsWithCopies(originalList);
		salesOrder.prepare(session);
		salesOrder.save(session);
		return salesOrder;
	}

	@Override
	public void printPointsIfNecessary(Invoice invoice) {
		super.printPointsIfNecessary(invoice);
	}

	public static OrderLine createOrderLineForTip(Money tip, Session session, Discount orderDiscount) {
		// A null order discount becomes no discount, so the tip amount is used unchanged.
		if (orderDiscount == null) {
			orderDiscount = Discount.NO_DISCOUNT;
		}
		ProductType tipProductType = HardcodedProductsManager.load(HardcodedProductsManager.TIP_PRODUCT, session);
		// The tip line always gets the tax type with a 22 percent rate; if none is found, the
		// operation fails.
		TaxType sloHiVat = TaxTypeDAO.getInstance(session).findByPercentage(new BigDecimal("22"));
		if (sloHiVat == null) {
			throw new RuntimeException("No SLO HI VAT tax type found.");
		}
		// The price is the tip with the original order's discount unapplied, for a quantity of
		// one; the line is not attached to any order here.
		return new OrderLine(tipProductType, BigDecimal.ONE, orderDiscount.unapplyTo(tip), sloHiVat);
	}
}
