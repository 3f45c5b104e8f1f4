/*
 * Builds the report parameters and line data source for an A4 invoice printout, on top of
 * SalesDocumentReport. The group print style given to the constructor is turned by two static
 * helpers into the superclass's line and dispatch visibility flags. It is also kept for the
 * discount rule and for the lines data source. setupParametersByOrderEventType fills the inherited
 * parameters map with numbers, reference, dates, signature image, dispatch dates, payment and
 * advance-payment sub-reports and, for fiscal invoices, tax reference text and a QR image. That
 * step may first save a newly generated protected tax reference in its own transaction, and it
 * ends by installing MyLinesDataSource, which adds per-order fields to each line.
 */
package si.quasara.blagajna.order.invoice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.printabledocument.PrintableInvoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.cro.CroTaxReference;
import si.quasara.fiscalisation.slo.TaxReferenceLinesFormatter;

public class A4Invoice extends SalesDocumentReport<PrintableInvoice>  {
    
    /**
     * Passed to findAcceptedPayments; true includes payments entered after the invoice was issued.
     */
    protected boolean printAllPayments;
    
    /**
     * May be null: a null style keeps order lines visible and hides dispatch dates and numbers.
     */
    protected GroupInvoicePrintStyle groupInvoicePrintStyle;
    
    private Invoice invoice;
    
    /**
     * When true, every call of setupParametersByOrderEventType calls invoice.documentPrinted().
     */
    private boolean increasePrintCounter;
    
    private boolean printTemporaryEInvoiceComment = true;
    
    public A4Invoice(PrintableInvoice printableInvoice, boolean showPaymentsEnteredAfterInvoiceWasIssued, 
            GroupInvoicePrintStyle groupInvoicePrintStyle) 
    {
        // Defaults increasePrintCounter to true.
        this(printableInvoice, showPaymentsEnteredAfterInvoiceWasIssued, groupInvoicePrintStyle, true);
    }
    
    public A4Invoice(PrintableInvoice printableInvoice, boolean showPaymentsEnteredAfterInvoiceWasIssued,
            GroupInvoicePrintStyle groupInvoicePrintStyle, boolean increasePrintCounter) 
    {
        // Defaults printTemporaryEInvoiceComment to true.
        this(printableInvoice, showPaymentsEnteredAfterInvoiceWasIssued, groupInvoicePrintStyle, increasePrintCounter, true);
    }
    
    public A4Invoice(PrintableInvoice printableInvoice, boolean showPaymentsEnteredAfterInvoiceWasIssued, 
            GroupInvoicePrintStyle groupInvoicePrintStyle, boolean increasePrintCounter,
            boolean printTemporaryEInvoiceComment) 
    {
        // The visibility flags come from static helpers because they must be known before the
        // superclass is built; for example, DISPATCHES_ONLY gives lines hidden and dispatch info
        // shown.
        super(printableInvoice, areOrderLinesVisible(groupInvoicePrintStyle), true, areDispatchDatesAndDocumentNumbersVisible(groupInvoicePrintStyle));
        this.increasePrintCounter = increasePrintCounter;
        // Read from the inherited printableDocument after super(...) has run.
        invoice = printableDocument.getInvoice();
        printAllPayments = showPaymentsEnteredAfterInvoiceWasIssued;
        this.groupInvoicePrintStyle = groupInvoicePrintStyle;
        this.printTemporaryEInvoiceComment = printTemporaryEInvoiceComment;
    }

    @Override
    protected boolean showOnlyDiscountValue() {
        // True only for a group order with a discount value that is printed in the MERGED_LINES
        // style.
        return order.isGroupOrder() && order.getDiscountValue() != null && groupInvoicePrintStyle == GroupInvoicePrintStyle.MERGED_LINES;
    }
    
    @Override
    protected void setupParametersByOrderEventType() throws JRException {
        // Shared setup runs first, so for any key set both there and below, this method's value is
        // the one left in the map.
        super.setupParametersByOrderEventType();
        parameters.put("showInternalDocumentNumber", OrganizationUnitSettings.getInstance().isShowInternalDocumentNumberOnA4Receipt());
        // Year Y and full number N give the text "Internal document nr.: Y-N", using the
        // translated label.
        parameters.put("internalDocumentNumber", I18n.i18n("A4Invoice.InternalDocumentNumber", "Internal document nr.:") + " " + 
        invoice.getNumber().getYear() + "-" + invoice.getNumber().getFullNumber());
        parameters.put("receiptNumberLabel", invoice.getDocumentTitle() + ":");
        if (isDeliveredReceivedByAndInventoriesVisible()) {
            parameters.put("inventories", getInventories());
        }    
        // A cancelled invoice gets the translated " (VOID)" suffix after its number.
        parameters.put("receiptNumber", getDocumentNumber() + (invoice.isCancelled()? i18n("ReceiptMasterReport.VoidLabel", " (VOID)"): ""));
        // The count rises whenever parameters are set up, not when output is produced, so each
        // setup counts as one print.
        if (increasePrintCounter) {
            invoice.documentPrinted();
        }
        // && binds tighter than ||, so the reference shows when (the default party is not MNZ and
        // the order is not fully paid) or when the invoice is paid with delayed payment; Slovenian
        // default parties get an "SI" prefix.
        if (!Party.defaultParty().isMNZ() && !order.isPaidInFull() || invoice.isPaidWithDelayedPayment()) {
            String modulPrefix = Party.isDefaultPartyInSlovenia()? "SI": "";
            parameters.put("reference",modulPrefix +  invoice.getReference());
        }
        parameters.put("customerPurchaseOrderReference", order.getCustomerPurchaseOrderReference());
        if (isDeliveredReceivedByAndInventoriesVisible()) {
            // Blanks the delivered-by and received-by values for invoices that print the delivery
            // and receipt block.
            setDeliveredBy("");
            setReceivedBy("");
        parameters.put("showDeliveryLabels",OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());
        }    
        Date dateCreated = invoice.getDocumentTimestamp();
        // The due date is the document timestamp plus paymentDueDays, so 30 days after the invoice
        // timestamp for paymentDueDays = 30; setPaymentParameters may later replace the printed
        // value with "Paid".
        Date finalPaymentDate = DateUtils.addDays(dateCreated,invoice.getPaymentDueDays());
        if (orgUnitSettings.isShowPaymentDueDateOnA4Receipt()) {
            parameters.put("finalPaymentDateLabel", i18n("ReceiptMasterReport.FinalPaymentDateLabel", "Payment due:"));
            parameters.put("finalPaymentDate", i18nBundle.i18n(finalPaymentDate, DateFormatKey.SHORT_DATE));
        }
        
        parameters.put("dateCreatedLabel", i18n("ReceiptMasterReport.DateCreatedLabel", "Date:"));
        // The time down to seconds is shown when the organisation unit is in Croatia or the
        // default party is in Slovenia; otherwise only a short date is shown.
        parameters.put("dateCreated", i18nBundle.i18n(dateCreated, !Party.currentOrganizationUnit().isInCroatia() && !Party.isDefaultPartyInSlovenia()? DateFormatKey.SHORT_DATE: DateFormatKey.SHORT_DATETIMESECONDS));
        
        try {
            if (isShowSignature()) {         
                String signaturePath = Configuration.getProperty("signaturePath", "");
                // No image is used when no path is configured or when the delivery and receipt
                // block is shown; a missing file only prints a stack trace and leaves the
                // parameter unset.
                if (signaturePath.isEmpty() || isDeliveredReceivedByAndInventoriesVisible()) {
                    parameters.put("showSignatureImage", null);
                } else {
                    File file = new File(signaturePath);
                    InputStream logo = new FileInputStream(file);
                    parameters.put("showSignatureImage", logo);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        setupDispatchDateParameters();

        // Must run after the due date is put, so that its "Paid" text can replace that date.
        setPaymentParameters();

        // Only fiscal invoices that are not sales-book invoices get tax reference lines;
        // ensureZoiGenerated runs first so the protected reference exists for the label and the QR
        // code.
        if (invoice.isFiscalInvoice() && !invoice.isSalesBookInvoice()) {
            ensureZoiGenerated(invoice);
            parameters.put("taxReference", TaxReferenceLinesFormatter.getEorLabel(invoice.getTaxReference()) + "\n" +
                    TaxReferenceLinesFormatter.getZoiLabel(invoice.getProtectedTaxReference()));
            try {
                // The QR image is rendered with getImage(70), PNG-encoded into memory and handed
                // to the report as a stream; any IOException is rethrown unchecked.
                BufferedImage qrCode = FiscalisationManagerFactory.getInstance().getQrCode(invoice).getImage(70);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ImageIO.write(qrCode, "png", os);
                InputStream is = new ByteArrayInputStream(os.toByteArray());
                parameters.put("taxReferenceQrCodeImage", is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        
        // The data source is created last, after all parameters it may rely on.
        myDataSource = new MyLinesDataSource();
    }

    // Generates and stores the protected tax reference if the invoice does not have one yet
    private void ensureZoiGenerated(final Invoice invoice) {
        if (invoice.getProtectedTaxReference() == null) {
            // Runs only when no protected reference exists, so repeated prints reuse the stored
            // value; the save and commit use the report's session.
            Transaction transaction = getSession().beginTransaction();
            invoice.setProtectedTaxReference(FiscalisationManagerFactory.getInstance().generateProtectedTaxReference(invoice));
            invoice.save(getSession(), true);
            transaction.commit();
        }
    }


    private boolean isDeliveredReceivedByAndInventoriesVisible() {
    	// Controls inventories, the blanked delivered and received values, the vehicle-label flag
    	// and suppression of the signature image; it needs both the label setting and an actual
    	// dispatch of products.
    	return isDeliveredReceivedByLabelVisible() && invoice.isActualDispatchOfProducts();
    }

    @Override
    protected String getComment() {
        // The parts are the reverse-charge VAT note for the invoice's VAT date, the description
        // and the tax reference, joined with blank lines; empty texts are passed as null.
        return StringUtils.build("\n\n", new Object[]{
            StringUtils.nullIfEmpty(getReverseChargeVatComment(invoice.getVatTimestamp())),
            StringUtils.nullIfEmpty(invoice.getDescription()), getTaxReference()});
    }

    protected void setupDispatchDateParameters() {

        // Credit notes get an empty dispatch label and empty dispatch dates.
        if(invoice.isCreditNote()) {
           parameters.put("dispatchDatesLabel", "");
           parameters.put("dispatchDates", "");
           
        } else {
            parameters.put("dispatchDatesLabel", i18n("ReceiptMasterReport.DispatchDatesLabel4", "Dispatch date / service rendered:"));
            // Without a from date only the to date is printed as a short date; otherwise the whole
            // interval is localised.
            parameters.put("dispatchDates", invoice.getDispatchDateInterval().getFromDate() == null? 
                    I18n.i18n(invoice.getDispatchDateInterval().getToDate(), DateFormatKey.SHORT_DATE) :
                    invoice.getDispatchDateInterval().toDateInterval().toLocalizedString(true, false, false));
        }
    }

    protected void setPaymentParameters() throws JRException {
        // The sub-report's data source, parameters and report object go into the parameters map
        // under three separate keys.
        ReceiptPaymentsSubReport subReport =
            new ReceiptPaymentsSubReport(getPayments(), true, order.getLanguage());
        parameters.put("PaymentsDataSource", subReport.getDataSource());
        parameters.put("PaymentsParameters", subReport.getParameters());
        parameters.put("ReceiptPaymentsSubReport", ReceiptPaymentsSubReport.getReport());
        // "Paid" replaces the due date only when the sub-report finds the invoice fully paid, no
        // delayed payment applies and due dates are shown.
        if (subReport.isPaidInFull() && !invoice.isPaidWithDelayedPayment() && orgUnitSettings.isShowPaymentDueDateOnA4Receipt()) {
            parameters.put("finalPaymentDate", i18n("ReceiptMasterReport.FinalPaymentDate", "Paid"));
        }
        List<AdvancePaymentDocument> advancePaymentDocuments = new ArrayList<>();
        // Cancelled advance payment documents are dropped; when none remain, no advance payment
        // keys are set.
        for (AdvancePaymentDocument document: order.getAdvancePaymentDocuments()) {
            if (!document.isCancelled()) {
                advancePaymentDocuments.add(document);
            }
        }
        if (!advancePaymentDocuments.isEmpty()) {
            AdvancePaymentsSubReport advancePaymentsSubReport = 
                new AdvancePaymentsSubReport(advancePaymentDocuments, order.getLanguage());
            parameters.put("AdvancePaymentsDataSource", advancePaymentsSubReport.getDataSource());
            parameters.put("AdvancePaymentsSubReport", AdvancePaymentsSubReport.getReport());
            parameters.put("AdvancePaymentsParameters", AdvancePaymentsSubReport.getParameters());
        }
    }
    
    private List<? extends Payment> getPayments() {
        return printableDocument.findAcceptedPayments(printAllPayments);
    }

    private ElectronicAddress getEInvoiceEmail() {  
        Party party = getDocumentRecipientPartySummary().getParty();
        return party.getElectronicAddress(ElectronicAddressType.INVOICE_EMAIL_INTERNAL);
    }

    @Override
    protected boolean isNetPricesInsteadOfGrossPrices() {
        // Net prices are used only when the issuer is VAT liable and the invoice is a VAT invoice.
        return isDocumentIssuerVatLiable() && invoice.isVatInvoice();
    }
    
    @Override
    protected String getPaymentDueLabel() {
        return i18n("ReceiptMasterReport.TotalPayment", "PAYMENT DUE");
    }
    
    @Override
    protected boolean isReverseChargeVat() {
        return order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT;
    }
    
    @Override
    protected Map<String, String> getTextReplacementMap() {
        Map<String, String> map = super.getTextReplacementMap();
        // Adds the $paymentDueDays placeholder to the text replacements.
        map.put("$paymentDueDays", String.valueOf(invoice.getPaymentDueDays()));
        return map;
    }
    
    @Override
    protected List<OrderLine> getOrderLines() {
        return invoice.getOrderLines();
    }
    
    @Override
    protected Money getAmountDue() {
        // The amount due is the invoice's gross total, not the order's.
        return invoice.getGrossTotal();
    }
    
    private static boolean areDispatchDatesAndDocumentNumbersVisible(GroupInvoicePrintStyle groupInvoicePrintStyle) {
        // A null style, like any style other than the two dispatch styles, hides dispatch dates
        // and numbers.
        if (groupInvoicePrintStyle == null)
            return false;
        switch (groupInvoicePrintStyle) {
        case DISPATCHES_AND_LINES: return true;
        case DISPATCHES_ONLY: return true;
        default: return false;
        }
    }
    
    protected static boolean areOrderLinesVisible(GroupInvoicePrintStyle groupInvoicePrintStyle) {
        // Only DISPATCHES_ONLY hides order lines; null and every other style show them.
        if (groupInvoicePrintStyle == null)
            return true;
        switch (groupInvoicePrintStyle) {
        case DISPATCHES_AND_LINES: return true;
        case DISPATCHES_ONLY: return false;
        default: return true;
        }
    }
    
    public Object getTaxReference() {
    	// Without the Croatian fiscalisation module this returns null, which getComment passes on
    	// as its last part.
    	if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
    		return new CroTaxReference(invoice.getTaxReference()).toLocalizedMultiLineString();
		} else {
			return null;
		}
    }

    @Override
    protected boolean shouldDisplayBankAccountNumber() {
        // Same condition as the reference on the invoice, but without the MNZ check.
        return !order.isPaidInFull() || invoice.isPaidWithDelayedPayment();
    }
    
    private class MyLinesDataSource extends SalesDocumentReport.LinesDataSource {

        public MyLinesDataSource() {
            // The lines come from the invoice, grouped according to the stored print style.
            super(invoice.getDocumentPrintLines(groupInvoicePrintStyle));
        }
        
        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            if ("orderDispatchNumber".equals(jrField.getName())) {
                // Returns the number of the order's first valid dispatch document, or "" if there
                // is none; returns null when the style hides dispatch info or the line has no
                // order.
                if (areDispatchDatesAndDocumentNumbersVisible(groupInvoicePrintStyle) && line.getOrder() != null) {
                    DispatchDocument dispatchDocument = line.getOrder().getFirstValidDispatchDocument();
                    return dispatchDocument == null? "": dispatchDocument.getNumber().getFullNumber();
                } else {
                    return null;
                }
            } else if ("orderTotal".equals(jrField.getName())) {
                // orderTotal is null for lines without an order; otherwise it is the order's net
                // total or its gross total with both discounts, following the invoice's price
                // mode.
                return line.getOrder() == null? null: 
                    isNetPricesInsteadOfGrossPrices()? 
                        i18nBundle.i18n(line.getOrder().getNetTotal(), true): 
                        i18nBundle.i18n(line.getOrder().getGrossTotalWithBothDiscounts(), true);
            } else {
                return super.getFieldValue(jrField);
            }
        }
    }

   @Override
   protected String getSalesAgentPublicName() {
	   //Prefer the public name stored on the invoice
	   String salesAgentPublicName = invoice.getSalesAgentPublicName();
	   // The invoice's stored name is used only when it is non-empty and the organisation unit
	   // isRegisteredToFurs; otherwise the superclass name is used.
	   return (salesAgentPublicName == null || salesAgentPublicName.isEmpty() || !OrganizationUnitSettings.getInstance().isRegisteredToFurs()) ? super.getSalesAgentPublicName() : salesAgentPublicName;
   }
}
