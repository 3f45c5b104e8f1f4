/*
 * Shows and edits one invoice of a sales order inside a SalesOrderForm, whose session, order,
 * purchaser and vendor it reads. updateForm fills the nested InvoiceFieldsForm with defaults for a
 * new invoice (null data) or with a stored invoice's values. updateData then either issues a new
 * invoice from the order or writes the edited fields back, and recalculates totals in both cases.
 * isModified, assertFormDataValid and the validation helpers guard that save path. updateForm also
 * sets isPaid, hasAdyenRelatedProducts and paymentWithSlip, so the payment queries answer for the
 * last invoice loaded.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.PaymentPlatformMgInternalService;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.AcceptedPayment;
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

/**
 * Document form for issuing and editing an invoice of a sales order.
 */
public class InvoiceForm extends DocumentEventForm<Invoice> {

	/**
	 * Created together with linesTable only when the form is built with isAddMode false;
	 * updateForm with non-null data uses both, so that case needs an edit-mode form.
	 */
	private MyDiscountDataProvider discountDataProvider;
	private SalesOrderForm salesOrderForm;
	private SalesOrderLinesTable linesTable;
	private InvoiceFieldsForm invoiceFieldsForm;
	/**
	 * The order's predefined invoice description, read once in the constructor; it pre-fills a new
	 * invoice and is the baseline isModified compares against when there is no invoice yet.
	 */
	private String defaultDescription;
	/**
	 * Makes updateData validate the three sales-book numbers and issue through
	 * issueInvoiceForSalesBook.
	 */
	private boolean isSalesBookMode;

	/**
	 * If AcceptedPayment with SLIP is associated with order associated with this invoice. If present
	 * then slip can be used during payment together with invoice.
	 */
	private AcceptedPayment paymentWithSlip = null;
	/**
	 * Reset to false for a new invoice and copied from the loaded invoice otherwise; a paid
	 * invoice turns off Adyen fund transfer.
	 */
	private boolean isPaid = false;
	private boolean hasAdyenRelatedProducts = false;

	/**
	 * Same as the three-argument constructor with sales-book mode off.
	 */
	public InvoiceForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
		this(salesOrderForm, isAddMode, false);
	}

	/**
	 * The order's session is ensured before the order is read for its default description; the
	 * lines table exists only when editing an existing invoice.
	 */
	public InvoiceForm(SalesOrderForm salesOrderForm, boolean isAddMode, boolean isSalesBookMode) {
		setLayout(new BorderLayout(5, 5));

		this.isSalesBookMode = isSalesBookMode;

		invoiceFieldsForm = new InvoiceFieldsForm(isSalesBookMode);
		add(invoiceFieldsForm);

		salesOrderForm.findOrCreateSession();
		this.salesOrderForm = salesOrderForm;
		defaultDescription = getSalesOrder().getPredefinedInvoiceDescription();
		if (!isAddMode) {
			discountDataProvider = new MyDiscountDataProvider(salesOrderForm.getOrderLinesForm().getDiscountDataProvider());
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

		if (data == null) {
			PartySummary purchaser = getPurchaser();
			int paymentDueDays;
			// Due days come from the purchaser's customer when there is one, otherwise from the
			// organization-unit default.
			if (purchaser != null && purchaser.getParty().getCustomer() != null) {
				paymentDueDays = purchaser.getParty().getCustomer().getPaymentDueDaysOrDefault();
			} else {
				paymentDueDays = OrganizationUnitSettings.getInstance().getDefaultPaymentDueDays();
			}
			Date invoiceTimestamp = Invoice.createNewInvoiceTimestamp();
			SalesOrder order = getSalesOrder();
			DateTimeInterval dispatchDateInterval = order == null ? null : order.findDispatchDateInterval();
			// With no dispatch interval on the order, the interval has an open start and ends at
			// the new invoice's timestamp.
			if (dispatchDateInterval == null) {
				dispatchDateInterval = new DateTimeInterval(null, invoiceTimestamp);
			}
			// The invoice serves as dispatch document, with the checkbox enabled, only when there
			// is no order or the order has no valid dispatch documents.
			boolean serveAsDispatchDocument = order == null || order.getValidDispatchDocuments().isEmpty();

			PaymentReference paymentReference = null;
			boolean paymentReferenceEditable = true;
			// When a bank transfer reference generator is configured, the field stays empty and
			// read-only; updateData likewise passes no reference in that case.
			if (BankTransferReferenceGeneratorFactory.getGenerator() != null) {
				paymentReference = null;
				paymentReferenceEditable = false;
			}

			Party vendorParty = order == null ? null : order.getVendorParty();

			hasAdyenRelatedProducts = order != null && PaymentPlatformMgInternalService.orderContainsAdyenRelatedProduct(order);

			// Orders with Adyen-related products override the due days with the day difference
			// from the end of today to the end of the current month.
			if (hasAdyenRelatedProducts) {
				Date now = DateUtils.now();
				paymentDueDays = DateUtils.getDaysDiff(DateUtils.getEndOfTheDay(now), DateUtils.getEndOfMonth(now));
			}

			invoiceFieldsForm.updateForm(paymentDueDays, dispatchDateInterval, defaultDescription, invoiceTimestamp,
							serveAsDispatchDocument, serveAsDispatchDocument, null, paymentReference, paymentReferenceEditable, null, null, vendorParty, null);
			isPaid = false;
		} else {
			// The checkbox stays enabled if the invoice already serves as dispatch document, so it
			// can be unchecked, or if the order has no valid dispatch documents.
			boolean serveAsDispatchDocumentCheckBoxEnabled = data.isServeAsDispatchDocument() || getSalesOrder().getValidDispatchDocuments().isEmpty();
			String taxReference = data.getTaxReference();
			String protectedTaxId = null;
			// The protected tax reference is shown only when the default party is in Slovenia.
			if (Party.isDefaultPartyInSlovenia()) {
				protectedTaxId = data.getProtectedTaxReference();
			}

			// An initializing VAT invoice is shown read-only.
			invoiceFieldsForm.setEnabled(!data.isInitializingVatInvoice());
			invoiceFieldsForm.updateForm(data.getPaymentDueDays(), data.getDispatchDateInterval(),
					data.getDescription(), data.getDocumentTimestamp(), data.isServeAsDispatchDocument(),
					serveAsDispatchDocumentCheckBoxEnabled, data.getNumber(), data.getPaymentReference(),
					false, taxReference, protectedTaxId, data.getOrder().getVendorParty(), data.getSpecialInvoiceType());
			// Lets the lines table show a cancelled invoice's own discount instead of the order's
			// current one.
			discountDataProvider.setInvoice(data);

			isPaid = data.getInvoice().isPaid();
			hasAdyenRelatedProducts = PaymentPlatformMgInternalService.orderContainsAdyenRelatedProduct(data.getOrder());
		}

		// Lines and the slip payment are loaded only for an existing invoice; a new invoice keeps
		// the previous paymentWithSlip value.
		if (data != null) {
			Invoice invoice = data.getInvoice();
			linesTable.setListModel(new MutableListModelListImpl(invoice.getOrderLines()));
			paymentWithSlip = invoice.getPaymentWithSlip();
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
		// Sales-book numbers are checked before anything is issued or changed, and the field state
		// is saved only after they pass.
		if (isSalesBookMode) {
			// Validate data
			validateSalesBookData(salesBookSerialNumber, salesBookSetNumber, salesBookInvoiceNumber);

			invoiceFieldsForm.saveFieldsState();
		}

		// A null number leaves numbering to issueInvoice for a new invoice and keeps the stored
		// number when editing.
		DocumentNumber invoiceNumber = invoiceFieldsForm.isNumberEntered() ? invoiceFieldsForm.getInvoiceNumber() : null;
		// Payment reference will only be supplied in non-generating payment reference mode.
		PaymentReference paymentReference =  BankTransferReferenceGeneratorFactory.getGenerator() == null
				? invoiceFieldsForm.getPaymentReference() : null;
		if (data == null) {
			if (isSalesBookMode) {
				// A sales-book invoice takes only date and description from the form; its three
				// sales-book numbers are set afterwards.
				data = order.issueInvoiceForSalesBook(invoiceFieldsForm.getInvoiceDate(), invoiceFieldsForm.getDescription());

				data.setSalesBookSerialNumber(salesBookSerialNumber);
				data.setSalesBookSetNumber(salesBookSetNumber);
				data.setSalesBookInvoiceNumber(salesBookInvoiceNumber);
			} else {
				data = order.issueInvoice(invoiceFieldsForm.getInvoiceDate(), invoiceNumber,
						paymentReference, invoiceFieldsForm.getPaymentDueDays(), invoiceFieldsForm.getDispatchDateInterval(),
						invoiceFieldsForm.getDescription(), invoiceFieldsForm.isServeAsDispatchDocument());
			}
		} else {
			// The exported-to-accounting warning only informs; saving continues after OK.
			if (data.isExportedToAccounting()) {
				MgOptionPane.showConfirmDialog(this, I18n.i18n("InvoiceForm.ModifiedExportedInvoiceDialog.Message", "You modified an invoice that is already exported to accounting."),
						I18n.i18n("InvoiceForm.ModifiedExportedInvoiceDialog.Title", "Exported invoice"), MgOptionPane.OptionType.OK_OPTION);
			}
			// Runs before any setter, so a rejected date or number change leaves the invoice
			// untouched.
			validateZdavp2fChangeAllowed(data);
			data.setDescription(invoiceFieldsForm.getDescription());
			data.setPaymentDueDays(invoiceFieldsForm.getPaymentDueDays());
			data.setDocumentTimestamp(invoiceFieldsForm.getInvoiceDate());
			data.setDispatchDateInterval(invoiceFieldsForm.getDispatchDateInterval());
			// Null number or reference means keep the stored value rather than clear it.
			if (invoiceNumber != null) {
				data.setNumber(invoiceNumber);
			}
			if (paymentReference != null) {
				data.setPaymentReference(paymentReference, true);
			}

			data.setServeAsDispatchDocument(invoiceFieldsForm.isServeAsDispatchDocument());
		}
		// Totals are recalculated for both newly issued and edited invoices.
		data.recalculateTotals();

		return data;
	}

	/**
	 * Validates sales book data.
	 */
	private void validateSalesBookData(String salesBookSerialNumber, String salesBookSetNumber, String salesBookInvoiceNumber) {
		// The master passes; a slave is rejected; a node that is neither also passes.
		if (!ReplicationUtils.isReplicationMaster()) {
			// Sales book invoices are rejected on replication slaves
			if (ReplicationUtils.isReplicationSlave()) {
				throw new UserException(I18n.i18n("Invoice.salesBookInvoiceCanNotBeEnterOnReplicationSlave",
						"Sales book invoices can not be entered on replication slaves."));
			}
		}
		// Exact lengths: serial 12 chars, set 2 chars, invoice number 1 to 20; for example a set
		// number "A" or "ABC" fails and "AB" passes.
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
	 * Validates if user tries to do an illegal change and throws user-readable exception
	 * if yes.<br>
	 * In particular, if system is used in Slovenia, then these kinds of modifications of a persisted invoice are prohibited:
	 * <ul>
	 * <li>Altering invoice date - not allowed unless the current user is hardcoded</li>
	 * <li>Altering invoice number - not allowed ever</li>
	 * </ul>
	 */
	public void validateZdavp2fChangeAllowed(Invoice invoice) {
		// Applies only to persistent invoices when the default party is in Slovenia. Dates are
		// compared truncated to the minute, so 10:15:30 and 10:15:59 count as equal. A hardcoded
		// user may change the date but never the number, and an unentered number is not checked.
		DocumentNumber invoiceNumber = invoiceFieldsForm.isNumberEntered() ? invoiceFieldsForm.getInvoiceNumber() : null;
		if (Party.isDefaultPartyInSlovenia() && HibernateUtils.isPersistent(invoice)) {
			if (!(User.currentUser().isHardcoded() || DateUtils.truncToMinute(invoice.getDocumentTimestamp()).equals(DateUtils.truncToMinute(invoiceFieldsForm.getInvoiceDate())))) {
				throw new UserException(I18n.i18n("Invoice.couldNotEditInvoiceDate",
						"Invoice date can not be altered."));
			}
			if (invoiceNumber != null && !invoice.getNumber().equals(invoiceNumber)) {
				throw new UserException(I18n.i18n("Invoice.couldNotEditInvoiceNumber",
						"Invoice number can not be altered."));
			}
		}
	}

	@Override
	public boolean isModified(Invoice data) {
		// A new invoice counts as modified only when a number was entered or the description
		// differs from the default; other pre-filled values never count.
		if (data == null) {
			return invoiceFieldsForm.isInvoiceNumberEntered() || ObjectUtils.isDifferent(invoiceFieldsForm.getDescription(), defaultDescription);
		} else {
			return ObjectUtils.isDifferent((Integer) data.getPaymentDueDays(), (Integer) invoiceFieldsForm.getPaymentDueDays()) || ObjectUtils.isDifferent(data.getDispatchDateInterval(), invoiceFieldsForm.getDispatchDateInterval()) ||
					invoiceFieldsForm.isNumberModified(data.getNumber()) ||
					ObjectUtils.isDifferent(data.getPaymentReference(), invoiceFieldsForm.getPaymentReference()) ||
					data.isServeAsDispatchDocument() != invoiceFieldsForm.isServeAsDispatchDocument() ||
					ObjectUtils.isDifferent(data.getDocumentTimestamp(), invoiceFieldsForm.getInvoiceDate()) ||
					ObjectUtils.isDifferent(invoiceFieldsForm.getDescription(), data.getDescription());
		}
	}

	@Override
	public void assertFormDataValid(Invoice data) {
		invoiceFieldsForm.getNumberField().validateInput("Invoice", data);

		invoiceFieldsForm.assertFormDataValid();

		// The vendor's data lock is checked against both the invoice date and the dispatch
		// interval.
		DataLockingUtils.assertNotLocked(salesOrderForm.getVendorParty(), invoiceFieldsForm.getInvoiceDate());
		DataLockingUtils.assertNotLocked(salesOrderForm.getVendorParty(), invoiceFieldsForm.getDispatchDateInterval());
	}

	@Override
	public boolean confirmCancel() {
		// Group invoices show only an information dialog and return false, so no void happens;
		// otherwise only a YES answer confirms.
		if (isGroupInvoice()) {
			// Group invoices can only be voided together with the whole order
			MgOptionPane.showConfirmDialog(this,
					I18n.i18n("InvoiceForm.CannotVoidGroupInvoice", "Invoice {0} cannot be voided, since it is a group invoice. Please void the whole order.", new Object[]{invoiceFieldsForm.getInvoiceNumber().getFullNumber()}),
					null,
					MgOptionPane.OptionType.OK_OPTION,
					MgOptionPane.MessageType.INFORMATION_MESSAGE);
			return false;
		}
		return MgOptionPane.showConfirmDialog(
				this,
				I18n.i18n("InvoiceForm.CancelInvoiceMessage", "Are you sure you want to void invoice {0}?", new Object[]{invoiceFieldsForm.getInvoiceNumber().getFullNumber()}),
				I18n.i18n("InvoiceForm.VoidInvoice.Title", "Void invoice?"),
				MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES;
	}

	@Override
	public boolean isEDocumentPossible() {
		return true;
	}

	@Override
	public boolean isEDocumentEnabled() {
		// True only when there is a purchaser whose customer receives e-invoices.
		return getPurchaser() != null && getPurchaser().getParty().getCustomer() != null &&
				getPurchaser().getParty().getCustomer().receivesEInvoices();
	}

	@Override
	public boolean isAdyenFundTransferEnabled() {
		// && binds tighter than ||, so after the unpaid and configured checks either the
		// purchaser's customer using fund transfer or the order containing Adyen-related products
		// is enough.
		return !isPaid &&
				PaymentPlatformMgInternalService.isEnabledAndConfigured() &&
				((getPurchaser() != null && getPurchaser().getParty().getCustomer() != null &&
				getPurchaser().getParty().getCustomer().isAdyenFundTransferInUse() || hasAdyenRelatedProducts));
	}

	private boolean isGroupInvoice() {
		return salesOrderForm.getSalesOrderType() == SalesOrderType.GROUP;
	}

	public boolean isServeAsDispatchDocument() {
		return invoiceFieldsForm.isServeAsDispatchDocument();
	}

	@Override
	public boolean canDocumentBeVoided(Invoice invoice) {
		// Cancelled and initializing VAT invoices cannot be voided.
		return !invoice.isCancelled() && !invoice.isInitializingVatInvoice();
	}

	@Override
	public boolean canDocumentBeRestored(Invoice invoice) {
		// Voided invoices are never restored from this form.
		return false;
	}

	public InvoiceFieldsForm getInvoiceFieldsForm() {
		return invoiceFieldsForm;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Passed on so the nested fields follow the form's enabled state.
		invoiceFieldsForm.setEnabled(enabled);
	}

	@Override
	public boolean hasSlipOnPayments() {
		return paymentWithSlip != null;
	}

	@Override
	public AcceptedPayment getElectronicPaymentSlipPayment() {
		return paymentWithSlip;
	}

	@Override
	public EDocumentButtonTextProvider getEDocumentButtonTextProvider() {
		// The customer is refreshed from its session so the e-invoice option read next is current.
		Customer customer = getPurchaser() != null ? getPurchaser().getParty().getCustomer() : null;
		if (customer != null) {
			customer.getSession().refresh(customer);
			EInvoiceOption eInvoiceOption = customer.getEInvoiceOption();
			return new DefaultEDocumentButtonTextProvider() {
				@Override
				public String getDocumentTextI18nKey() {
					// Bank e-invoices use the plain e-invoice key, both BizBox options share one
					// key, and every other option uses the email key.
					switch (eInvoiceOption) {
						case E_INVOICE_VIA_BANK:
							return "MultiDocumentEventForm.EInvoiceButton";
						case E_INVOICE_VIA_BIZBOX:
						case E_INVOICE_VIA_BIZBOX_WITH_ATTACHMENTS:
							return "MultiDocumentEventForm.EInvoiceBizBoxButton";
						default:
							return "MultiDocumentEventForm.EInvoiceEmailButton";
					}
				}
			};
		} else {
			// Without a customer, only the info message key is overridden, telling that no
			// customer is selected.
			return new DefaultEDocumentButtonTextProvider() {
				@Override
				public String getInfoMessageI18nKey() {
					return "MultiDocumentEventForm.EInvoiceNoCustomerSelected.Text";
				}
			};
		}
	}

	/**
	 * A cancelled invoice shows the discount stored on it; any other invoice shows the order's
	 * current discounts through the wrapped provider.
	 */
	private static class MyDiscountDataProvider implements SalesOrderLinesTable.DiscountDataProvider {
		private final SalesOrderLinesTable.DiscountDataProvider orderDiscountDataProvider;
		/**
		 * Must be set through setInvoice, as updateForm does, before either getter runs.
		 */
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
				// A cancelled invoice without a discount yields an empty list; otherwise a list
				// holding only its discount.
				return invoice.getDiscount() == null ? Collections.<Discount>emptyList() : Collections.<Discount>singletonList(invoice.getDiscount());
			} else {
				return orderDiscountDataProvider.getDiscounts();
			}
		}
	}
}
