/*
 * Purchase-side variant of ReceiptMasterReport that prints three kinds of documents: an open
 * purchase order event, a goods receipt document and a received supplier invoice. Through
 * overridden hooks, the purchaser is printed as issuer and the vendor as recipient. Bank and
 * discount sections are suppressed, and net or gross pricing follows the purchaser's VAT
 * liability. setupParametersByOrderEventType runs the parent setup and then dispatches on the
 * document's runtime type to one setDocumentParameters overload. That overload fills the shared
 * parameters map and replaces myDataSource with the lines to print. Several inherited parameter
 * keys, such as finalPaymentDate, quotationValidityDays, bankAccount and reference, are reused to
 * hold purchase-specific values.
 */
package si.quasara.blagajna.order.invoice;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.data.event.OpenEvent;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class PurchaseDocumentReport extends ReceiptMasterReport {

    public PurchaseDocumentReport(PrintableDocument document, boolean pricesVisible) {
        super(document, pricesVisible, true, false);
    }

    @Override
    protected Money getAmountDue() {
        if (printableDocument instanceof ReceiptDocument) {
            ReceiptDocument receiptDocument = (ReceiptDocument) printableDocument;
            return OrderLine.calculateGrossTotal(receiptDocument.getOrderLines(), order.getDiscount());
        }
        if (printableDocument instanceof ReceivedInvoice) {
            ReceivedInvoice receivedInvoice = (ReceivedInvoice) printableDocument;
            return OrderLine.calculateGrossTotal(receivedInvoice.getOrderLines(), order.getDiscount());
        }
        return order.getAmountDue();
    }

    @Override
    protected PartySummary getDocumentIssuerPartySummary() {
        return order.getPurchaser();
    }

    @Override
    protected PartySummary getDocumentRecipientPartySummary() {
        return order.getVendor();
    }

    /**
     * The delivery recipient here is the party receiving the purchased goods.
     */
    @Override
    protected PartySummary getDeliveryRecipientPartySummary() {
        // Passes true to ask the order for the receiver of purchased goods rather than a sales
        // delivery receiver.
        return order.getDeliveryReceiver(true);
    }

    @Override
    protected boolean isDocumentRecipientVatNumberAndLiabilityVisible() {
        return false;
    }

    @Override
    protected void setupBankParameters() {
        // No-op, bank details are not shown on purchase documents.
    }

    @Override
    protected void setupAgentLabelParameters() {
        // Keeps the inherited salesAgent keys so the template layout is unchanged, but gives them
        // a purchase-agent label.
        parameters.put("salesAgent", order.getSalesAgentPublicName());
        parameters.put("salesAgentLabel", i18n("PurchaseDocumentReport.PurchaseAgentLabel", "Purchase agent:"));
    }

    @Override
    protected void setupDiscountParameters() {
        // No-op, discount is not shown on purchase documents.
    }

    @Override
    protected boolean isNetPricesInsteadOfGrossPrices() {
        return order.isPurchaserVatLiable();
    }

    @Override
    protected void setupParametersByOrderEventType() throws JRException {
        // The parent setup runs first, so puts in the overloads below replace any value it stored
        // under the same key.
        super.setupParametersByOrderEventType();
        if (printableDocument instanceof OpenEvent) {
            setDocumentParameters((OpenEvent) printableDocument);
        } else if (printableDocument instanceof ReceiptDocument) {
            setDocumentParameters((ReceiptDocument) printableDocument);
        } else if (printableDocument instanceof ReceivedInvoice) {
            setDocumentParameters((ReceivedInvoice) printableDocument);
        } else {
            // Any other document type cannot be printed by this report and stops with an
            // InternalError.
            throw new InternalError("unknown printableDocument: " + printableDocument);
        }
    }

    @Override
    protected boolean isDocumentIssuerVatLiable() {
        // The issuer, which is the purchaser, is treated as VAT liable for every purchase
        // document.
        return true;
    }

    protected void setDocumentParameters(OpenEvent event) {
        // This is purchase order so mark it explicitly.
        parameters.put("receiptNumberLabel", i18nBundle.i18n("ReceiptMasterReport.PurchaseOrder", "PURCHASE ORDER:"));

        // Order date and, if set, requested delivery date
        parameters.put("dateCreatedLabel", i18n("PurchaseDocumentReport.OpenEvent.DateCreatedLabel", "Order date:"));
        parameters.put("dateCreated", i18nBundle.i18n(event.getTimestamp(), DateFormatKey.SHORT_DATE));
        setCustomerPurchaseOrderReference();
        // The requested delivery date borrows the finalPaymentDate slot and is only written when
        // the order has one.
        if (event.getOrder().getRequestedDeliveryTimestamp() != null) {
            parameters.put("finalPaymentDateLabel", i18n("PurchaseDocumentReport.RequestedDeliveryDate", "Req. delivery date:"));
            parameters.put("finalPaymentDate",
                    i18nBundle.i18n(event.getOrder().getRequestedDeliveryTimestamp(), DateFormatKey.SHORT_DATE));
        }

        // Signature (left side): purchase agent responsible for the order
        setLeftSignatureLabel(i18n("PurchaseOrderReport.LeftSignatureLabel", "Purchase agent: {0}",
                StringUtils.emptyIfNull(event.getOrder().getSalesAgentPublicName())));

        // Unlike the other two overloads, this one prints every line of the whole order through
        // the parent's getDocumentPrintLines.
        myDataSource = new MyDataSource(getDocumentPrintLines(order.getOrderLines()));
    }

    private void setCustomerPurchaseOrderReference() {
        // The contract number comes from the supplier price list, so with no price list both the
        // label and the value stay unset.
        if (order.getSupplierPriceList() != null) {
            parameters.put("customerPurchaseOrderReferenceLabel",
                    i18n("PurchaseDocumentReport.OpenEvent.ContractNumberLabel", "Contract no.:"));
            parameters.put("customerPurchaseOrderReference", order.getSupplierPriceList().getContractNumber());
        }        
    }

    protected void setDocumentParameters(ReceiptDocument receiptDocument) {
        // The invoice can be null when the receipt is not yet invoiced; the invoice-number and
        // invoice-date slots are then left unset.
        ReceivedInvoice receivedInvoice = receiptDocument.getOrder().getValidLocalOrGroupReceivedInvoice();
        parameters.put("receiptNumberLabel", receiptDocument.getDocumentTitle() + ":");
        setReceivedBy(receiptDocument.getOrder().getSalesAgentPublicName());
        // The vehicle label flag comes from the organization unit settings, so it is the same for
        // every receipt printed here.
        parameters.put("showDeliveryLabels", OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());

        // Document information text fields on the right side of the document header.
        // Date received: {0}
        // City: {1}
        // Dispatch document no.: {2}
        // Dispatch date: {3}
        // Bank acc..: {invoiceNumber}
        // Ref.: {invoiceDate}
        parameters.put("dateCreatedLabel", i18n("PurchaseDocumentReport.ReceiptEvent.DateCreatedLabel", "Date received:"));
        parameters.put("dateCreated", i18nBundle.i18n(receiptDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
        parameters.put("locationLabel", i18n("PurchaseDocumentReport.ReceiptEvent.LocationLabel", "City:"));
        parameters.put("finalPaymentDateLabel",
                i18n("PurchaseDocumentReport.ReceiptEvent.DispatchDocumentNumberLabel", "Dispatch document number:"));
        // The dispatch document number goes in the finalPaymentDate slot, and the next put places
        // the dispatch date in the quotationValidityDays slot.
        parameters.put("finalPaymentDate", receiptDocument.getDispatchDocumentNumber());
        parameters.put("quotationValidityDaysLabel", i18n("PurchaseDocumentReport.ReceiptEvent.DispatchDocumentDateLabel", "Dispatch document date:"));
        parameters.put("quotationValidityDays",
                i18nBundle.i18n(receiptDocument.getDispatchDocumentDate(), DateFormatKey.SHORT_DATE));

        if (receivedInvoice != null) {
            parameters.put("bankAccountLabel", i18n("PurchaseDocumentReport.ReceiptEvent.ReceivedInvoiceNumberLabel", "Invoice number:"));
            parameters.put("bankAccount", receivedInvoice.getInvoiceNumber());

            parameters.put("referenceLabel", i18n("PurchaseDocumentReport.ReceiptEvent.ReceivedInvoiceDateLabel", "Invoice date:"));
            parameters.put("reference", i18nBundle.i18n(receivedInvoice.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
        }
        setCustomerPurchaseOrderReference();

        // Only this receipt's own lines are printed, one DocumentPrintLine per order line in list
        // order; the order's other lines are skipped.
        List<OrderLine> orderLines = new ArrayList<>(receiptDocument.getOrderLines());

        List<DocumentPrintLine> documentPrintLines = new ArrayList<>();
        for (OrderLine orderLine : orderLines) {
            documentPrintLines.add(new DocumentPrintLine(orderLine));
        }
        myDataSource = new MyDataSource(documentPrintLines);
    }

    @Override
    protected String getComment() {
        if (printableDocument instanceof ReceivedInvoice) {
            ReceivedInvoice receivedInvoice = (ReceivedInvoice) printableDocument;
            return receivedInvoice.getDescription();
        } else if (printableDocument instanceof ReceiptDocument) {
            ReceiptDocument receiptDocument = (ReceiptDocument) printableDocument;
            return receiptDocument.getDescription();
        }
        return null;
    }

    protected void setDocumentParameters(ReceivedInvoice receivedInvoice) {
        parameters.put("receiptNumberLabel", receivedInvoice.getDocumentTitle() + ":");

        // Right side of the header
        // Date received: ...
        // City: ...
        // Orig. invoice number: ...
        // Invoice date: ...
        parameters.put("dateCreatedLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.DateCreatedLabel", "Date received:"));
        parameters.put("dateCreated", i18nBundle.i18n(receivedInvoice.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
        parameters.put("locationLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.LocationLabel", "City:"));
        parameters.put("finalPaymentDateLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.OriginalInvoiceNumberLabel", "Orig. invoice number:"));
        parameters.put("finalPaymentDate", receivedInvoice.getInvoiceNumber());
        parameters.put("quotationValidityDaysLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.InvoiceIssuedDateLabel", "Invoice date:"));
        // Both this slot and dateCreated are formatted from getDocumentTimestamp, so the two print
        // the same date.
        parameters.put("quotationValidityDays", i18nBundle.i18n(receivedInvoice.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));

        // Combine with payment info under invoice basic info. Use other fields for storing data
        // Bank account: Payment due:
        // Reference: Goods received:
        parameters.put("bankAccountLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.PaymentDueDateLabel", "Payment due:"));
        // The payment due date goes in the bankAccount slot, and the goods-received date goes in
        // the reference slot.
        parameters.put("bankAccount", i18nBundle.i18n(receivedInvoice.getPaymentDueDate(), DateFormatKey.SHORT_DATE));
        parameters.put("referenceLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.GoodsReceivedDateLabel", "Goods received:"));
        parameters.put("reference", i18nBundle.i18n(receivedInvoice.getGoodsReceivedDate(), DateFormatKey.SHORT_DATE));

        // Text fields on the top of document, under name of the document - list of included dispatch documents
        parameters.put("dispatchDatesLabel", getDispatchDocumentsText(receivedInvoice));
        parameters.put("dispatchDates", "");

        setCustomerPurchaseOrderReference();

        List<DocumentPrintLine> documentPrintLines = new ArrayList<>();
        for (OrderLine orderLine : receivedInvoice.getOrderLines()) {
            documentPrintLines.add(new DocumentPrintLine(orderLine));
        }
        myDataSource = new MyDataSource(documentPrintLines);
    }

    private String getDispatchDocumentsText(ReceivedInvoice receivedInvoice) {
        // Starts with the localized heading and appends one line per receipt, each after a
        // newline. For example, two receipts give the heading plus two "- Dispatch {number},
        // {date} (Receipt {number}, {date})" lines, and an invoice with no receipts yields the
        // heading alone.
        StringBuilder sbuf = new StringBuilder(i18nBundle
                .i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.IncludedDispatchDocumentsLabel", "Pertaining to the following dispatch documents:"));
        for (ReceiptDocument receiptDocument : receivedInvoice.getReceiptDocuments()) {
            sbuf.append("\n").append(I18n.i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.IncludedDispatchDocument", 
                    "- Dispatch {0}, {1} (Receipt {2}, {3})",
                            receiptDocument.getDispatchDocumentNumber(),
                            i18nBundle.i18n(receiptDocument.getDispatchDocumentDate(), DateFormatKey.SHORT_DATE),
                            receiptDocument.getNumber(),
                            i18nBundle.i18n(receiptDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE)));
        }
        return sbuf.toString();
    }

    @Override
    public String getExportFileName() {
        if (printableDocument instanceof OpenEvent) {
            // Slashes are not allowed in file names, so they become dashes. For example, number
            // "PO/15" gives "PurchaseOrder_PO-15.pdf" with the default text.
            return I18n.i18n("ReceiptMasterReport.FileName.PurchaseOrder", "PurchaseOrder_{0}.pdf", getDocumentNumber().replace('/', '-'));
        } else {
            return super.getExportFileName();
        }
    }

    @Override
    protected String getDocumentNumber() {
        if (printableDocument instanceof OpenEvent) {
            // An open event carries no document number of its own, so the order number is used
            // instead.
            return order.getNumber().getFullNumber();
        } else {
            return super.getDocumentNumber();
        }
    }

    @Override
    protected DocumentType getDocumentType() {
        if (printableDocument instanceof OpenEvent) {
            // Open events are typed as purchase orders; receipts and received invoices keep the
            // type chosen by the parent.
            return DocumentType.PURCHASE_ORDER;
        } else {
            return super.getDocumentType();
        }
    }

}
