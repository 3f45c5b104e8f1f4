/*
 * Edits an invoice that belongs to the sales order of a SalesOrderForm. The invoice fields live in
 * an InvoiceFieldsForm and, in edit mode, the lines live in a SalesOrderLinesTable. updateForm
 * fills the fields with defaults for a new invoice or with the values of an existing one.
 * updateData either issues a new invoice through the order or writes the edited values back, and
 * recalculates totals in both cases. Sales book mode adds its own number checks, and for the
 * Slovenian default party the date and number of a persistent invoice are locked.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.BankTransferReferenceGeneratorFactory;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.EInvoiceOption;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.fiscalisation.cro.CroTaxReference;

public class InvoiceForm extends DocumentEventForm<Invoice> {

	/**
	 * This provider and linesTable exist only when the form is built in edit mode. updateForm with
	 * a non-null invoice therefore needs a form built that way.
	 */
	private MyDiscountDataProvider discountDataProvider;
	private SalesOrderForm salesOrderForm;
	private SalesOrderLinesTable linesTable;
	private InvoiceFieldsForm invoiceFieldsForm;
	/**
	 * The order's predefined invoice description. isModified compares against it while no invoice
	 * exists yet.
	 */
	private String defaultDescription;
	private boolean isSalesBookMode;

	public InvoiceForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
		this(salesOrderForm, isAddMode, false);
	}

	public InvoiceForm(SalesOrderForm salesOrderForm, boolean isAddMode, boolean isSalesBookMode) {
		setLayout(new BorderLayout(5, 5));
		this.isSalesBookMode = isSalesBookMode;

		//invoice fields
		invoiceFieldsForm = new InvoiceFieldsForm(isSalesBookMode);
		add(invoiceFieldsForm);

		//get or create session
		salesOrderForm.findOrCreateSession();
		// Assigned before the description is read, because getSalesOrder goes through this field.
		this.salesOrderForm = salesOrderForm;

		this.defaultDescription = getSalesOrder().getPredefinedInvoiceDescription();
		if (!isAddMode) {
			//discountDataProvider
			discountDataProvider = new MyDiscountDataProvider(
				salesOrderForm.getOrderLinesForm().getDiscountDataProvider());
			//lines table for invoice lines (only in edit mode)
			linesTable = new SalesOrderLinesTable(salesOrderForm.getDispatchDateProvider(), discountDataProvider);
			linesTable.setName("InvoiceForm.LinesTable");
			setLinesTable(linesTable);
		}
	}

	protected SalesOrder getSalesOrder() {
		return salesOrderForm.getSalesOrder();
	}

	protected PartySummary getPurchaser() {
		return salesOrderForm.getPurchaser();
	}

	@Override
	public void updateForm(Invoice data) {
		super.updateForm(data);

		// A null invoice means a new one is being prepared, so the fields get defaults. Payment
		// due days come from the purchaser's customer, or from the organisation default. The
		// dispatch interval is the order's own, or one ending at the new invoice timestamp. The
		// invoice serves as a dispatch document only when the order has no valid dispatch
		// documents.
		if (data == null) {
			PartySummary purchaser = getPurchaser();
			int paymentDueDays = purchaser != null && purchaser.getParty().getCustomer() != null
				? purchaser.getParty().getCustomer().getPaymentDueDaysOrDefault()
				: OrganizationUnitSettings.getInstance().getDefaultPaymentDueDays();
			Date invoiceTimestamp = Invoice.createNewInvoiceTimestamp();
			SalesOrder order = getSalesOrder();
			DateTimeInterval dispatchDateInterval = order == null ? null : order.findDispatchDateInterval();
			if (dispatchDateInterval == null) {
				dispatchDateInterval = new DateTimeInterval(null, invoiceTimestamp);
			}
			boolean serveAsDispatchDocument = order == null || order.getValidDispatchDocuments().isEmpty();
			PaymentReference paymentReference = null;
			boolean paymentReferenceEditable = true;
			// When a bank transfer reference generator exists, the reference field starts empty
			// and read-only, and updateData ignores whatever it holds.
			if (BankTransferReferenceGeneratorFactory.getGenerator() != null) {
				paymentReference = null;
				paymentReferenceEditable = false;
			}
			Party vendorParty = order == null ? null : order.getVendorParty();
			invoiceFieldsForm.updateForm(paymentDueDays, dispatchDateInterval, defaultDescription, invoiceTimestamp, serveAsDispatchDocument,
				serveAsDispatchDocument, null, paymentReference, paymentReferenceEditable, null, null, vendorParty, null);
		} else {
			// The checkbox stays enabled only if this invoice already serves as a dispatch
			// document or the order has no valid dispatch document.
			boolean serveAsDispatchDocumentCheckBoxEnabled = data.isServeAsDispatchDocument() || getSalesOrder().getValidDispatchDocuments().isEmpty();
			String taxReference = data.getTaxReference();
			String protectedTaxId = null;

			// For the Slovenian default party, the protected id is read directly from the invoice.
			// Otherwise a non-empty tax reference is parsed as a CroTaxReference and split into
			// its getJir and getZascitniKod values.
			if (Party.isDefaultPartyInSlovenia()) {
				protectedTaxId = data.getProtectedTaxReference();
			} else if (taxReference != null && !taxReference.isEmpty()) {
				CroTaxReference croTaxReference = new CroTaxReference(taxReference);
				taxReference = croTaxReference.getJir();
				protectedTaxId = croTaxReference.getZascitniKod();
			}
			invoiceFieldsForm.updateForm(data.getPaymentDueDays(), data.getDispatchDateInterval(), data.getDescription(),
				data.getDocumentTimestamp(), data.isServeAsDispatchDocument(), serveAsDispatchDocumentCheckBoxEnabled, data.getNumber(),
				data.getPaymentReference(), false, taxReference, protectedTaxId, data.getOrder().getVendorParty(), data.getSpecialInvoiceType());

			discountDataProvider.setInvoice(data);
		}

		//update lines table
		if (data != null) {
			Invoice invoice = data.getInvoice();
			linesTable.setListModel(new MutableListModelListImpl(invoice.getOrderLines()));
		}
	}

	protected void setLinesTable(JComponent linesTable) {
		invoiceFieldsForm.setLinesTable(linesTable);
	}

	@Override
	public Invoice updateData(Invoice data) {
		SalesOrder order = getSalesOrder();

		String salesBookSerialNumber = invoiceFieldsForm.getSalesBookSerialNumber();
		String salesBookSetNumber = invoiceFieldsForm.getSalesBookSetNumber();
		String salesBookInvoiceNumber = invoiceFieldsForm.getSalesBookInvoiceNumber();

		// Sales book data is validated before anything is issued, so a bad number throws a
		// UserException and leaves the order untouched. saveFieldsState runs only after validation
		// passes.
		if (isSalesBookMode) {
			validateSalesBookData(salesBookSerialNumber, salesBookSetNumber, salesBookInvoiceNumber);
			invoiceFieldsForm.saveFieldsState();
		}

		// Null when no number was entered, which keeps an existing invoice's current number.
		DocumentNumber invoiceNumber = invoiceFieldsForm.isNumberEntered() ? invoiceFieldsForm.getInvoiceNumber() : null;
		// With a reference generator present, the typed reference is dropped, matching the
		// read-only field set up in updateForm.
		PaymentReference paymentReference = BankTransferReferenceGeneratorFactory.getGenerator() == null ?
			invoiceFieldsForm.getPaymentReference() : null;
		if (data == null) { //issue data to be stored
			if (isSalesBookMode) {
				data = order.issueInvoiceForSalesBook(invoiceFieldsForm.getInvoiceDate(), invoiceFieldsForm.getDescription());
				data.setSalesBookSerialNumber(salesBookSerialNumber);
				data.setSalesBookSetNumber(salesBookSetNumber);
				data.setSalesBookInvoiceNumber(salesBookInvoiceNumber);
			} else {

				data = order.issueInvoice(invoiceFieldsForm.getInvoiceDate(), invoiceNumber, paymentReference,
					invoiceFieldsForm.getPaymentDueDays(), invoiceFieldsForm.getDispatchDateInterval(),
					invoiceFieldsForm.getDescription(), invoiceFieldsForm.isServeAsDispatchDocument());
			}
		} else {

			// The dialog only informs the user, and the edit still goes ahead.
			if ((data).isExportedToAccounting()) {
				MgOptionPane.showConfirmDialog(this,
					I18n.i18n("InvoiceForm.ModifiedExportedInvoiceDialog.Message",
						"You modified an invoice that is already exported to accounting."),
					I18n.i18n("InvoiceForm.ModifiedExportedInvoiceDialog.Title", "Exported invoice"),
					MgOptionPane.OptionType.OK_OPTION);
			}
			// Runs before any setter, so a forbidden date or number change throws before the
			// invoice has been altered.
			validateZdavp2fChangeAllowed(data);
			data.setDescription(invoiceFieldsForm.getDescription());
			data.setPaymentDueDays(invoiceFieldsForm.getPaymentDueDays());
			data.setDocumentTimestamp(invoiceFieldsForm.getInvoiceDate());
			data.setDispatchDateInterval(invoiceFieldsForm.getDispatchDateInterval());
			if (invoiceNumber != null) {
				data.setNumber(invoiceNumber);
			}
			if (paymentReference != null) {
				data.setPaymentReference(paymentReference, true);
			}
			data.setServeAsDispatchDocument(invoiceFieldsForm.isServeAsDispatchDocument());
		}
		data.recalculateTotals();
		return data;
	}

	/**
	 * Checks run in order. Entry is refused on a replication slave that is not also the master.
	 * The serial number must be exactly 12 characters and the set number exactly 2. The invoice
	 * number must be 1 to 20 characters, so a 21-character number fails.
	 */
	private void validateSalesBookData(String salesBookSerialNumber, String salesBookSetNumber, String salesBookInvoiceNumber) {
		if (!ReplicationUtils.isReplicationMaster() && ReplicationUtils.isReplicationSlave()) {
			throw new UserException(I18n.i18n("Invoice.salesBookInvoiceCanNotBeEnterOnReplicationSlave",
				"Sales book invoices can not be entered on replication slaves."));
		}
		if (salesBookSerialNumber.length() != 12) {
			throw new UserException(I18n.i18n("Invoice.salesBookSerialNumberIsMandatory",
				"Sales book serial number is mandatory. It must be 12 chars long."));
		}
		if (salesBookSetNumber.length() != 2) {
			throw new UserException(I18n.i18n("Invoice.salesBookSetNumberIsMandatory",
				"Sales book set number is mandatory. It must be 2 chars long."));
		}
		if (salesBookInvoiceNumber.isEmpty() || salesBookInvoiceNumber.length() > 20) {
			throw new UserException(I18n.i18n("Invoice.salesBookInvoiceNumberIsMandatory",
				"Sales book invoice number is mandatory. It should be 1 - 20 chars long."));
		}
	}

	/**
	 * Applies only to persistent invoices of the Slovenian default party. Dates are compared
	 * truncated to the minute: moving 10:15:07 to 10:15:59 passes, while 10:16:00 fails. Hardcoded
	 * users may change the date, but no user may change an entered number.
	 */
	public void validateZdavp2fChangeAllowed(Invoice invoice) {
		DocumentNumber invoiceNumber = invoiceFieldsForm.isNumberEntered() ? invoiceFieldsForm.getInvoiceNumber() : null;
		if (Party.isDefaultPartyInSlovenia()) {
			if (HibernateUtils.isPersistent(invoice)) {
				if (!User.currentUser().isHardcoded()) {
					if (!DateUtils.truncToMinute(invoice.getDocumentTimestamp())
						.equals(DateUtils.truncToMinute(invoiceFieldsForm.getInvoiceDate()))) {
						throw new UserException(I18n.i18n("Invoice.couldNotEditInvoiceDate", "Invoice date can not be altered."));
					}
				}
				if (invoiceNumber != null && !invoice.getNumber().equals(invoiceNumber)) {
					throw new UserException(I18n.i18n("Invoice.couldNotEditInvoiceNumber", "Invoice number can not be altered."));
				}
			}
		}
	}

	@Override
	public boolean isModified(Invoice data) {
		// For a new invoice, only an entered number or a description different from the order's
		// default counts as a change.
		if (data == null) {
			return invoiceFieldsForm.isInvoiceNumberEntered()
				|| ObjectUtils.isDifferent(invoiceFieldsForm.getDescription(), defaultDescription);
		}
		return ObjectUtils.isDifferent(data.getPaymentDueDays(), invoiceFieldsForm.getPaymentDueDays())
			|| ObjectUtils.isDifferent(data.getDispatchDateInterval(), invoiceFieldsForm.getDispatchDateInterval())
			|| invoiceFieldsForm.isNumberModified(data.getNumber())
			|| ObjectUtils.isDifferent(data.getPaymentReference(), invoiceFieldsForm.getPaymentReference())
			|| data.isServeAsDispatchDocument() != invoiceFieldsForm.isServeAsDispatchDocument()
			|| ObjectUtils.isDifferent(data.getDocumentTimestamp(), invoiceFieldsForm.getInvoiceDate())
			|| ObjectUtils.isDifferent(invoiceFieldsForm.getDescription(), data.getDescription());
	}

	/**
	 * Validates the number first, then the other fields. Finally it checks that neither the
	 * invoice date nor the dispatch interval falls in a period locked for the vendor party.
	 */
	@Override
	public void assertFormDataValid(Invoice data) {
		//Invoice number
		invoiceFieldsForm.getNumberField().validateInput("Invoice", data);
		invoiceFieldsForm.assertFormDataValid();
		//validate that invoice date is not in locked date range
		DataLockingUtils.assertNotLocked(salesOrderForm.getVendorParty(), invoiceFieldsForm.getInvoiceDate());
		DataLockingUtils.assertNotLocked(salesOrderForm.getVendorParty(), invoiceFieldsForm.getDispatchDateInterval());
	}

	@Override
	public boolean confirmCancel() {
		// A group invoice only gets an informational dialog and false is returned, so it is never
		// voided on its own here.
		if (isGroupInvoice()) {
			MgOptionPane.showConfirmDialog(this,
				I18n.i18n("InvoiceForm.CannotVoidGroupInvoice",
					"Invoice {0} cannot be voided, since it is a group invoice. Please void the whole order.",
					invoiceFieldsForm.getInvoiceNumber().getFullNumber()), null,
				MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE);
			return false;
		}
		return MgOptionPane.showConfirmDialog(this,
			I18n.i18n("InvoiceForm.CancelInvoiceMessage", "Are you sure you want to void invoice {0}?",
				invoiceFieldsForm.getInvoiceNumber().getFullNumber()),
			I18n.i18n("InvoiceForm.VoidInvoice.Title", "Void invoice?"),
			MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES;
	}

	@Override
	public boolean isEDocumentPossible() {
		return true;
	}

	@Override
	public boolean isEDocumentEnabled() {
		// Enabled only when the purchaser has a customer whose e-invoice option is not
		// NO_E_INVOICE.
		return getPurchaser() != null && getPurchaser().getParty().getCustomer() != null
			&& !getPurchaser().getParty().getCustomer().getEInvoiceOption().equals(EInvoiceOption.NO_E_INVOICE);
	}

	private boolean isGroupInvoice() {
		return salesOrderForm.getSalesOrderType() == SalesOrderType.GROUP;
	}

	public boolean isServeAsDispatchDocument() {
		return invoiceFieldsForm.isServeAsDispatchDocument();
	}

	@Override
	public boolean canDocumentBeVoided(Invoice invoice) {
		return !invoice.isCancelled(); //group invoices can be voided from salesOrderForm
	}

	@Override
	public boolean canDocumentBeRestored(Invoice invoice) {
		return false;
	}

	public InvoiceFieldsForm getInvoiceFieldsForm() {
		return invoiceFieldsForm;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		invoiceFieldsForm.setEnabled(enabled);
	}

	@Override
	public EDocumentButtonTextProvider getEDocumentButtonTextProvider() {
		Customer customer = getPurchaser() != null ? getPurchaser().getParty().getCustomer() : null;
		if (customer != null) {
			// The customer is refreshed from its session first, so the option read below reflects
			// the stored value rather than the in-memory copy.
			customer.getSession().refresh(customer);
			final EInvoiceOption eInvoiceOption = customer.getEInvoiceOption();
			return new DefaultEDocumentButtonTextProvider() {
				@Override
				public String getText(boolean isEnabled) {
					// Only the mail option swaps the button text key. Every other option keeps the
					// default text.
					return eInvoiceOption == EInvoiceOption.E_INVOICE_VIA_MAIL
						? "MultiDocumentEventForm.EInvoiceEmailButton" : super.getText(isEnabled);
				}
			};
		} else {
			// Without a customer, the provider returns the no-customer info message key.
			return new DefaultEDocumentButtonTextProvider() {
				@Override
				public String getInfoMessage() {
					return "MultiDocumentEventForm.EInvoiceNoCustomerSelected.Text";
				}
			};
		}
	}

	/**
	 * Serves discounts to the invoice lines table. A cancelled invoice shows its own stored
	 * discount, and any other invoice shows the order form's current discounts. setInvoice must be
	 * called before use, which updateForm does for an existing invoice.
	 */
	private static class MyDiscountDataProvider implements SalesOrderLinesTable.DiscountDataProvider {

		private final SalesOrderLinesTable.DiscountDataProvider orderDiscountDataProvider;
		private Invoice invoice;

		public MyDiscountDataProvider(SalesOrderLinesTable.DiscountDataProvider orderDiscountDataProvider) {
			this.orderDiscountDataProvider = orderDiscountDataProvider;
		}

		public void setInvoice(Invoice invoice) {
			this.invoice = invoice;
		}

		@Override
		public Discount getDiscount() {
			return invoice.isCancelled() ? invoice.getDiscount() : orderDiscountDataProvider.getDiscount();
		}

		@Override
		public List<Discount> getDiscounts() {
			if (invoice.isCancelled()) {
				// A cancelled invoice without a discount yields an empty list rather than a list
				// holding null.
				return invoice.getDiscount() == null ? Collections.emptyList() : Collections.singletonList(invoice.getDiscount());
			} else {
				return orderDiscountDataProvider.getDiscounts();
			}
		}
	}
}
