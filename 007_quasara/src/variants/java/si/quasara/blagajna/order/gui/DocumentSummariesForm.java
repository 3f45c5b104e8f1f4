/*
 * Shows document summaries in a table filtered by DocumentSummariesFilterForm. Row actions print
 * the selected document or record a payment on a selected invoice. Each action opens its own
 * Hibernate session, reloads the entity by the summary's document id and closes the session when
 * it finishes. After a payment, the action patches the summary row so the table updates without a
 * new search. The column list is built once per form from fixed columns plus columns chosen by
 * enabled modules, the default party and the current user. Subclasses can add print and export of
 * actual documents, which go through getPrintableDocument.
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
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.order.gui.edit.AcceptedPaymentForm;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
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

public class DocumentSummariesForm
extends
		JTableAndEditForm<DocumentSummaryForm, DocumentSummary> 
implements
		BigForm {

	public DocumentSummariesForm(){
		this(I18n.i18n("DocumentSummariesForm.Title", "Document summaries"), null);
	}
	
	public DocumentSummariesForm( final String title, DocumentType documentType) {
		this(title, documentType, false);
	}

	
	/**
	 * The columns come from a static method because instance methods cannot be called inside the
	 * super(...) arguments. The filter form receives the same document type as this form.
	 */
	public DocumentSummariesForm(final String title, DocumentType documentType, boolean enableAddAction) {
		super(title, 
				new JSuperTable(getTableColumnProviders()),
				new DocumentSummariesFilterForm(documentType),
				enableAddAction, true, true, false);
		
		// Row action bound to control P. printDocument picks the entity class from the selected
		// row's document type.
		SuperTableAction printAction = new SuperTableAction(
				ActionGroup.EDIT,
				I18n.actionI18n("DocumentSummariesForm.PrintButton",
						"&Print", "control P", "Prints document"), true,
						false, false) {

			@Override
			public void performAction(ActionEvent e) {
				printDocument();
			}
		};
		getSuperTable().addRowAction(printAction);
		
		SuperTableAction paymentAction = new SuperTableAction(
				ActionGroup.EDIT,
				I18n.actionI18n("DocumentSummariesForm.EnterPaymentButton",
						"&Enter Payment", "", "Enters payment for selected invoice"), true,
						false, false) {

			@Override
			public void performAction(ActionEvent e) {
				// The session must stay open while the dialog is shown, because the OK listener
				// saves through it. It is closed in finally once setVisible returns, so the dialog
				// has to block until it is dismissed.
				final Session session = HibernateUtils.createSession();
				try {
					final DocumentSummary summary = getSelectedData();
					// shouldBeEnabled allows this action only for INVOICE rows, so the document id
					// is looked up as an Invoice.
					final Invoice invoice = (Invoice) session.get(Invoice.class, summary.getDocumentId());
					final AcceptedPaymentForm form = new AcceptedPaymentForm(false);
					HibernateUtils.registerSession(form, session);

					// Prefills the amount due as the rounded gross total minus what is already
					// paid. For example, a rounded gross of 100.00 with 40.00 paid gives 60.00.
					form.setAmountDue(invoice.getGrossTotal().round().subtract(invoice.getAmountPaid()));
					form.setDataAndUpdateForm(null);
					OkCancelPanel okCancelPanel = new OkCancelPanel(form);
					final MgDialog dialog = MgWidgetUtils.createDialog(DocumentSummariesForm.this,
							I18n.i18n("DocumentSummariesForm.EnterPaymentDialogTitle",
									"Enter Payment"), true, okCancelPanel);
					okCancelPanel.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Any command other than OK only closes the dialog and leaves the
							// order untouched.
							if ("OK".equals(e.getActionCommand())) {
								Transaction tx = session.beginTransaction();
								Order order = invoice.getOrder();
								
								// The paid total is rounded before the subtraction below, in the
								// same way the gross total was rounded when prefilling. It is
								// rounded only when it is not null.
								Money paidTotal = order.getPaidTotal();
								if (paidTotal != null) {
									paidTotal = paidTotal.round();
								}
								
								Money amountDue = order.getAmountDue();
								// The order's amount due minus its rounded paid total is passed to
								// form.createEvent together with the order and the invoice.
								// replacePayment receives null as its first argument.
								order.replacePayment(
										null, 
										form.createEvent(amountDue.subtract(paidTotal), order, invoice, true), 
										session);
								order.save(session);
								// The transaction is committed before the summary is refreshed, so
								// the table shows only values that were written.
								tx.commit();
								
								// update payment methods and amount paid
								Set<String> paymentMethods = new LinkedHashSet<>();
								for (AcceptedPayment acceptedPayment : invoice.getAcceptedPayments()) {
									paymentMethods.add(acceptedPayment.getPaymentMethod().getName());
								}
								
								summary.setAmountPaid(invoice.getAmountPaid());
								summary.setPaymentMethods(StringUtils.build(paymentMethods, ", "));
								// Updates this one row in place instead of rerunning the filter
								// query.
								getSuperTable().updateObject(summary);
							}
							dialog.dispose();
						}
					});
					dialog.setVisible(true);
				} finally {
					session.close();
				}
			}

			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				// Requires a selected row whose type is INVOICE, the type the filter form's
				// invoice query sets.
				return super.shouldBeEnabled(table) && getSelectedData() != null &&	
						getSelectedData().getDocumentType() == DocumentType.INVOICE;
			}
		};
		getSuperTable().addRowAction(paymentAction);
		
		getSuperTable().setRowDecorator(new TableRowDecorator() {
			
			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				DocumentSummary summary = (DocumentSummary) rowData;
				// Cancelled documents are drawn in the cancelled-row colour. Every other row gets
				// null.
				return summary.isCancelled() ? AdvantikConstants.CANCELLED_ROW_COLOR : null;
			}
		});
	}

	/**
	 * Loads the entity that matches the selected row's document type by its id and opens the print
	 * options form for it. Any other document type does nothing. The session is closed only after
	 * the print call returns.
	 */
	private void printDocument() {
		final Session session = HibernateUtils.createSession();
		try {
			final DocumentSummary summary = getSelectedData();
			switch (summary.getDocumentType()) {
			case INVOICE:
				Invoice invoice = (Invoice) session.get(Invoice.class, summary.getDocumentId());
				OrderPrintUtils.printDocumentWithOptionsForm(this, invoice);
				break;
			case DISPATCH_DOCUMENT:
				DispatchDocument dispatchDocument = (DispatchDocument) session.get(DispatchDocument.class, summary.getDocumentId());
				OrderPrintUtils.printDocumentWithOptionsForm(this, dispatchDocument);
				break;
			case QUOTATION:
				Quotation quotation = (Quotation) session.get(Quotation.class, summary.getDocumentId());
				OrderPrintUtils.printDocumentWithOptionsForm(this, quotation);
				break;
			case ADVANCE_PAYMENT:
				AdvancePaymentDocument advancePaymentDocument = (AdvancePaymentDocument) session.get(
						AdvancePaymentDocument.class, summary.getDocumentId());
				OrderPrintUtils.printDocumentWithOptionsForm(this, advancePaymentDocument);
				break;
			default:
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
	 * The order of this list is the column order: the fixed columns come first, then columns
	 * appended depending on enabled modules, the default party and the current user. The net,
	 * gross, paid and payment difference Money columns are summable. The settings are read each
	 * time a form is constructed, so a setting change shows only in forms built after it.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		List<AbstractTableColumnProvider> columnProviders = new ArrayList<>();
		
		// In a restaurant setup the sales agent column is labelled as waiter, but it still reads
		// salesAgentName.
		columnProviders.addAll(Arrays.asList(new AbstractTableColumnProvider[] {
				new PropertyPathTableColumnProvider(
						I18n.i18n("DocumentSummariesForm.Number", "Document number"),
						DocumentNumber.class, "documentNumber"),

				new PropertyPathTableColumnProvider(
						I18n.i18n("DocumentSummariesForm.IssuedDate",
								"Issued date"), Date.class,
						"documentTimestamp"),
				
				new PropertyPathTableColumnProvider(
						I18n.i18n("DocumentSummariesForm.Type",
								"Document Type"), DocumentSummary.DetailedDocumentType.class,
						"detailedDocumentType"),
				
				new PropertyPathTableColumnProvider(
						I18n.i18n("DocumentSummariesForm.PurchaserName",
								"Purchaser"), String.class, "purchaserName"),

				new PropertyPathTableColumnProvider(
						I18n.i18n("DocumentSummariesForm.DeliveryReceiverName",
								"Delivery receiver"), String.class, "deliveryReceiverName", false),

				
				new PropertyPathTableColumnProvider(
						OrganizationUnitSettings.getInstance().isRestaurant() //is restaurant?
						? I18n.i18n("DocumentSummariesForm.WaiterName",
								"Waiter") 
								: I18n.i18n("DocumentSummariesForm.SalesAgentName",
										"Sales agent"), String.class, "salesAgentName"),

				new PropertyPathTableColumnProvider(
						I18n.i18n("DocumentSummariesForm.NetInvoicedAmount",
								"Net invoiced amount"),
								Money.class, "netDocumentAmount", new MgTableCellRenderer()).makeSummable(),

				new PropertyPathTableColumnProvider(
						I18n.i18n("DocumentSummariesForm.GrossInvoicedAmount",
								"Gross invoiced amount"),
								Money.class, "grossDocumentAmount", new MgTableCellRenderer()).makeSummable(),

				new PropertyPathTableColumnProvider(
						I18n.i18n("DocumentSummariesForm.TotalAmountPaid",
								"Total amount paid"), Money.class, "amountPaid")
								.makeSummable(),

						new PropertyPathTableColumnProvider(
								I18n.i18n("DocumentSummariesForm.PaymentDifference",
										"Payment difference"), Money.class, "paymentDifference")
										.makeSummable(),

										new PropertyPathTableColumnProvider(
												I18n.i18n("DocumentSummariesForm.PaymentMethods",
														"Payment methods"), String.class,
														"paymentMethods"),

														new PropertyPathTableColumnProvider(
																I18n.i18n("DocumentSummariesForm.ServicePoints",
																		"Service points"), String.class,
																		"servicePoints"),

																		new PropertyPathTableColumnProvider(
																				I18n.i18n("DocumentSummariesForm.OrderComment",
																						"Order comment"), String.class,
																						"orderComment"),

																						new PropertyPathTableColumnProvider(
																								I18n.i18n("DocumentSummariesForm.CreditNoteConfirmationDate",
																										"Credit note confirmation date"), Date.class,
																										"creditNoteConfirmationDate",
																										new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false),

																										new PropertyPathTableColumnProvider(
																												I18n.i18n("DocumentSummariesForm.DispatchFromDate",
																														"Dispatch from date"), Date.class,
																														"dispatchFromDate",
																														new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false),
																														
																														new PropertyPathTableColumnProvider(
																																I18n.i18n("DocumentSummariesForm.DispatchToDate",
																																		"Dispatch to date"), Date.class,
																																		"dispatchToDate",
																																		new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false),
																																		
																																		new PropertyPathTableColumnProvider(
																																				I18n.i18n("DocumentSummariesForm.paymentDueDate",
																																						"Payment due date"), Date.class,
																																						"paymentDueDate",
																																						new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false)
			}));
						
						// Two extra text columns, jir and zki, are added only when the
						// FISCALISATION_CRO module is enabled.
						if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
							columnProviders.add(new PropertyPathTableColumnProvider(
									I18n.i18n("DocumentSummariesForm.jir",
											"JIR"), String.class,
											"jir", false));
							
							columnProviders.add(new PropertyPathTableColumnProvider(
									I18n.i18n("DocumentSummariesForm.ZKI",
											"Zaš.kod"), String.class,
											"zki", false));
						}
						
						// The special invoice type column is added only with the FISCALISATION_AUT
						// module.
						if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
							columnProviders.add(new PropertyPathTableColumnProvider(
									I18n.i18n("DocumentSummariesForm.SpecialInvoiceType",
											"Special invoice type"), SpecialInvoiceType.class,
											"specialInvoiceType", false));
						}
						
						columnProviders.add(new PropertyPathTableColumnProvider(
								I18n.i18n("DocumentSummariesForm.Copies",
										"Copies"), Integer.class,
										"printCount", false));
						
						// The tax reference columns appear only when the default party is in
						// Slovenia. The technically voided column also requires a hardcoded
						// current user.
						if (Party.isDefaultPartyInSlovenia()) {
							columnProviders.add(new PropertyPathTableColumnProvider(
									I18n.i18n("DocumentSummariesForm.Eor",
											"EOR"), String.class,
											"taxReference", false));
							columnProviders.add(new PropertyPathTableColumnProvider(
									I18n.i18n("DocumentSummariesForm.Zoi",
											"Zoi"), String.class,
											"protectedTaxReference", false));
							
							if (User.currentUser().isHardcoded()) {
								columnProviders.add(new PropertyPathTableColumnProvider(
										I18n.i18n("DocumentSummariesForm.TechnicallyVoided",
												"Technically voided"), Boolean.class,
												"technicallyVoided", true));
							}
						}
						
						// The eInvoice column depends on a check on the default party.
						if (Party.defaultParty().isQuasara()) {
							columnProviders.add(new PropertyPathTableColumnProvider(
									I18n.i18n("OrganizationsForm.eInvoiceOptionColumn",
											"eInvoice"), String.class,
											"eInvoiceOptionText"));
						}
						
						// These last two columns are always added, after every conditional one.
						columnProviders.add( new PropertyPathTableColumnProvider(
								I18n.i18n("DocumentSummariesForm.IsExportedToAccounting",
										"Exported to accounting"), Boolean.class,
										"isExportedToAccounting", false));
						
						columnProviders.add( new PropertyPathTableColumnProvider(
								I18n.i18n("DocumentSummariesForm.HasValidInvoice",
										"Has valid invoice"), Boolean.class,
										"hasIssuedInvoice", false));
						
						return columnProviders;
	}
	
	/**
	 * Adds print and export options that load each row's actual document through
	 * getPrintableDocument. This class's version of that method throws
	 * UnsupportedOperationException, so a subclass that calls this must override it.
	 */
	protected void enablePrintAndExportActualDocumentsOption() {
		getPrintAction().addRowLevelOption(
				I18n.i18n("IssuedInvoicesForm.PrintActualDocumentsOption",
						"Print actual documents"), new PrintActualDocumentsRunnable());
		getExportAction().addRowLevelOption(
				I18n.i18n("DocumentSummariesForm.ExportActualDocumentsOption",
						"Export actual documents"), new ExportActualDocumentsRunnable());
	}
	
	@Override
	public DocumentSummariesFilterForm getFilter() {
		// The cast matches the DocumentSummariesFilterForm that the constructor passes to super.
		return (DocumentSummariesFilterForm) super.getFilter();
	}
	
	protected void setInvoiceType(DocumentType.InvoiceType invoiceType) {
		getFilter().setInvoiceType(invoiceType);
	}
	
	/**
	 * Hook for the actual-document options. A subclass returns the printable for a document id,
	 * loaded with the session it is given.
	 */
	protected PrintableDocument getPrintableDocument(Session session, long documentId) {
		throw new UnsupportedOperationException("Not implemented!");
	}
	
	protected class PrintActualDocumentsRunnable extends AbstractPrintExportActualDocumentsRunnable {

		protected PrintActualDocumentsRunnable() {
			super();
		}

		@Override
		protected void printOrExport(List<PrintableDocument> printables) {
			OrderPrintUtils.printDocumentWithOptionsForm(DocumentSummariesForm.this,
					printables.toArray(new PrintableDocument[printables.size()]));
		}
	}
	
	protected class ExportActualDocumentsRunnable extends AbstractPrintExportActualDocumentsRunnable {

		protected ExportActualDocumentsRunnable() {
			super();
		}
		@Override
		protected void printOrExport(List<PrintableDocument> printables) {
			// The exported count is shown only when the export completes. An AbortActionException
			// skips the message without any notice.
			try {
				OrderPrintUtils.exportDocuments(DocumentSummariesForm.this, printables);
				JOptionPane.showMessageDialog(DocumentSummariesForm.this,
						I18n.i18n("DocumentSummariesForm.ExportedDocuments.Message",
								"Exported {0} documents", new Object[] { printables.size() }));
				
			} catch (AbortActionException e) {
				// ignore
			}
		}
	}
	
	/**
	 * Shared flow for both options: run opens a session, builds the printables, hands them to
	 * printOrExport and closes the session afterwards. printOrExport must therefore finish using
	 * the documents before it returns.
	 */
	protected abstract class AbstractPrintExportActualDocumentsRunnable implements Runnable {
		@Override
		public void run() {
			Session session = HibernateUtils.createSession();
			try {
				List<PrintableDocument> printables = getPrintableDocuments(session);
				printOrExport(printables);
			} finally {
				session.close();
			}
		}
		
		protected abstract void printOrExport(List<PrintableDocument> printables);

		private List<PrintableDocument> getPrintableDocuments(Session session) {
			// Builds one printable per summary, in the order the summaries are given.
			List<DocumentSummary> selectedDocumentSummaries = getSelectedOrAllDocumentSummaries();
			List<PrintableDocument> printables = new LinkedList<>();
			for (DocumentSummary documentSummary : selectedDocumentSummaries) {
				printables.add(getPrintableDocument(session,
						documentSummary.getDocumentId()));
			}
			return printables;
		}
		
		@SuppressWarnings("unchecked")
		protected List<DocumentSummary> getSelectedOrAllDocumentSummaries() {
			List<DocumentSummary> selectedDocumentSummaries =
					(List<DocumentSummary>) getSuperTable().getSelectedObjects();
			if (selectedDocumentSummaries.isEmpty()) {
				selectedDocumentSummaries =
						getSuperTable().getObjectsAsSortedByUser();
			}
			return selectedDocumentSummaries;
		}
	}
}
