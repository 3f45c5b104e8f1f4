/*
 * Edits one invoice of the sales order held by a SalesOrderForm, with the fields kept in an
 * InvoiceFieldsForm. updateForm either fills those fields with defaults for a new invoice or
 * copies them from an existing one, and updateData writes them back, either issuing a new invoice
 * from the order or updating the given one. isModified compares the same fields,
 * assertFormDataValid checks them before saving, and confirmCancel and the two can-be methods
 * decide voiding. The lines table and the discount provider exist only when the form is not in add
 * mode, and the existing-invoice branch of updateForm needs both of them.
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
     * Created only outside add mode; it wraps the order's provider so that voided invoices show
     * their own discount.
     */
    private MyDiscountDataProvider discountDataProvider;
    private SalesOrderForm salesOrderForm;
    private SalesOrderLinesTable linesTable;
    private InvoiceFieldsForm invoiceFieldsForm;
    /**
     * Read from the order once, at construction; isModified treats a new invoice as unchanged
     * while the description still equals it.
     */
    private String defaultDescription;
    /**
     * Switches new invoices to sales-book issuing and adds the sales-book field checks in
     * updateData.
     */
    private boolean isSalesBookMode;


    public InvoiceForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
        // Plain invoices: sales-book mode off.
        this(salesOrderForm, isAddMode, false);
    }

    public InvoiceForm(SalesOrderForm salesOrderForm, boolean isAddMode, boolean isSalesBookMode) {

        setLayout(new BorderLayout(5, 5));

        this.isSalesBookMode = isSalesBookMode;

        invoiceFieldsForm = new InvoiceFieldsForm(isSalesBookMode);
        add(invoiceFieldsForm);

        this.salesOrderForm = salesOrderForm;
        defaultDescription = getSalesOrder().getPredefinedInvoiceDescription();

        // An invoice being added has no lines of its own yet, so no lines table or discount
        // provider is built for it.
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
            // documentPage shows new invoice

            PartySummary purchaser = getPurchaser();
            // A purchaser's own customer term wins; with no purchaser, or a party that is not a
            // customer, the organisation-wide default applies.
            int paymentDueDays = (purchaser != null && purchaser.getParty().getCustomer() != null) ?
                    purchaser.getParty().getCustomer().getPaymentDueDaysOrDefault() :
                    OrganizationUnitSettings.getInstance().getDefaultPaymentDueDays();

            Date invoiceTimestamp = Invoice.createNewInvoiceTimestamp();
            SalesOrder order = getSalesOrder();

            DateTimeInterval dispatchDateInterval = order == null ? null : order.findDispatchDateInterval();
            // Without a dispatch interval on the order, the interval has no start and ends at the
            // new invoice timestamp.
            if (dispatchDateInterval == null)
                dispatchDateInterval = new DateTimeInterval(null, invoiceTimestamp);

            // The invoice is offered as the dispatch document, checked and enabled, only when the
            // order has no valid dispatch documents, or there is no order.
            boolean serveAsDispatchDocument = (order == null || order.getValidDispatchDocuments().isEmpty());
            PaymentReference paymentReference = null;
            boolean paymentReferenceEditable = true;
            // With a reference generator configured, the reference starts empty and cannot be
            // edited; updateData also ignores the field in that case.
            if (BankTransferReferenceGeneratorFactory.getGenerator() != null) {
                paymentReference = null;
                paymentReferenceEditable = false;
            }
            Party vendorParty = (order == null) ? null : order.getVendorParty();

            // A new invoice has no number, tax references or special type yet, so those arguments
            // are null.
            invoiceFieldsForm.updateForm(
                    paymentDueDays, dispatchDateInterval,
                    defaultDescription,
                    invoiceTimestamp,
                    serveAsDispatchDocument, serveAsDispatchDocument, null,
                    paymentReference, paymentReferenceEditable,
                    null, null, vendorParty, null);
        } else {
            // documentPage shows existing invoice

            boolean serveAsDispatchDocumentCheckBoxEnabled =
                    data.isServeAsDispatchDocument() ||   //lahko oznacimo dobavnico kot ze oznaceno
                            getSalesOrder().getValidDispatchDocuments().isEmpty(); // lahko oznacimo dobavnico, ce ta se ne obstaja

            String taxReference = data.getTaxReference();
            String protectedTaxReference = null;
            // Slovenian setups store the protected reference separately. Elsewhere both values
            // shown come out of the one stored tax reference, and an empty one leaves both fields
            // as they are.
            if (Party.isDefaultPartyInSlovenia()) {
                protectedTaxReference = data.getProtectedTaxReference();
            } else {
                if (taxReference != null && !taxReference.isEmpty()) {
                    // parse JIR and ZKI from fiscalized invoice
                    CroTaxReference croTaxReference = new CroTaxReference(taxReference);
                    taxReference = croTaxReference.getJir();
                    protectedTaxReference = croTaxReference.getZascitniKod();
                }
            }

            // The payment reference of an existing invoice is shown but locked (the false
            // argument).
            invoiceFieldsForm.updateForm(
                    data.getPaymentDueDays(), data.getDispatchDateInterval(),
                    data.getDescription(),
                    data.getDocumentTimestamp(),
                    data.isServeAsDispatchDocument(), serveAsDispatchDocumentCheckBoxEnabled,
                    data.getNumber(), data.getPaymentReference(), false,
                    taxReference, protectedTaxReference,
                    data.getOrder().getVendorParty(),
                    data.getSpecialInvoiceType()
            );
            // Must happen before the lines table is bound, because the provider reads this invoice
            // to pick discounts.
            discountDataProvider.setInvoice(data);
        }

        if (data != null) {
            Invoice invoice = data.getInvoice();
            // The table gets a new model over the lines of the invoice returned by
            // data.getInvoice(), replacing whatever it showed before.
            linesTable.setListModel(new MutableListModelListImpl<>(invoice.getOrderLines()));
        }
    }

    protected void setLinesTable(JComponent linesTable) {
        invoiceFieldsForm.setLinesTable(linesTable);
    }

    @Override
    public Invoice updateData(Invoice data) {

        SalesOrder order = getSalesOrder();

        // The three sales-book values are read in every mode but checked and used only in
        // sales-book mode.
        String salesBookSerialNumber = invoiceFieldsForm.getSalesBookSerialNumber();
        String salesBookSetNumber = invoiceFieldsForm.getSalesBookSetNumber();
        String salesBookInvoiceNumber = invoiceFieldsForm.getSalesBookInvoiceNumber();
        if (isSalesBookMode) {
            validateSalesBookData(salesBookSerialNumber, salesBookSetNumber, salesBookInvoiceNumber);
            // Reached only when validation did not throw, so only field values that passed the
            // checks are kept.
            invoiceFieldsForm.saveFieldsState();
        }


        // Null when no number was typed; a new invoice then gets it from issueInvoice, and an
        // existing one keeps its number.
        DocumentNumber invoiceNumber = invoiceFieldsForm.isNumberEntered() ? invoiceFieldsForm.getInvoiceNumber() : null;

        // Matches updateForm: with a generator configured, the typed reference is never used.
        PaymentReference paymentReference = (BankTransferReferenceGeneratorFactory.getGenerator() != null) ?
                null : invoiceFieldsForm.getPaymentReference();

        if (data == null) {
            if (isSalesBookMode) {
                // The sales-book path passes only the date and description; the number, payment
                // reference, due days, dispatch interval and dispatch flag are not given to the
                // order here.
                data = order.issueInvoiceForSalesBook(invoiceFieldsForm.getInvoiceDate(), invoiceFieldsForm.getDescription());
                data.setSalesBookSerialNumber(salesBookSerialNumber);
                data.setSalesBookSetNumber(salesBookSetNumber);
                data.setSalesBookInvoiceNumber(salesBookInvoiceNumber);
            } else {
                data = order.issueInvoice(
                        invoiceFieldsForm.getInvoiceDate(), invoiceNumber, paymentReference,
                        invoiceFieldsForm.getPaymentDueDays(), invoiceFieldsForm.getDispatchDateInterval(),
                        invoiceFieldsForm.getDescription(),
                        invoiceFieldsForm.isServeAsDispatchDocument());
            }
        } else {
            // update existing invoice
            if (data.isExportedToAccounting()) {
                // Only a notice: the answer is not checked and the update goes on.
                MgOptionPane.showConfirmDialog(this,
                        I18n.i18n("InvoiceForm.ModifiedExportedInvoiceDialog.Message", "You modified an invoice that is already exported to accounting."),
                        I18n.i18n("InvoiceForm.ModifiedExportedInvoiceDialog.Title", "Exported invoice"),
                        MgOptionPane.OptionType.OK_OPTION);
            }
            // Runs before any setter, so a rejected date or number change leaves the invoice
            // untouched.
            validateZdavp2fChangeAllowed(data);
            data.setDescription(invoiceFieldsForm.getDescription());
            data.setPaymentDueDays(invoiceFieldsForm.getPaymentDueDays());
            data.setDocumentTimestamp(invoiceFieldsForm.getInvoiceDate());
            data.setDispatchDateInterval(invoiceFieldsForm.getDispatchDateInterval());
            if (invoiceNumber != null)
                data.setNumber(invoiceNumber);
            // A null reference (generator configured) keeps the stored one; a typed one is applied
            // with the extra true flag.
            if (paymentReference != null) {
                data.setPaymentReference(paymentReference, true);
            }
            data.setServeAsDispatchDocument(invoiceFieldsForm.isServeAsDispatchDocument());
        }

        // Both paths end here, so totals match the new data whether the invoice was issued or
        // updated.
        data.recalculateTotals();
        return data;
    }

    private void validateSalesBookData(String salesBookSerialNumber, String salesBookSetNumber, String salesBookInvoiceNumber) {
        // Blocked only where the installation is a replication slave and not also the master.
        if (!ReplicationUtils.isReplicationMaster() && ReplicationUtils.isReplicationSlave())
            throw new UserException(I18n.i18n("Invoice.salesBookInvoiceCanNotBeEnterOnReplicationSlave", "Sales book invoices can not be entered on replication slaves."));

        // Exact lengths: a 12-character serial and a 2-character set number pass, an 11-character
        // serial throws. The invoice number may be 1 to 20 characters, so "" and a 21-character
        // value both throw.
        if (salesBookSerialNumber.length() != 12)
            throw new UserException(I18n.i18n("Invoice.salesBookSerialNumberIsMandatory", "Sales book serial number is mandatory. It must be 12 chars long."));

        if (salesBookSetNumber.length() != 2)
            throw new UserException(I18n.i18n("Invoice.salesBookSetNumberIsMandatory", "Sales book set number is mandatory. It must be 2 chars long."));

        if (salesBookInvoiceNumber.isEmpty() || salesBookInvoiceNumber.length() > 20)
            throw new UserException(I18n.i18n("Invoice.salesBookInvoiceNumberIsMandatory", "Sales book invoice number is mandatory. It should be 1 - 20 chars long."));
    }


    /**
     * Applies only to Slovenian setups and to invoices that are already persistent; new invoices
     * skip every check. Dates are compared at minute precision, so 10:15:05 against 10:15:40
     * passes while 10:16 fails. Hardcoded users may change the date, but not the number.
     */
    public void validateZdavp2fChangeAllowed(Invoice invoice) {
        DocumentNumber invoiceNumber = invoiceFieldsForm.isNumberEntered() ? invoiceFieldsForm.getInvoiceNumber() : null;
        if (Party.isDefaultPartyInSlovenia()) {
            if (HibernateUtils.isPersistent(invoice)) { //to je popravek obstojecega
                if (!User.currentUser().isHardcoded()) {
                    if (!DateUtils.truncToMinute(invoice.getDocumentTimestamp()).equals(DateUtils.truncToMinute(invoiceFieldsForm.getInvoiceDate())))
                        throw new UserException(
                                I18n.i18n("Invoice.couldNotEditInvoiceDate", "Invoice date can not be altered.")
                        );
                }
                // With no number entered there is nothing to compare, so the stored number stands.
                if (invoiceNumber != null) {
                    if (!invoice.getNumber().equals(invoiceNumber))
                        //Stevilka racuna se ne sme spremeniti
                        throw new UserException(
                                I18n.i18n("Invoice.couldNotEditInvoiceNumber", "Invoice number can not be altered.")
                        );
                }
            }
        }
    }

    @Override
    public boolean isModified(Invoice data) {

        if (data == null) {
            // A new invoice counts as changed once a number is typed or the description differs
            // from the order's default; the other fields are not compared.
            return invoiceFieldsForm.isInvoiceNumberEntered() || ObjectUtils.isDifferent(invoiceFieldsForm.getDescription(), defaultDescription);
        }

        return ObjectUtils.isDifferent(data.getPaymentDueDays(), invoiceFieldsForm.getPaymentDueDays())
                || ObjectUtils.isDifferent(data.getDispatchDateInterval(), invoiceFieldsForm.getDispatchDateInterval())
                || invoiceFieldsForm.isNumberModified(data.getNumber())
                || ObjectUtils.isDifferent(data.getPaymentReference(), invoiceFieldsForm.getPaymentReference())
                || data.isServeAsDispatchDocument() != invoiceFieldsForm.isServeAsDispatchDocument()
                || ObjectUtils.isDifferent(data.getDocumentTimestamp(), invoiceFieldsForm.getInvoiceDate())
                || ObjectUtils.isDifferent(invoiceFieldsForm.getDescription(), data.getDescription());
    }

    @Override
    public void assertFormDataValid(Invoice data) {

        // The number field is checked first, then the remaining fields. Data locking is checked
        // last for both the invoice date and the dispatch interval against the vendor party.
        invoiceFieldsForm.getNumberField().validateInput("Invoice", data);
        invoiceFieldsForm.assertFormDataValid();
        DataLockingUtils.assertNotLocked(salesOrderForm.getVendorParty(), invoiceFieldsForm.getInvoiceDate());
        DataLockingUtils.assertNotLocked(salesOrderForm.getVendorParty(), invoiceFieldsForm.getDispatchDateInterval());
    }

    @Override
    public boolean confirmCancel() {
        // Group invoices are voided only together with their order, so this shows a notice and
        // refuses.
        if (isGroupInvoice()) {
            // skupnih racunov posamezno se ne stornira, ampak se storniraja vsi skupaj z narocilom
            MgOptionPane.showConfirmDialog(this, I18n.i18n("InvoiceForm.CannotVoidGroupInvoice", "Invoice {0} cannot be voided, since it is a group invoice. Please void the whole order." , invoiceFieldsForm.getInvoiceNumber().getFullNumber()),
                    null, MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE);
            return false;
        }

        return MgOptionPane.showConfirmDialog(
                this,
                I18n.i18n("InvoiceForm.CancelInvoiceMessage", "Are you sure you want to void invoice {0}?", invoiceFieldsForm.getInvoiceNumber().getFullNumber()),
                I18n.i18n("InvoiceForm.VoidInvoice.Title", "Void invoice?"),
                MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES;
    }

    @Override
    public boolean isEDocumentPossible() {
        return true;
    }

    @Override
    public boolean isEDocumentEnabled() {
        // Needs a purchaser whose party is a customer and whose e-invoice option is anything other
        // than NO_E_INVOICE.
        return getPurchaser() != null &&
                getPurchaser().getParty().getCustomer() != null &&
                !(getPurchaser().getParty().getCustomer().getEInvoiceOption().equals(EInvoiceOption.NO_E_INVOICE));
    }

    private boolean isGroupInvoice() {
        return salesOrderForm.getSalesOrderType() == SalesOrderType.GROUP;
    }

    public boolean isServeAsDispatchDocument() {
        return invoiceFieldsForm.isServeAsDispatchDocument();
    }

    @Override
    public boolean canDocumentBeVoided(Invoice invoice) {
        if (invoice.isCancelled())
            return false;   // cannot void invoice, because it was already voided

        return true;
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
        invoiceFieldsForm.setEnabled(enabled);
    }

    /**
     * Chooses the discount shown in the lines table: a voided invoice keeps the discount stored on
     * it, and any other invoice follows the order's current discount. setInvoice must be called
     * first, which updateForm does for existing invoices.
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
            // za stornirane racune dobi popust racuna
            return invoice.isCancelled() ? invoice.getDiscount() : orderDiscountDataProvider.getDiscount();
        }

        @Override
        public List<Discount> getDiscounts() {
            if (invoice.isCancelled()) {
                // The invoice has at most one discount, so the list is either empty or holds that
                // one discount.
                return invoice.getDiscount() == null ? Collections.emptyList() : Collections.singletonList(invoice.getDiscount());
            }
            return orderDiscountDataProvider.getDiscounts();
        }
    }
}
