/*
 * Prepares the parameters and line data source that a JasperReports A4 invoice printout reads,
 * building on SalesDocumentReport. The constructors turn the group print style into line and
 * dispatch visibility flags for the superclass, and keep the invoice and payment options.
 * setupParametersByOrderEventType then fills the parameters in a fixed order: document numbers and
 * copy label, payment reference, dates, optional signature image, fiscal tax references with their
 * QR image, a UPN QR image for unpaid amounts, the payment subreports, and finally the inner data
 * source. Fiscal printing may save a newly generated protected tax reference in its own
 * transaction.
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
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.UpnQrCodeGenerator;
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
import si.quasara.fiscalisation.QrCodeGeneratorFactory;
import si.quasara.fiscalisation.slo.TaxReferenceLinesFormatter;

public class A4Invoice extends SalesDocumentReport<PrintableInvoice>
{
    protected boolean printAllPayments;
    protected GroupInvoicePrintStyle groupInvoicePrintStyle;
    private Invoice invoice;
    private boolean increasePrintCounter;
    private boolean printTemporaryEInvoiceComment = true;


    /**
     * Delegates with increasePrintCounter set to true.
     */
    public A4Invoice(PrintableInvoice printableInvoice, boolean showPaymentsEnteredAfterInvoiceWasIssued, GroupInvoicePrintStyle groupInvoicePrintStyle)
    {
        this(printableInvoice, showPaymentsEnteredAfterInvoiceWasIssued, groupInvoicePrintStyle, true);
    }

    /**
     * Delegates with printTemporaryEInvoiceComment set to true.
     */
    public A4Invoice(PrintableInvoice printableInvoice, boolean showPaymentsEnteredAfterInvoiceWasIssued, GroupInvoicePrintStyle groupInvoicePrintStyle, boolean increasePrintCounter)
    {
        this(printableInvoice, showPaymentsEnteredAfterInvoiceWasIssued, groupInvoicePrintStyle, increasePrintCounter, true);
    }

    public A4Invoice(PrintableInvoice printableInvoice, boolean showPaymentsEnteredAfterInvoiceWasIssued, GroupInvoicePrintStyle groupInvoicePrintStyle, boolean increasePrintCounter, boolean printTemporaryEInvoiceComment)
    {
        // The visibility flags come from static helpers because instance fields such as
        // groupInvoicePrintStyle are not yet assigned when the superclass constructor runs.
        super(printableInvoice, areOrderLinesVisible(groupInvoicePrintStyle), true, areDispatchDatesAndDocumentNumbersVisible(groupInvoicePrintStyle));
        this.increasePrintCounter = increasePrintCounter;
        invoice = printableDocument.getInvoice();
        printAllPayments = showPaymentsEnteredAfterInvoiceWasIssued;
        this.groupInvoicePrintStyle = groupInvoicePrintStyle;
        this.printTemporaryEInvoiceComment = printTemporaryEInvoiceComment;
    }

    /**
     * Only group orders with a discount value that are printed with merged lines show the discount
     * value alone.
     */
    @Override
    protected boolean showOnlyDiscountValue()
    {
        return order.isGroupOrder() && order.getDiscountValue() != null && groupInvoicePrintStyle == GroupInvoicePrintStyle.MERGED_LINES;
    }

    @Override
    protected void setupParametersByOrderEventType() throws JRException
    {
        super.setupParametersByOrderEventType();
        parameters.put("reverseVat", isReverseChargeVat());
        parameters.put("showInternalDocumentNumber", OrganizationUnitSettings.getInstance().isShowInternalDocumentNumberOnA4Receipt());
        parameters.put("internalDocumentNumber", I18n.i18n("A4Invoice.InternalDocumentNumber", "Internal document nr.:") + " " + invoice.getNumber().getYear() + "-" + invoice.getNumber().getFullNumber());
        parameters.put("receiptNumberLabel", invoice.getDocumentTitle() + ":");

        if(isDeliveredReceivedByAndInventoriesVisible())
        {
            parameters.put("inventories", getInventories());
        }

        // Runs before receiptNumber is built, so getCopyLabel reads the print count that
        // documentPrinted leaves.
        if(increasePrintCounter)
        {
            invoice.documentPrinted();
        }

        parameters.put("receiptNumber", getDocumentNumber() + (invoice.isCancelled() ? i18n("ReceiptMasterReport.VoidLabel", " (VOID)") : "") + getCopyLabel());
        parameters.put("showGrossUnitPrice", canShowGrossUnitPrice());
        // Parsed as (!MNZ && !paidInFull) || paidWithDelayedPayment, so an invoice paid with
        // delayed payment always gets a reference, even for an MNZ default party.
        if (!Party.defaultParty().isMNZ() && !order.isPaidInFull() || invoice.isPaidWithDelayedPayment())
        {
            // The "SI" prefix is added only when the default party is in Slovenia; otherwise the
            // bare invoice reference is used.
            String modulPrefix = Party.isDefaultPartyInSlovenia() ? "SI" : "";
            parameters.put("reference", modulPrefix + invoice.getReference());
        }
        parameters.put("customerPurchaseOrderReference", order.getCustomerPurchaseOrderReference());

        if(isDeliveredReceivedByAndInventoriesVisible())
        {
            setDeliveredBy("");
            setReceivedBy("");
            parameters.put("showDeliveryLabels", OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());
        }


        Date dateCreated = invoice.getDocumentTimestamp();
        // The due date is the document timestamp plus the payment due days, e.g. a timestamp of
        // the 10th with 30 due days gives the 40th, rolled into the next month by DateUtils.
        Date finalPaymentDate = DateUtils.addDays(dateCreated, invoice.getPaymentDueDays());


        // setPaymentParameters runs later and may overwrite finalPaymentDate with the "Paid" text.
        if(orgUnitSettings.isShowPaymentDueDateOnA4Receipt())
        {
            parameters.put("finalPaymentDateLabel", i18n("ReceiptMasterReport.FinalPaymentDateLabel", "Payment due:"));
            parameters.put("finalPaymentDate", i18nBundle.i18n(finalPaymentDate, DateFormatKey.SHORT_DATE));
        }

        parameters.put("dateCreatedLabel", i18n("ReceiptMasterReport.DateCreatedLabel", "Date:"));
        // Slovenian defaults with the POS module print the creation time to the second; all others
        // print only the date.
        parameters.put("dateCreated", i18nBundle.i18n(dateCreated, Party.isDefaultPartyInSlovenia() && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS) ? DateFormatKey.SHORT_DATETIMESECONDS : DateFormatKey.SHORT_DATE));

        try
        {
            // When no signature is shown, showSignatureImage is not put at all, unlike the null
            // put in the else branch.
            if (isShowSignature())
            {
                String signaturePath = Configuration.getProperty("signaturePath", "");
                // A signature is shown only when a path is configured and the delivered/received
                // block is hidden, so the two never appear together.
                if (!signaturePath.isEmpty() && !isDeliveredReceivedByAndInventoriesVisible())
                {
                    File file = new File(signaturePath);
                    InputStream logo = new FileInputStream(file);
                    parameters.put("showSignatureImage", logo);
                }
                else
                {
                    parameters.put("showSignatureImage", null);
                }
            }
        } catch (FileNotFoundException e)
        {
            // A missing signature file is only logged; the report is still built without the
            // signature parameter.
            e.printStackTrace();
        }

        setupDispatchDateParameters();
        setPaymentParameters();

        // Sales book invoices and non-fiscal invoices get no tax reference text or QR code.
        if (invoice.isFiscalInvoice() && !invoice.isSalesBookInvoice())
        {
            // Must come before the label is built, because getZoiLabel reads the protected tax
            // reference this may create.
            ensureZoiGenerated(invoice);

            parameters.put("taxReference", TaxReferenceLinesFormatter.getEorLabel(invoice.getTaxReference()) + "\n" + TaxReferenceLinesFormatter.getZoiLabel(invoice.getProtectedTaxReference()));
            try
            {
                // The QR image is encoded as PNG into memory and passed to the report as an input
                // stream; any IOException is rethrown unchecked and stops the report.
                BufferedImage qrCode = QrCodeGeneratorFactory.getInstance().generate(invoice).getImage(70);

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ImageIO.write(qrCode, "png", os);
                InputStream is = new ByteArrayInputStream(os.toByteArray());
                parameters.put("taxReferenceQrCodeImage", is);
            } catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        // Only invoices with a positive unpaid amount get a UPN QR code; a zero or negative
        // balance skips it.
        if (invoice.getUnpaidAmount().isPositive())
        {
            try
            {
                BufferedImage upnQrImage = new UpnQrCodeGenerator().generate(invoice, orgUnitSettings.getOrganizationUnit());

                // The generator may return null, in which case the upnQrImage parameter is left
                // unset.
                if (upnQrImage != null)
                {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    ImageIO.write(upnQrImage, "png", os);
                    InputStream is = new ByteArrayInputStream(os.toByteArray());
                    parameters.put("upnQrImage", is);
                }
            } catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        // Created last, after all parameters are set, so the lines see the final state.
        myDataSource = new MyLinesDataSource();
    }

    @NotNull
    private String getCopyLabel()
    {
        // With Slovenian fiscalisation, a print count of 1 gives no label and a count of 3 gives "
        // (Copy 2)"; without it the label is always empty.
        if (invoice.getPrintCount() > 1 && GlobalSettings.getInstance().isSlovenianFiscalisation())
        {
            return " (" + I18n.i18n("A4Invoice.CopyLabel", "Copy") + " " + (invoice.getPrintCount() - 1) + ")";
        }
        else
        {
            return "";
        }
    }

    /**
     * Generates and saves the protected tax reference only when it is still null, so later prints
     * reuse the stored value.
     */
    private void ensureZoiGenerated(Invoice invoice)
    {
        if (invoice.getProtectedTaxReference() == null)
        {
            // The new value is saved and committed in a transaction on the report's session before
            // the report uses it.
            Transaction transaction = getSession().beginTransaction();
            invoice.setProtectedTaxReference(FiscalisationManagerFactory.getInstance().generateProtectedTaxReference(invoice));
            invoice.save(getSession(), true);
            transaction.commit();
        }
    }

    /**
     * True only when the delivered/received labels are enabled and the invoice actually dispatches
     * products.
     */
    private boolean isDeliveredReceivedByAndInventoriesVisible()
    {
        return isDeliveredReceivedByLabelVisible() && invoice.isActualDispatchOfProducts();
    }

    /**
     * Empty parts are turned into null before they are joined with blank lines: the reverse-charge
     * VAT text for the VAT timestamp first, then the invoice description.
     */
    @Override
    protected String getComment()
    {
        /*
        Commments which are not selectable by the user:
         */
        return StringUtils.build("\n\n", StringUtils.nullIfEmpty(getReverseChargeVatComment(invoice.getVatTimestamp())),
                StringUtils.nullIfEmpty(invoice.getDescription())
                );


    }

    protected void setupDispatchDateParameters()
    {
        // Credit notes print both the dispatch label and the dates as empty strings.
        if(invoice.isCreditNote())
        {
            parameters.put("dispatchDatesLabel", "");
            parameters.put("dispatchDates", "");
        }
        else
        {
            parameters.put("dispatchDatesLabel", i18n("ReceiptMasterReport.DispatchDatesLabel4", "Dispatch date / service rendered:"));
            // With no start date only the end date is printed as a short date; otherwise the whole
            // interval is printed as a localized string.
            parameters.put("dispatchDates", invoice.getDispatchDateInterval().getFromDate() == null ? I18n.i18n(invoice.getDispatchDateInterval().getToDate(), DateFormatKey.SHORT_DATE) : invoice.getDispatchDateInterval().toDateInterval().toLocalizedString(true, false, false));
        }
    }

    protected void setPaymentParameters() throws JRException
    {
        // The subreport is given the accepted payments and the order's language; its data source,
        // parameters and compiled report are passed on as three separate parameters.
        ReceiptPaymentsSubReport subReport = new ReceiptPaymentsSubReport(getPayments(), true, order.getLanguage());
        parameters.put("PaymentsDataSource", subReport.getDataSource());
        parameters.put("PaymentsParameters", subReport.getParameters());
        parameters.put("ReceiptPaymentsSubReport", ReceiptPaymentsSubReport.getReport());

        // Overwrites the due date set earlier with "Paid", but only for fully paid invoices that
        // are not paid with delayed payment.
        if (subReport.isPaidInFull() && !invoice.isPaidWithDelayedPayment() && orgUnitSettings.isShowPaymentDueDateOnA4Receipt())
        {
            parameters.put("finalPaymentDate", i18n("ReceiptMasterReport.FinalPaymentDate", "Paid"));
        }

        // Cancelled advance payment documents are left out; if none remain, no advance payment
        // parameters are set.
        List<AdvancePaymentDocument> advancePaymentDocuments = new ArrayList<AdvancePaymentDocument>();
        for (AdvancePaymentDocument document : order.getAdvancePaymentDocuments())
        {
            if (!document.isCancelled())
            {
                advancePaymentDocuments.add(document);
            }
        }
        if (!advancePaymentDocuments.isEmpty())
        {
            AdvancePaymentsSubReport advancePaymentsSubReport = new AdvancePaymentsSubReport(advancePaymentDocuments, order.getLanguage());
            parameters.put("AdvancePaymentsDataSource", advancePaymentsSubReport.getDataSource());
            parameters.put("AdvancePaymentsSubReport", AdvancePaymentsSubReport.getReport());
            parameters.put("AdvancePaymentsParameters", AdvancePaymentsSubReport.getParameters());
        }
    }

    private List<? extends Payment> getPayments()
    {
        // printAllPayments, taken from the constructor, decides whether payments entered after the
        // invoice was issued are included.
        return printableDocument.findAcceptedPayments(printAllPayments);
    }

    private ElectronicAddress getEInvoiceEmail()
    {
        Party party = getDocumentRecipientPartySummary().getParty();
        return party.getElectronicAddress(ElectronicAddressType.INVOICE_EMAIL_INTERNAL);
    }

    @Override
    protected boolean isNetPricesInsteadOfGrossPrices()
    {
        // Net prices are used only when the issuer is VAT liable and the invoice is a VAT invoice;
        // the orderTotal field in MyLinesDataSource follows the same rule.
        return isDocumentIssuerVatLiable() && invoice.isVatInvoice();
    }


    @Override
    protected String getPaymentDueLabel()
    {
        return i18n("ReceiptMasterReport.TotalPayment", "PAYMENT DUE");
    }

    @Override
    protected boolean isReverseChargeVat()
    {
        // Both reverse-charge turnover types count, including the low tax rate one.
        return order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT || order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT_LOW_TAX_RATE;
    }

    @Override
    protected Map<String, String> getTextReplacementMap()
    {
        Map<String, String> map = super.getTextReplacementMap();
        // Adds the due days to the superclass replacements, so 30 due days turns "$paymentDueDays"
        // into "30".
        map.put("$paymentDueDays", String.valueOf(invoice.getPaymentDueDays()));
        return map;
    }

    @Override
    protected List<OrderLine> getOrderLines()
    {
        return invoice.getOrderLines();
    }

    @Override
    protected Money getAmountDue()
    {
        // The amount due is the invoice gross total, whatever has already been paid.
        return invoice.getGrossTotal();
    }

    /**
     * Null and any style other than the two dispatch styles give false.
     */
    private static boolean areDispatchDatesAndDocumentNumbersVisible(GroupInvoicePrintStyle groupInvoicePrintStyle)
    {
        if (groupInvoicePrintStyle == null)
        {
            return false;
        }

        switch (groupInvoicePrintStyle)
        {
            case DISPATCHES_AND_LINES:
                {
                return true;
            }
            case DISPATCHES_ONLY:
                {
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * Null and unlisted styles show lines; only DISPATCHES_ONLY hides them, so that style prints
     * dispatch data without order lines.
     */
    protected static boolean areOrderLinesVisible(GroupInvoicePrintStyle groupInvoicePrintStyle)
    {
        if (groupInvoicePrintStyle == null)
        {
            return true;
        }

        switch (groupInvoicePrintStyle)
        {
            case DISPATCHES_AND_LINES:
                {
                return true;
            }
            case DISPATCHES_ONLY:
                {
                return false;
            }
            default:
            {
                return true;
            }
        }
    }

    @Override
    protected boolean shouldDisplayBankAccountNumber()
    {
        // Same payment test as the reference parameter, without the MNZ check.
        return !order.isPaidInFull() || invoice.isPaidWithDelayedPayment();
    }

    /**
     * Reads the invoice's print lines for the chosen group style and answers two extra per-order
     * fields; all other fields go to LinesDataSource.
     */
    private class MyLinesDataSource extends LinesDataSource
    {
        public MyLinesDataSource()
        {
            super(invoice.getDocumentPrintLines(groupInvoicePrintStyle));
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException
        {
            // Returns null when dispatch numbers are hidden or the line has no order, and an empty
            // string when the order has no valid dispatch document.
            if ("orderDispatchNumber".equals(jrField.getName()))
            {
                if (areDispatchDatesAndDocumentNumbersVisible(groupInvoicePrintStyle))
                {
                    if (line.getOrder() != null)
                    {
                        DispatchDocument document = line.getOrder().getFirstValidDispatchDocument();
                        return document == null ? "" : document.getNumber().getFullNumber();
                    }
                }
                return null;
            } else if ("orderTotal".equals(jrField.getName()))
            {
                if (line.getOrder() == null)
                {
                    return null;
                }
                // Gives the order's net total or its gross total with both discounts, following
                // isNetPricesInsteadOfGrossPrices; lines without an order give null.
                return isNetPricesInsteadOfGrossPrices() ? i18nBundle.i18n(line.getOrder().getNetTotal(), true) : i18nBundle.i18n(line.getOrder().getGrossTotalWithBothDiscounts(), true);
            }
            return super.getFieldValue(jrField);
        }
    }

    @Override
    protected String getSalesAgentPublicName()
    {
        String salesAgentPublicName = invoice.getSalesAgentPublicName();
        // The invoice's own sales agent name is used only when it is non-empty and the
        // organization unit is registered to FURS; otherwise the superclass value is used.
        if (salesAgentPublicName != null && !salesAgentPublicName.isEmpty() && OrganizationUnitSettings.getInstance().isRegisteredToFurs())
        {
            return salesAgentPublicName;
        }
        return super.getSalesAgentPublicName();
    }


}
