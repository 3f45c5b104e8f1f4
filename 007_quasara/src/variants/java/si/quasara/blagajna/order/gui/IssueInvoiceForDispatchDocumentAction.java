/*
 * Issues one invoice for the dispatch documents selected in a table, merging the orders into a
 * group order when more than one is selected or when the default party reports isMNZ.
 * performAction checks the sales agent and the workstation, requires one shared purchaser, loads
 * the sales orders in a Hibernate session and shows an invoice-fields dialog prefilled from the
 * customer and the dispatch dates. On OK a long-running task calls createInvoice, which saves the
 * order, adds a delayed payment when needed, and issues and saves the invoice. It can then
 * fiscalise the invoice in a second transaction, and the selected rows are removed from the table
 * afterwards.
 */
package si.quasara.blagajna.order.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.gui.edit.AfterDocumentIssuedDialog;
import si.quasara.blagajna.order.gui.edit.InvoiceFieldsForm;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

class IssueInvoiceForDispatchDocumentAction extends SuperTableAction {

	/**
	 * Table that supplies the selected document summaries and is the parent for the dialogs and
	 * the progress task; its selected rows are removed after the task completes.
	 */
	private JSuperTable superTable;

	public IssueInvoiceForDispatchDocumentAction(JSuperTable superTable) {
		// The label starts as the single-invoice text and is replaced in tableSelectionChanged
		// whenever the selection changes.
		super(ActionGroup.EDIT,
				I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueInvoiceButton", "Issue Invoice", "", "Issue invoice"),
				true, false, true);
		this.superTable = superTable;
	}

	@Override
	public void tableSelectionChanged(JSuperTable table) {
		super.tableSelectionChanged(table);
		// When the default party reports isMNZ the label is always the proposal text, whatever the
		// selection size; otherwise two or more selected rows switch it to the group label, e.g.
		// selecting 3 rows shows Issue Group Invoice.
		if (Party.defaultParty().isMNZ()) {
			setActionI18n(I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueGroupInvoiceButton.MNZ", "Predlog za izstavitev računa", "", "Pripravi predlog za izstavitev računa"));
		} else {
			setActionI18n(table.getSelectedRowCount() > 1 ? 
					I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueGroupInvoiceButton", "Issue Group Invoice", "", "Issue group invoice") :
						I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueInvoiceButton", "Issue Invoice", "", "Issue invoice"));
		}
	}

	@Override
	public void performAction(ActionEvent e) {
		// The sales agent check runs only for units registered to FURS and happens before the
		// selection is read, so a failure stops the action before any dialog appears.
		if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
			FiscalisationManagerFactory.getInstance().validateSalesAgent(User.currentUser().getParty());
		}
		List<DocumentSummary> documentSummaries = IssuedDispatchDocumentsForm.getSelectedDocumentSummaries(superTable);
		// The assertion states that at least one summary is selected; it is only checked when
		// assertions are enabled.
		assert !documentSummaries.isEmpty();
		showInvoiceDialog(documentSummaries);
	}

	private void showInvoiceDialog(List<DocumentSummary> documentSummaries) {
		WorkstationValidator.getInstance().validateIfCanIssueReceipt();
		// All summaries must share one purchaser, because only the first order's purchaser and
		// customer are used for the defaults below and a single invoice is issued for all of them.
		if (!DocumentSummary.isSamePurchaserOnAllDocumentSummaries(documentSummaries)) {
			throw new UserException(I18n.i18n("GroupInvoicesForm.SelectedOrdersHaveDifferentPurchasers", 
					"Unable to issue a group invoice because selected orders have different purchasers."));
		}
		// This session is registered with the form and captured by the task, so createInvoice runs
		// its transactions in it; it is closed in the finally block once the dialog call returns.
		final Session session = HibernateUtils.createSession();
		try {
			final List<SalesOrder> salesOrders = getSalesOrders(documentSummaries, session);
			SalesOrder so = salesOrders.get(0);
			PartySummary purchaser = so.getPurchaser();
			if (purchaser == null) {
				throw new UserException(I18n.i18n("GroupInvoicesForm.NoPurchaser", "No purchaser is set!"));
			}
			Customer customer = purchaser.getParty().getCustomer();
			// Due days come from the customer's own setting or its default, or from the
			// organisation unit default when the purchaser party has no customer record.
			int paymentDueDays = customer == null
					? OrganizationUnitSettings.getInstance().getDefaultPaymentDueDays()
							: customer.getPaymentDueDaysOrDefault();
					final InvoiceFieldsForm invoiceFieldsForm = new InvoiceFieldsForm(false, true);
					invoiceFieldsForm.setServeAsDispatchDocumentCheckboxVisible(false);
					// The form is prefilled with the due days, the dispatch date interval over all
					// loaded orders rounded to whole dates, the customer's predefined description,
					// a new invoice timestamp and the first order's vendor.
					invoiceFieldsForm.updateForm(paymentDueDays, 
							SalesOrder.findDispatchDateInterval(salesOrders).roundToDate(),
							getDefaultDescription(customer),
							Invoice.createNewInvoiceTimestamp(), false, false, null, null, false, null, null, 
							so.getVendorParty(), null);
					OkCancelPanel okCancelPanel = new OkCancelPanel(invoiceFieldsForm);
					final MgDialog editDialog = MgWidgetUtils.createDialog(superTable, getName(), true, okCancelPanel);
					HibernateUtils.registerSession(invoiceFieldsForm, session);
					okCancelPanel.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The dialog is disposed for either button; only the OK command starts
							// issuing, so Cancel leaves the orders unchanged.
							editDialog.dispose();
							if ("OK".equals(e.getActionCommand())) {
								// Issuing runs as a long-running task with a null progress update.
								// Row removal afterwards is posted to the Swing event queue
								// because it changes the table.
								LongRunningTaskUtils.runTask(superTable, new LongRunningTask() {
									@Override
									public void run(ProgressCallBack progressCallBack) {
										progressCallBack.updateProgress(null);
										createInvoice(session, invoiceFieldsForm, salesOrders);
									}

									@Override
									public String getTitle() {
										return I18n.i18n("IssueInvoiceForDispatchDocumentAction.TaskTitle", "Group invoice");
									}

									@Override
									public String getMajorText() {
										return I18n.i18n("IssueInvoiceForDispatchDocumentAction.TaskMessage", "Issuing group invoice for selected dispatch document, please wait...");
									}

									@Override
									public String getMinorText() {
										return null;
									}

									@Override
									public boolean isMinorTextVisible() {
										return false;
									}

									@Override
									public void performAfterCompletion() {
										EventQueue.invokeLater(new Runnable() {
											@Override
											public void run() {
												removeDispatchDocumentsFromTable();
											}
										});
									}
								});
							}
						}
					});
					editDialog.setVisible(true);
		} finally {
			session.close();
		}
	}

	private String getDefaultDescription(Customer customer) {
		// With no customer the form gets an empty description instead of null.
		return customer != null ? customer.getPredefinedInvoiceDescription() : "";
	}

	private void removeDispatchDocumentsFromTable() {
		superTable.removeSelectedRows();
	}

	private void createInvoice(Session session, InvoiceFieldsForm invoiceFieldsForm,
			List<SalesOrder> salesOrders) {
		// Scans every dispatch event of every order for the earliest and latest timestamps; for
		// events at times 5, 2 and 9 the interval validated is 2 to 9. The check runs before any
		// transaction begins.
		Date maxDispatchDate = null;
		Date minDispatchDate = null;
		for (SalesOrder order : salesOrders) {
			for (DispatchEvent dispatchEvent : order.getDispatchEvents()) {
				Date timestamp = dispatchEvent.getTimestamp();
				if (maxDispatchDate == null || maxDispatchDate.before(timestamp)) {
					maxDispatchDate = timestamp;
				}
				if (minDispatchDate == null || minDispatchDate.after(timestamp)) {
					minDispatchDate = timestamp;
				}
			}
		}
		VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(
				new DateTimeInterval(minDispatchDate, maxDispatchDate));
		// The order save, the payment, the invoice save and the post-save fiscalisation hook share
		// this first transaction, so a runtime failure before commit rolls all of them back in the
		// catch below.
		Transaction tx = session.beginTransaction();
		try {
		// A group order is built from all the orders when several are selected or the default
		// party reports isMNZ. A single order is reused as it is and gets the current user as its
		// sales agent.
		boolean shouldCreateGroupOrder = shouldCreateGroupOrder(salesOrders);
		SalesOrder salesOrder = shouldCreateGroupOrder
				? SalesOrder.createGroupOrder(salesOrders)
						: salesOrders.get(0);
				if (!shouldCreateGroupOrder) {
					salesOrder.setSalesAgentToCurrentUser();
				}
				salesOrder.setCustomerPurchaseOrderReference(invoiceFieldsForm.getCustomerPurchaseOrderReference());
				salesOrder.save(session);
				addPaymentIfNeeded(salesOrder, session);
				// The invoice number is passed only when the user entered one; otherwise null goes
				// to issueInvoice.
				DocumentNumber invoiceNumber = invoiceFieldsForm.isInvoiceNumberEntered() ? invoiceFieldsForm.getInvoiceNumber() : null;
				final Invoice invoice = salesOrder.issueInvoice(invoiceFieldsForm.getInvoiceDate(), invoiceNumber,
						null, invoiceFieldsForm.getPaymentDueDays(), invoiceFieldsForm.getDispatchDateInterval(),
						invoiceFieldsForm.getDescription(), false);
				invoice.save(session);
				if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
					FiscalisationManagerFactory.getInstance().performAfterOrderSaved(invoiceFieldsForm, session, invoice);
				}
				tx.commit();
				// Decoration runs in a second transaction after the first commit, so the invoice
				// is already stored if this step fails. Errors passed to the handler are shown as
				// a message over the form on the event queue.
				if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
					Transaction tx2 = session.beginTransaction();
					FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new FiscalisationErrorHandler() {
						@Override
						public void handleError(final String message, Throwable cause) {
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									MgOptionPane.showMessageDialog(invoiceFieldsForm, message);
								}
							});
						}
					});
					invoice.save(session, true);
					tx2.commit();
				}
				// Mirroring and the refresh come after all commits, so the invoice is reloaded
				// from the database before the after-issue dialog hands it to the print and
				// document actions.
				ExternalInvoicingPluginFactory.getPlugin().handleDocumentMirroring(invoice, session, false);
				session.refresh(invoice);
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						AfterDocumentIssuedDialog.showDialog(superTable, new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								OrderPrintUtils.handleDocumentAction(superTable, e, invoice);
							}
						});
					}
				});
		} catch (RuntimeException ex) {
			// Only a transaction that is still active is rolled back: either the first one before
			// its commit, or tx2 after that commit. The exception is then rethrown out of the
			// task.
			Transaction active = session.getTransaction();
			if (active != null && active.isActive()) {
				active.rollback();
			}
			throw ex;
		}
	}

	private void addPaymentIfNeeded(SalesOrder salesOrder, Session session) {
		// A delayed payment for the full amount due is added only when the order is not fully paid
		// and the bank-statement import module is disabled; if no delayed method exists, nothing
		// is added.
		if (!salesOrder.isPaidInFull() && !GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)) {
			PaymentMethod delayedPaymentMethod = findDelayedPaymentMethodForGroupInvoice(session);
			if (delayedPaymentMethod != null) {
				salesOrder.addPaymentWithoutEvent(delayedPaymentMethod, salesOrder.getAmountDue(), null);
				salesOrder.save(session);
			}
		}
	}

	private PaymentMethod findDelayedPaymentMethodForGroupInvoice(Session session) {
		// A single delayed method is returned as is. With several, the one named exactly as the
		// literal is preferred, and the first in DAO order is the fallback when none matches.
		List<PaymentMethod> delayedPaymentMethods = PaymentMethodDAO.getInstance(session).findDelayed();
		if (delayedPaymentMethods.isEmpty()) {
			return null;
		} else if (delayedPaymentMethods.size() > 1) {
			for (PaymentMethod delayedPaymentMethod : delayedPaymentMethods) {
				if (delayedPaymentMethod.getName().equals("Naročilnica")) {
					return delayedPaymentMethod;
				}
			}
		}
		return delayedPaymentMethods.get(0);
	}

	private boolean shouldCreateGroupOrder(List<SalesOrder> salesOrders) {
		return Party.defaultParty().isMNZ() || salesOrders.size() > 1;
	}

	private List<SalesOrder> getSalesOrders(List<DocumentSummary> documentSummaries, Session session) {
		List<SalesOrder> orders = new ArrayList<SalesOrder>();
		// Ids go into a set so that several summaries of the same order load it only once. The
		// list follows the DAO result order rather than the selection order, so the order used as
		// first elsewhere is whichever the DAO returns first.
		Set<Long> ids = new HashSet<Long>();
		for (DocumentSummary documentSummary : documentSummaries) {
			ids.add(documentSummary.getOrderId());
		}
		for(SalesOrder salesOrder : SalesOrderDAO.getInstance(session).findByIds(ids)) { 
			orders.add(salesOrder);
		}
		return orders;
	}
}
