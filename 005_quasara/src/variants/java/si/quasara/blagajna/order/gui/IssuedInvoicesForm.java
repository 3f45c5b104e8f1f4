/*
 * Lists issued invoices. When fiscalisation is required, it adds a row action that voids the
 * selected invoice. Under Slovenian fiscalisation, and only for the hardcoded user, it also adds a
 * technical stornation action that works on several selected invoices. Voiding asks for
 * confirmation and rejects invoices that were already voided or that void another order. It then
 * uses one transaction to turn a group order into an ordinary sale, run the fiscal void action to
 * get a replacement order, link the two orders and recalculate inventory. The replacement invoice
 * is added to the table and offered for printing.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.FiscalVoidInvoiceAction;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.slo.SloFiscalisationManager;

public class IssuedInvoicesForm extends DocumentSummariesForm {

	public IssuedInvoicesForm() {
		super(I18n.i18n("IssuedInvoicesForm.Title", "Issued invoices"), DocumentType.INVOICE);
		enablePrintAndExportActualDocumentsOption();
		
		// Without fiscalisation neither action is registered, so the form only lists and prints
		// invoices.
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
			SuperTableAction voidAction = new SuperTableAction(ActionGroup.EDIT,
				I18n.actionI18n("IssuedInvoicesForm.VoidButton", "&Void", "control V", "Voids invoice"),
				true, false, false) {
			@Override
			public void performAction(ActionEvent e) {
				voidInvoice();
			}
			};
			getSuperTable().addRowAction(voidAction);
			
			// Slovenska davčna blagajna, dodamo še tehnično stornacijo (samo za vgrajenega uporabnika)
			if (GlobalSettings.getInstance().isSlovenianFiscalisation() && User.currentUser().isHardcoded()) {
				SuperTableAction technicalStornationAction = new SuperTableAction(ActionGroup.EDIT,
					I18n.actionI18n("IssuedInvoicesForm.TechnicalStornationButton", "&Tecnical stornation", "control T", "Sends technical stornation to FURS"),
					true, false, true) {
				@Override
				public void performAction(ActionEvent e) {
					technicalStornation();
				}
				};
				getSuperTable().addRowAction(technicalStornationAction);
			}
		}
	}
	
	private void technicalStornation() {
		List<DocumentSummary> selectedSummaries = getSelectedDataObjects();
		// A cancelled confirmation throws AbortActionException before any invoice is touched.
		confirmTechnicalStornation(selectedSummaries.size());
		
		for (DocumentSummary summary : selectedSummaries) {
			// Each invoice gets its own session and transaction, so stornations that were already
			// committed stay committed when a later one fails.
			Session session = HibernateUtils.createSession();
			try {
				Transaction tx = session.beginTransaction();
				Invoice invoice = (Invoice) session.get(Invoice.class, summary.getDocumentId());
				
				// the error handler rolls back and marks the invoice as failed; remaining invoices are still processed
				final boolean[] actionSuccessful = new boolean[] {true};
				((SloFiscalisationManager) FiscalisationManagerFactory.getInstance()).technicalStornation(invoice, new FiscalisationErrorHandler() {
					@Override
					public void handleError(String message, Throwable cause) {
						MgOptionPane.showMessageDialog(IssuedInvoicesForm.this, "Pri tehnični stornaciji računa " + invoice.getNumber() + " je prišlo do napake. " +
								"\nStornacija morebitnih ostalih računov se bo izvedla. " +
								"\nZa več informacij preverite LOG datoteko.");
						tx.rollback();
						actionSuccessful[0] = false;
					}
				});
				
				// Only a stornation whose error handler never ran is saved and committed; on error
				// the handler has already rolled back.
				if (actionSuccessful[0]) {
					invoice.save(session, true);
					tx.commit();
				}
			} finally {
				session.close();
			}
		}
		// This closing message appears after the loop whether or not individual invoices failed.
		MgOptionPane.showMessageDialog(this, "Tehnična stornacija računov zaključena.");
	}

	private void confirmTechnicalStornation(int size) {
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
				this,
				I18n.i18n("IssuedInvoicesForm.TechnicalStornationConfirmationMessage", "You will send technical stornation to FURS for {0} documents", size),
				I18n.i18n("IssuedInvoicesForm.TechnicalStornationConfirmationTitle", "Technical stornation"),
				MgOptionPane.OptionType.OK_CANCEL_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);
		// Only the CANCEL answer aborts, through AbortActionException; any other answer lets the
		// caller continue.
		if (answer == MgOptionPaneAnswer.CANCEL)
			throw new AbortActionException();		
	}

	@Override
	protected Invoice getPrintableDocument(Session session, long documentId) {
		return (Invoice) session.load(Invoice.class, documentId);
	}

	private void voidInvoice() {
		// Confirmation comes before the session is opened, so cancelling leaves no database work
		// to undo.
		confirmVoidInvoice(getSelectedData().getDocumentNumber());

		Session session = HibernateUtils.createSession();
		try {
			DocumentSummary summary = getSelectedData();
			Invoice invoice = (Invoice) session.get(Invoice.class, summary.getDocumentId());

			Order order = invoice.getOrder();
			// An order that already has a replacement has been voided before; the message names
			// the replacement's valid invoice number.
			if (order.getReplacedByOrder() != null) {
				throw new UserException(I18n.i18n("OpenOrdersForm.SelectedDocumentIsAlreadyVoided",
					"The selected document has already been voided by {0}!", 
					order.getReplacedByOrder().getValidInvoice().getNumber()));
			}

			// a document that voids another one can not be voided itself
			Order replacedOrder = OrderDAO.getInstance(session).findReplacedOrder(order);
			if (replacedOrder != null) {
				// The message names the invoice of the replaced order when it has a valid one, and
				// the replaced order's own number otherwise.
				throw new UserException(replacedOrder.getValidInvoice() == null ?
					I18n.i18n("OpenOrdersForm.OpenOrdersForm.CanNotVoidInvoiceThatVoidsOtherOrder",
					"The selected document voids {0} so it can not be voided!", replacedOrder.getNumber()) :
					I18n.i18n("OpenOrdersForm.CanNotVoidInvoiceThatVoidsOtherInvoice",
						"The selected document voids {0} so it can not be voided!", replacedOrder.getValidInvoice().getNumber()));
			}

			// void order (along with preserving dispatch documents)
			SalesOrder newOrder = getVoidedOrder(session, invoice, getShouldPreserveDispatchDocuments(order));
			Invoice newInvoice = newOrder.getValidInvoice();

			// create document summary and perform add
			DocumentSummary newDocumentSummary = new DocumentSummary(newOrder, newInvoice);
			// The replacement is shown as a new invoice row, so the summary type is set to INVOICE
			// before performAdd.
			newDocumentSummary.setDocumentType(DocumentType.INVOICE);
			performAdd(newDocumentSummary);

			// print new document
			OrderPrintUtils.printDocumentWithOptionsForm(this, newInvoice);
		} finally {
			// The session is closed even when a UserException or the void itself fails;
			// getVoidedOrder has already rolled back by that point.
			session.close();
		}
	}

	private void confirmVoidInvoice(DocumentNumber documentNumber) {
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
				this,
				I18n.i18n("VoidDocumentForm.WarningMessageLabel.Text", "Warning: The document {0} and its order will both be voided.", documentNumber.toString()),
				I18n.i18n("VoidDocumentDialog.Title", "Void document"),
				MgOptionPane.OptionType.OK_CANCEL_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);
		if (answer == MgOptionPaneAnswer.CANCEL)
			throw new AbortActionException();		
	}

	private boolean getShouldPreserveDispatchDocuments(Order order) {
		// The question is asked only when the order has valid dispatch documents. With none, the
		// result is true without a dialog; otherwise only an explicit YES keeps them.
		return 
		order.getValidDispatchDocuments().isEmpty() ||
		MgOptionPane.showConfirmDialog(this,
				I18n.i18n("OpenOrdersForm.PreserveDispatchDocumentsMessage", "There is one or more dispatch documents on order. Would you like to preserve them?"),
				I18n.i18n("OpenOrdersForm.PreserveDispatchDocumentsTitle", "Issued dispatch documents"),
				MgOptionPane.OptionType.YES_NO_OPTION)
				.equals(MgOptionPaneAnswer.YES);
	}

	private SalesOrder getVoidedOrder(Session session, Invoice invoice, boolean shouldPreserveDispatchDocuments) {
		// All voiding steps share this transaction, and commit happens only after the replacement,
		// the link and the inventory recalculation are done.
		Transaction tx = session.beginTransaction();
		try {
			// Reloading attaches the order to this session, so its changes are saved inside the
			// transaction.
			SalesOrder orderToVoid = (SalesOrder) HibernateUtils.reloadInSession(session, invoice.getOrder());

			if (orderToVoid.isGroupOrder()) {
				// a group order gets copies of the invoice lines and becomes an ordinary sale
				OrderLineCopyList lineCopies = createOrderLineCopyList(invoice.getOrderLines());
				// The invoice's lines are copied onto the group order, so the sale still carries
				// them after its sub orders are detached.
				orderToVoid.getOrderLines().addAll(lineCopies);

				for (OrderLine line : lineCopies) {
					// Each copy is tied to the voided invoice under its own line number.
					line.setInvoiceAndLineNumber(invoice, line.getLineNumber());
				}

				// The sub orders are copied into a separate set before clearSubOrders empties the
				// collection, so they can still be reopened afterwards.
				Set<Order> subOrders = new HashSet<Order>(orderToVoid.getSubOrders());
				orderToVoid.clearSubOrders();
				orderToVoid.setSalesOrderType(SalesOrderType.SALE);
				orderToVoid.save(session);

				// the detached sub orders are reopened
				for (Order subOrder : subOrders) {
					// Only closed sub orders are reopened and saved; open ones are left as they
					// are.
					if (subOrder.isClosed()) {
						subOrder.reopen("");
						subOrder.save(session);
					}
				}
			}

			// The fiscal void action produces the replacement order, and the user's
			// dispatch-document choice is passed through to it.
			SalesOrder newOrder =
				new FiscalVoidInvoiceAction(
					invoice,
					"",
					session, 
					orderToVoid,
					true
				).execute(
					false,
					shouldPreserveDispatchDocuments
				);

			// This link is what makes voidInvoice reject a second void of the same invoice later.
			orderToVoid.setReplacedByOrder(newOrder);
			orderToVoid.save(session);
			
			// Inventory is recalculated inside the transaction, so the stock effect of the void
			// commits together with it.
			InventoryUtils.recalculateInventory(session);
	
			tx.commit();
			return newOrder;
		} finally {
			// After a successful commit the transaction is no longer active, so this rollback runs
			// only when an exception left it open.
			if (tx.isActive()) {
				tx.rollback();
			}
		}
	}
	
	/**
	 * Copies the given order lines, turning any existing discounts into a single discount
	 * and dropping additional charge lines.
	 */
	public OrderLineCopyList createOrderLineCopyList(List<OrderLine> orderLines) {
		OrderLineCopyList orderLineCopies = new OrderLineCopyList();

		for (OrderLine orderLine : orderLines) {
			OrderLine copy = OrderLine.createFrom(orderLine);

			Money discountedGrossTotal = orderLine.getGrossTotalWithBothDiscounts();
			Money grossTotalWithoutDiscounts = orderLine.getGrossTotalWithoutDiscounts();
			// Only when the discounts actually change the gross total does the copy get one
			// discount, derived from both totals. For example, gross 100 discounted to 90 gets
			// Discount.calculateDiscount(100, 90). Lines without an effective discount keep
			// whatever createFrom copied.
			if (discountedGrossTotal.compareTo(grossTotalWithoutDiscounts) != 0) {
				copy.setDiscount(Discount.calculateDiscount(grossTotalWithoutDiscounts, discountedGrossTotal));
			}

			copy.getAdditionalChargeOrderLines().clear();
				
			orderLineCopies.add(copy);
		}

		return orderLineCopies;
	}

}
