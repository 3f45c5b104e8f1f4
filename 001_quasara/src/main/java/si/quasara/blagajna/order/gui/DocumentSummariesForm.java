/*
 * Shows document summaries (invoices, dispatch documents, quotations, advance payments) in a
 * filterable table, with row actions to print the selected document and to enter a payment on an
 * invoice. The column set is built once, in the constructor's super call, from the document type
 * and from global settings, modules and the default party. Each action opens its own Hibernate
 * session, loads the real entity by the summary's document id and closes the session in a finally
 * block. A payment runs either an Adyen fund transfer or a payment dialog whose OK handler saves
 * the payment and updates the table row in place. Subclasses can add bulk print and export options
 * for the selected rows or all rows by overriding getPrintableDocument and calling
 * enablePrintAndExportActualDocumentsOption.
 */
package si.quasara.blagajna.order.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.PaymentPlatformMgInternalService;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.order.gui.edit.AcceptedPaymentForm;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

/**
 * Table of DocumentSummary rows, with DocumentSummaryForm as the edit form for a row.
 */
@SuppressWarnings("serial")
public class DocumentSummariesForm extends
		JTableAndEditForm<DocumentSummaryForm, DocumentSummary> implements
		BigForm {

	/**
	 * A null document type is passed on to the filter form, and it leaves out the invoice-only
	 * eInvoice columns.
	 */
	public DocumentSummariesForm() {
		this(I18n.i18n("DocumentSummariesForm.Title", "Document summaries"),
				null);
	}

	/**
	 * The add action is disabled on this path.
	 */
	public DocumentSummariesForm(String title, DocumentType documentType) {
		this(title, documentType, false);
	}

	public DocumentSummariesForm(String title, DocumentType documentType,
			boolean enableAddAction) {
		// getTableColumnProviders must be static because it runs inside the super call, before the
		// instance exists; the filter form gets the same document type as the column builder.
		super(title, new JSuperTable(getTableColumnProviders(documentType)),
				new DocumentSummariesFilterForm(documentType), enableAddAction,
				true, true, false);
		// Print row action; printDocument picks the entity class from the selected row's document
		// type.
		SuperTableAction printAction = new SuperTableAction(
				ActionGroup.EDIT,
				I18n.actionI18n("DocumentSummariesForm.PrintButton",
						"&Print", "control P", "Prints document"), true,
				false, false) {
			public void performAction(ActionEvent e) {
				printDocument();
			}
		};
		getSuperTable().addRowAction(printAction);

		// Enter-payment row action; shouldBeEnabled limits it to invoice rows, and it needs the
		// EDIT_DATA privilege set below.
		SuperTableAction paymentAction = new SuperTableAction(
				ActionGroup.EDIT,
				I18n.actionI18n("DocumentSummariesForm.EnterPaymentButton",
						"&Enter Payment", "control E",
						"Enters payment for selected invoice"), true, false,
				false) {
			public void performAction(ActionEvent e) {
				// One session per click; the OK listener below reuses it, and the finally block
				// closes it only once dialog.setVisible returns.
				Session session = HibernateUtils.createSession();
				try {
					final DocumentSummary summary = getSelectedData();
					final Invoice invoice = (Invoice) session.get(Invoice.class,
							summary.getDocumentId());

					// The customer is taken from the purchaser's party and is null when the
					// invoice has no purchaser.
					final Customer customer = invoice.getPurchaser() != null ? invoice.getPurchaser().getParty().getCustomer() : null;
					// The Adyen path needs an unpaid invoice, an enabled and configured platform,
					// and either a customer using Adyen fund transfer or an order with an
					// Adyen-related product; for example, an unpaid invoice with no purchaser
					// whose order holds such a product takes this path, while a paid invoice
					// always gets the manual dialog.
					if (!invoice.isPaid() && PaymentPlatformMgInternalService.isEnabledAndConfigured() && ((customer != null && customer.isAdyenFundTransferInUse()) || PaymentPlatformMgInternalService.orderContainsAdyenRelatedProduct(invoice.getOrder()))) {
						// The order is reloaded through the DAO in this session before the
						// transfer, and the row is refreshed afterwards from the invoice.
						SalesOrder order = SalesOrderDAO.getInstance(session).findById(invoice.getOrder().getId(), false, true);
						PaymentPlatformMgInternalService.getInstance().performAdyenFundTransfer(DocumentSummariesForm.this, session, order);
						refreshDocument(session, summary, invoice);
					} else {
						final AcceptedPaymentForm form = new AcceptedPaymentForm(
								false);
						// Registers this session with the form, so the form's lookups share the
						// session that the OK handler later writes through.
						HibernateUtils.registerSession(form, session);
						// The dialog is pre-filled with the rounded gross total minus what is
						// already paid; for example, a gross total of 120 with 50 paid gives an
						// amount due of 70.
						form.setAmountDue(invoice.getGrossTotal().round()
								.subtract(invoice.getAmountPaid()));
						// Null data starts the form with no existing payment.
						form.setDataAndUpdateForm(null);
						final OkCancelPanel okCancelPanel = new OkCancelPanel(
								form);
						final MgDialog dialog = MgWidgetUtils.createDialog(
								DocumentSummariesForm.this,
								I18n.i18n("DocumentSummariesForm.EnterPaymentDialogTitle",
										"Enter Payment"), true, okCancelPanel);
						// Runs for both OK and cancel; only OK writes anything, and the dialog is
						// disposed in either case.
						okCancelPanel.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								if ("OK".equals(e.getActionCommand())) {
									// The transaction covers reloading the order, replacing the
									// payment and saving; the commit comes before the row refresh,
									// so the refresh reads the committed state of the invoice.
									Transaction tx = session.beginTransaction();
									final SalesOrder order = SalesOrderDAO
											.getInstance(session).findById(
													invoice.getOrder().getId(),
													false);
									// The paid total is rounded only when present, so the
									// subtraction below compares rounded amounts.
									Money paidTotal = order.getPaidTotal();
									if (paidTotal != null) {
										paidTotal = paidTotal.round();
									}
									final Money amountDue = order.getAmountDue();
									// The new payment event's amount is the order's amount due
									// minus its rounded paid total; for example, a due of 70 with
									// 20 paid gives 50. It is passed to replacePayment with null
									// as the first argument.
									order.replacePayment(
											null,
											form.createEvent(
													amountDue
															.subtract(paidTotal),
													order, invoice, true),
											session);
									order.save(session, false);
									tx.commit();
									refreshDocument(session, summary, invoice);
								}
								dialog.dispose();
							}
						});
						dialog.setVisible(true);
					}
				} finally {
					session.close();
				}
			}

			// Updates only the amount paid and the payment-method text on the existing summary
			// from the invoice's accepted payments, then updateObject redraws that row without
			// reloading the table.
			private void refreshDocument(Session session,
					DocumentSummary summary, Invoice invoice) {
				// refresh payment data
				Set<String> paymentMethods = new LinkedHashSet<String>();
				// The LinkedHashSet keeps first-seen order and drops repeated names, so two cash
				// payments and one card payment show as "Cash, Card".
				for (AcceptedPayment acceptedPayment : invoice
						.getAcceptedPayments()) {
					paymentMethods.add(acceptedPayment.getPaymentMethod()
							.getName());
				}
				summary.setAmountPaid(invoice.getAmountPaid());
				summary.setPaymentMethods(StringUtils.build(paymentMethods,
						", "));
				superTable.updateObject(summary);
			}

			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				// The action is enabled only when the base checks pass and the selected row is an
				// invoice.
				return super.shouldBeEnabled(table)
						&& getSelectedData() != null
						&& getSelectedData().getDocumentType() == DocumentType.INVOICE;
			}
		};
		paymentAction.setPrivilege(Privilege.EDIT_DATA);
		getSuperTable().addRowAction(paymentAction);
		// Cancelled rows get the cancelled row colour; every other row gets null.
		getSuperTable().setRowDecorator(new TableRowDecorator() {
			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				DocumentSummary summary = (DocumentSummary) rowData;
				return summary.isCancelled() ? AdvantikConstants.CANCELLED_ROW_COLOR
						: null;
			}
		});
	}

	/**
	 * Loads the entity matching the selected row's type by id and opens the print options form for
	 * it; a type missing from the switch does nothing. The session is closed after the print call
	 * returns.
	 */
	private void printDocument() {
		Session session = HibernateUtils.createSession();
		try {
			final DocumentSummary summary = getSelectedData();
			switch (summary.getDocumentType()) {
			case INVOICE:
				final Invoice invoice = (Invoice) session.get(Invoice.class,
						summary.getDocumentId());
				OrderPrintUtils.printDocumentWithOptionsForm(this, invoice);
				break;
			case DISPATCH_DOCUMENT:
				final DispatchDocument dispatchDocument = (DispatchDocument) session
						.get(DispatchDocument.class, summary.getDocumentId());
				OrderPrintUtils.printDocumentWithOptionsForm(this,
						dispatchDocument);
				break;
			case QUOTATION:
				final Quotation quotation = (Quotation) session.get(
						Quotation.class, summary.getDocumentId());
				OrderPrintUtils.printDocumentWithOptionsForm(this, quotation);
				break;
			case ADVANCE_PAYMENT:
				final AdvancePaymentDocument advancePaymentDocument = (AdvancePaymentDocument) session
						.get(AdvancePaymentDocument.class,
								summary.getDocumentId());
				OrderPrintUtils.printDocumentWithOptionsForm(this,
						advancePaymentDocument);
				break;
			}
		} finally {
			session.close();
		}
	}

	@Override
	protected DocumentSummaryForm createEditForm() {
		return new DocumentSummaryForm();
	}

	/**
	 * The list order is the column order: first a fixed block, then columns added by settings,
	 * modules, the default party, the current user and the document type. The four money amount
	 * columns are summable.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders(
			DocumentType documentType) {
		List<AbstractTableColumnProvider> columnProviders = new ArrayList<AbstractTableColumnProvider>();
		columnProviders
				.addAll(Arrays
						.asList(new AbstractTableColumnProvider[] {
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.Number",
												"Document number"),
										DocumentNumber.class,
										"documentNumber"),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.IssuedDate",
												"Issued date"), Date.class,
										"documentTimestamp"),
								new PropertyPathTableColumnProvider(
										I18n.i18n("DocumentSummariesForm.Type",
												"Document Type"),
										DocumentSummary.DetailedDocumentType.class,
										"detailedDocumentType"),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.PurchaserName",
												"Purchaser"), String.class,
										"purchaserName"),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.DeliveryReceiverName",
												"Delivery receiver"),
										String.class, "deliveryReceiverName",
										false),
								new PropertyPathTableColumnProvider(
										OrganizationUnitSettings.getInstance()
												.isRestaurant() ? I18n
												.i18n("DocumentSummariesForm.WaiterName",
														"Waiter")
												: I18n.i18n(
														"DocumentSummariesForm.SalesAgentName",
														"Sales agent"),
										String.class, "salesAgentName"),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.NetInvoicedAmount",
												"Net invoiced amount"),
										Money.class, "netDocumentAmount",
										new MgTableCellRenderer())
										.makeSummable(),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.GrossInvoicedAmount",
												"Gross invoiced amount"),
										Money.class, "grossDocumentAmount",
										new MgTableCellRenderer())
										.makeSummable(),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.TotalAmountPaid",
												"Total amount paid"),
										Money.class, "amountPaid")
										.makeSummable(),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.PaymentDifference",
												"Payment difference"),
										Money.class, "paymentDifference")
										.makeSummable(),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.PaymentMethods",
												"Payment methods"),
										String.class, "paymentMethods"),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.ServicePoints",
												"Service points"),
										String.class, "servicePoints"),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.OrderComment",
												"Order comment"),
										String.class, "orderComment"),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.CreditNoteConfirmationDate",
												"Credit note confirmation date"),
										Date.class,
										"creditNoteConfirmationDate",
										new MgTableCellRenderer(
												I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)),
										false),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.DispatchFromDate",
												"Dispatch from date"),
										Date.class, "dispatchFromDate",
										new MgTableCellRenderer(
												I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)),
										false),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.DispatchToDate",
												"Dispatch to date"),
										Date.class, "dispatchToDate",
										new MgTableCellRenderer(
												I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)),
										false),
								new PropertyPathTableColumnProvider(
										I18n.i18n(
												"DocumentSummariesForm.paymentDueDate",
												"Payment due date"), Date.class,
										"paymentDueDate", new MgTableCellRenderer(
												I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)),
										false) }));
		// Special invoice type column, only when the FISCALISATION_AUT module is enabled.
		if (GlobalSettings.getInstance().isModuleEnabled(
				AdvantikModule.FISCALISATION_AUT)) {
			columnProviders.add(new PropertyPathTableColumnProvider(
					I18n.i18n(
							"DocumentSummariesForm.SpecialInvoiceType",
							"Special invoice type"),
					SpecialInvoiceType.class, "specialInvoiceType", false));
		}
		columnProviders.add(new PropertyPathTableColumnProvider(I18n.i18n(
				"DocumentSummariesForm.Copies", "Copies"), Integer.class,
				"printCount", false));
		// When the default party is in Slovenia, the EOR and Zoi tax reference columns are added,
		// and the technically voided column is added on top of them only for a hardcoded current
		// user.
		if (Party.isDefaultPartyInSlovenia()) {
			columnProviders.add(new PropertyPathTableColumnProvider(I18n.i18n(
					"DocumentSummariesForm.Eor", "EOR"), String.class,
					"taxReference", false));
			columnProviders.add(new PropertyPathTableColumnProvider(I18n.i18n(
					"DocumentSummariesForm.Zoi", "Zoi"), String.class,
					"protectedTaxReference", false));
			if (User.currentUser().isHardcoded()) {
				columnProviders
						.add(new PropertyPathTableColumnProvider(
								I18n.i18n(
										"DocumentSummariesForm.TechnicallyVoided",
										"Technically voided"), Boolean.class,
								"technicallyVoided", true));
			}
		}
		// The eInvoice option column depends on the isQuasara check of the default party.
		if (Party.defaultParty().isQuasara()) {
			columnProviders.add(new PropertyPathTableColumnProvider(
					I18n.i18n(
							"OrganizationsForm.eInvoiceOptionColumn",
							"eInvoice"), String.class,
					"eInvoiceOptionText"));
		}
		columnProviders.add(new PropertyPathTableColumnProvider(
				I18n.i18n("DocumentSummariesForm.IsExportedToAccounting",
						"Exported to accounting"), Boolean.class,
				"isExportedToAccounting", false));
		// The header comes from getExportedToExternalSystemTitle, which depends on the enabled
		// external invoicing plugin.
		columnProviders.add(new PropertyPathTableColumnProvider(
				getExportedToExternalSystemTitle(), Boolean.class,
				"isExportedToExternalSystem", false));
		columnProviders.add(new PropertyPathTableColumnProvider(
				I18n.i18n("DocumentSummariesForm.HasValidInvoice",
						"Has valid invoice"), Boolean.class,
				"hasIssuedInvoice", false));
		columnProviders.add(new PropertyPathTableColumnProvider(
				I18n.i18n("DocumentSummariesForm.WorkstationName",
						"Workstation name"), String.class, "workstationName",
				false));
		// The eInvoice sent flag and date columns appear only for the invoice type; a null type
		// skips them.
		if (documentType != null && documentType.equals(DocumentType.INVOICE)) {
			columnProviders.add(new PropertyPathTableColumnProvider(
					I18n.i18n("DocumentSummariesForm.IsEInvoiceSent",
							"eInvoice sent"), Boolean.class, "EInvoiceSent",
					false));
			columnProviders.add(new PropertyPathTableColumnProvider(
					I18n.i18n("DocumentSummariesForm.eInvoiceSentDate",
							"eInvoice sent date"), String.class, "eInvoiceSentDateString" ,
							false));
		}
		return columnProviders;
	}

	/**
	 * Returns the plugin-specific header when ExternalInvoicingPluginFactory reports that plugin
	 * enabled, otherwise the generic header.
	 */
	private static String getExportedToExternalSystemTitle() {
		if (ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
			return I18n.i18n("DocumentSummariesForm.IsExportedToProtel",
					"Exported to protel");
		}
		return I18n.i18n(
				"DocumentSummariesForm.IsExportedToExternalSystem",
				"Exported to external system");
	}

	/**
	 * Adds bulk options to the inherited print and export actions; a caller must also override
	 * getPrintableDocument, because the base version throws.
	 */
	protected void enablePrintAndExportActualDocumentsOption() {
		getPrintAction().addRowLevelOption(
				I18n.i18n("IssuedInvoicesForm.PrintActualDocumentsOption",
						"Print actual documents"),
				new PrintActualDocumentsRunnable());
		getExportAction().addRowLevelOption(
				I18n.i18n("DocumentSummariesForm.ExportActualDocumentsOption",
						"Export actual documents"),
				new ExportActualDocumentsRunnable());
	}

	public DocumentSummariesFilterForm getFilter() {
		// The cast holds because every constructor passes a DocumentSummariesFilterForm to super.
		return (DocumentSummariesFilterForm) super.getFilter();
	}

	/**
	 * Forwards to the filter form, which decides how the invoice type narrows the rows.
	 */
	protected void setInvoiceType(DocumentType.InvoiceType invoiceType) {
		getFilter().setInvoiceType(invoiceType);
	}

	/**
	 * The base version throws UnsupportedOperationException; subclasses that enable the bulk
	 * options must return the printable document for the given id from this session.
	 */
	protected PrintableDocument getPrintableDocument(Session session,
			long documentId) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	/**
	 * Shared flow for the bulk options: open a session, build one printable for each chosen row,
	 * hand the list to printOrExport, then close the session.
	 */
	protected abstract class AbstractPrintExportActualDocumentsRunnable
			implements Runnable {
		public void run() {
			Session session = HibernateUtils.createSession();
			try {
				List<PrintableDocument> printables = getPrintableDocuments(session);
				// printOrExport runs before the session closes, so the printables can still read
				// data through it.
				printOrExport(printables);
			} finally {
				session.close();
			}
		}

		protected abstract void printOrExport(List<PrintableDocument> printables);

		/**
		 * One printable per summary, in the same order as the rows returned by
		 * getSelectedOrAllDocumentSummaries.
		 */
		private List<PrintableDocument> getPrintableDocuments(Session session) {
			List<DocumentSummary> selectedDocumentSummaries = getSelectedOrAllDocumentSummaries();
			List<PrintableDocument> printables = new LinkedList<PrintableDocument>();
			for (DocumentSummary documentSummary : selectedDocumentSummaries) {
				printables.add(getPrintableDocument(session,
						documentSummary.getDocumentId()));
			}
			return printables;
		}

		@SuppressWarnings("unchecked")
		protected List<DocumentSummary> getSelectedOrAllDocumentSummaries() {
			List<DocumentSummary> selectedDocumentSummaries = (List<DocumentSummary>) getSuperTable()
					.getSelectedObjects();
			if (selectedDocumentSummaries.isEmpty()) {
				selectedDocumentSummaries = getSuperTable()
						.getObjectsAsSortedByUser();
			}
			return selectedDocumentSummaries;
		}
	}

	protected class PrintActualDocumentsRunnable extends
			AbstractPrintExportActualDocumentsRunnable {
		/**
		 * Sends all printables to a single print options form as one array.
		 */
		protected void printOrExport(List<PrintableDocument> printables) {
			OrderPrintUtils
					.printDocumentWithOptionsForm(
							DocumentSummariesForm.this,
							printables.toArray(new PrintableDocument[printables
									.size()]));
		}
	}

	protected class ExportActualDocumentsRunnable extends
			AbstractPrintExportActualDocumentsRunnable {

		/**
		 * Exports all printables in one call and then reports the count, for example "Exported 5
		 * documents" for five rows.
		 */
		protected void printOrExport(List<PrintableDocument> printables) {
			try {
				OrderPrintUtils.exportDocuments(DocumentSummariesForm.this,
						printables);
				JOptionPane
						.showMessageDialog(
								DocumentSummariesForm.this,
								I18n.i18n(
										"DocumentSummariesForm.ExportedDocuments.Message",
										"Exported {0} documents",
										printables.size()));
			} catch (AbortActionException e) {
				// ignore
			}
		}
	}
}
