/*
 * Specializes the receipt master report for purchase-side documents: purchase orders (OpenEvent),
 * receipt documents and received invoices. setupParametersByOrderEventType first runs the
 * superclass setup, then dispatches on the document's runtime type to an overload. Each overload
 * fills label/value parameter pairs and assigns myDataSource with the lines to print. Several keys
 * named for sales layouts carry other data here; for example, finalPaymentDate holds a dispatch
 * document number or an original invoice number. The purchaser is returned as the issuing party
 * and the vendor as the recipient, and the bank and discount hooks add nothing.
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

  /**
   * constructor
   * @param printableDocument
   * @param pricesVisible
   */
  public PurchaseDocumentReport(PrintableDocument printableDocument, boolean pricesVisible) {
    super(printableDocument, pricesVisible, true, false);
  }

  /**
   * Only received invoices and receipt documents have a description to print; purchase orders and
   * any other document get null.
   */
  protected String getComment() {
    if (printableDocument instanceof ReceivedInvoice) {
      ReceivedInvoice receivedInvoice = (ReceivedInvoice) printableDocument;
      return receivedInvoice.getDescription();
    } else if (printableDocument instanceof ReceiptDocument) {
      ReceiptDocument receiptDocument = (ReceiptDocument) printableDocument;
      return receiptDocument.getDescription();
    } else
      return null;
  }

  /**
   * For receipt documents and received invoices, returns the gross total of
   * the document's own lines with the order discount applied.
   *
   */
  protected Money getAmountDue() {
    // For a receipt document or a received invoice, only that document's own lines are totalled,
    // with the order-level discount applied, instead of the whole order's amount due. Any other
    // document falls back to the order's amount due.
    if (printableDocument instanceof ReceiptDocument) {
      ReceiptDocument receiptDocument = (ReceiptDocument) printableDocument;
      return OrderLine.calculateGrossTotal(receiptDocument.getOrderLines(), order.getDiscount());
    } else if (printableDocument instanceof ReceivedInvoice) {
      ReceivedInvoice receivedInvoice = (ReceivedInvoice) printableDocument;
      return OrderLine.calculateGrossTotal(receivedInvoice.getOrderLines(), order.getDiscount());
    }
    return order.getAmountDue();
  }

  /**
   * @return the buyer party summary
   */
  protected PartySummary getDocumentIssuerPartySummary() {
    // On purchase documents the issuing party is the order's purchaser.
    return order.getPurchaser();
  }

  /**
   * @return the seller party summary
   */
  protected PartySummary getDocumentRecipientPartySummary() {
    // The recipient is the vendor, the party the goods are bought from.
    return order.getVendor();
  }

  /**
   * @return the delivery receiver party summary
   */
  protected PartySummary getDeliveryRecipientPartySummary() {
    return order.getDeliveryReceiver(true);
  }

  @Override
  protected boolean isDocumentRecipientVatNumberAndLiabilityVisible() {
    // The recipient's VAT number and liability are hidden on every purchase document.
    return false;
  }

  /**
   * Adds nothing. The bankAccount keys are filled only by the receipt-document and
   * received-invoice setters below, which put invoice data in them.
   */
  protected void setupBankParameters() {
  }

  protected void setupAgentLabelParameters() {
    // Prints the order's agent under a purchase-agent label.
    parameters.put("salesAgent", order.getSalesAgentPublicName());
    parameters.put("salesAgentLabel", i18n("PurchaseDocumentReport.PurchaseAgentLabel", "Purchase agent:"));
  }

  /**
   * Adds no discount parameters for purchase documents.
   */
  protected void setupDiscountParameters() {
  }

  /**
   * Tells us if this should contain only the net prices.
   * 
   * @return 
   */
  protected boolean isNetPricesInsteadOfGrossPrices() {
    // Prices are printed net when the purchaser is VAT liable, and gross otherwise.
    return order.isPurchaserVatLiable();
  }

  /**
   * Sets the parameters specific to the printed document type and the data
   * source holding the line items.
   */
  protected void setupParametersByOrderEventType() throws JRException {
    // The superclass setup runs first, then exactly one overload below adds the document-specific
    // entries and the data source. Any document type other than the three handled here stops with
    // an InternalError that names the document.
    super.setupParametersByOrderEventType();

    if (printableDocument instanceof OpenEvent)
      setDocumentParameters((OpenEvent)printableDocument);
    else if (printableDocument instanceof ReceiptDocument)
      setDocumentParameters((ReceiptDocument) printableDocument);
    else if (printableDocument instanceof ReceivedInvoice)
      setDocumentParameters((ReceivedInvoice) printableDocument);
    else
      throw new InternalError("unknown printableDocument: " + printableDocument);
  }

  /**
   * Purchase order: prints the order date, the contract number when one exists, the requested
   * delivery date when set, and the agent's name in the left signature.
   */
  protected void setDocumentParameters(OpenEvent event) {
    parameters.put("receiptNumberLabel", i18nBundle.i18n("ReceiptMasterReport.PurchaseOrder", "PURCHASE ORDER:"));
    parameters.put("dateCreatedLabel", i18n("PurchaseDocumentReport.OpenEvent.DateCreatedLabel", "Order date:"));
    parameters.put("dateCreated", i18nBundle.i18n(event.getTimestamp(), DateFormatKey.SHORT_DATE));

    setCustomerPurchaseOrderReference();

    // Both the label and the value are left out when no delivery date was requested, so the slot
    // stays empty.
    if (event.getOrder().getRequestedDeliveryTimestamp() != null) {
      parameters.put("finalPaymentDateLabel", i18n("PurchaseDocumentReport.RequestedDeliveryDate", "Req. delivery date:"));
      parameters.put("finalPaymentDate", i18nBundle.i18n(event.getOrder().getRequestedDeliveryTimestamp(), DateFormatKey.SHORT_DATE));
    }

    // A missing agent name becomes an empty string, so the signature label keeps its text without
    // a name.
    setLeftSignatureLabel(i18n("PurchaseOrderReport.LeftSignatureLabel", "Purchase agent: {0}",
        StringUtils.emptyIfNull(event.getOrder().getSalesAgentPublicName())));

    // Unlike the two other document types, the rows come from the superclass helper over all of
    // the order's lines, not one wrapper per line.
    myDataSource = new MyDataSource(getDocumentPrintLines(order.getOrderLines()));
  }

  private void setCustomerPurchaseOrderReference() {
    // The contract number is shown only when the order has a supplier price list; otherwise
    // neither key is set.
    if (order.getSupplierPriceList() != null) {
      parameters.put("customerPurchaseOrderReferenceLabel",
          i18n("PurchaseDocumentReport.OpenEvent.ContractNumberLabel", "Contract no.:"));
      parameters.put("customerPurchaseOrderReference", order.getSupplierPriceList().getContractNumber());
    }
  }
  
  protected void setDocumentParameters(ReceiptDocument document) {
    // Received invoice linked to the order, or null. Its number and date print only when it
    // exists.
    ReceivedInvoice receivedInvoice = document.getOrder().getValidLocalOrGroupReceivedInvoice();

    // The document's own title plus a colon; a title T prints as "T:".
    parameters.put("receiptNumberLabel", document.getDocumentTitle() + ":");
    setReceivedBy(document.getOrder().getSalesAgentPublicName());
    parameters.put("showDeliveryLabels", OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());
    
    parameters.put("dateCreatedLabel", i18n("PurchaseDocumentReport.ReceiptEvent.DateCreatedLabel", "Date received:"));
    parameters.put("dateCreated", i18nBundle.i18n(document.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));

    parameters.put("locationLabel", i18n("PurchaseDocumentReport.ReceiptEvent.LocationLabel", "City:"));
    
    // finalPaymentDate and quotationValidityDays carry the dispatch document's number and date on
    // this layout.
    parameters.put("finalPaymentDateLabel", i18n("PurchaseDocumentReport.ReceiptEvent.DispatchDocumentNumberLabel", "Dispatch document number:"));
    parameters.put("finalPaymentDate", document.getDispatchDocumentNumber());

    parameters.put("quotationValidityDaysLabel", i18n("PurchaseDocumentReport.ReceiptEvent.DispatchDocumentDateLabel", "Dispatch document date:"));
    parameters.put("quotationValidityDays", i18nBundle.i18n(document.getDispatchDocumentDate(), DateFormatKey.SHORT_DATE));
    
    if (receivedInvoice != null) {
      parameters.put("bankAccountLabel", i18n("PurchaseDocumentReport.ReceiptEvent.ReceivedInvoiceNumberLabel", "Invoice number:"));
      parameters.put("bankAccount", receivedInvoice.getInvoiceNumber());
      parameters.put("referenceLabel", i18n("PurchaseDocumentReport.ReceiptEvent.ReceivedInvoiceDateLabel", "Invoice date:"));
      parameters.put("reference", i18nBundle.i18n(receivedInvoice.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
    }

    setCustomerPurchaseOrderReference();

    List<OrderLine> orderLines;

    // Each of the document's lines becomes exactly one print line, in the same order.
    orderLines = new ArrayList<OrderLine>(document.getOrderLines());
    List<DocumentPrintLine> documentPrintLines = new ArrayList<>();
    for (OrderLine orderLine : orderLines) {
      documentPrintLines.add(new DocumentPrintLine(orderLine));
    }

    myDataSource = new MyDataSource(documentPrintLines);
  }

  /**
   * Received invoice: bankAccount holds the payment due date, reference the goods-received date,
   * and the invoice's own number goes in finalPaymentDate.
   */
  protected void setDocumentParameters(ReceivedInvoice invoice) {
    parameters.put("receiptNumberLabel", invoice.getDocumentTitle() + ":");
    parameters.put("dateCreatedLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.DateCreatedLabel", "Date received:"));
    parameters.put("dateCreated", i18nBundle.i18n(invoice.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));

    parameters.put("locationLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.LocationLabel", "City:"));
    parameters.put("finalPaymentDateLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.OriginalInvoiceNumberLabel", "Orig. invoice number:"));
    parameters.put("finalPaymentDate", invoice.getInvoiceNumber());

    parameters.put("quotationValidityDaysLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.InvoiceIssuedDateLabel", "Invoice date:"));
    parameters.put("quotationValidityDays", i18nBundle.i18n(invoice.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));

    parameters.put("bankAccountLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.PaymentDueDateLabel", "Payment due:"));
    parameters.put("bankAccount", i18nBundle.i18n(invoice.getPaymentDueDate(), DateFormatKey.SHORT_DATE));

    parameters.put("referenceLabel", i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.GoodsReceivedDateLabel", "Goods received:"));
    parameters.put("reference", i18nBundle.i18n(invoice.getGoodsReceivedDate(), DateFormatKey.SHORT_DATE));

    // The whole list of dispatch documents goes into the label with an empty value, so the text
    // prints in the label field alone.
    parameters.put("dispatchDatesLabel", getDispatchDocumentsText(invoice));
    parameters.put("dispatchDates", "");

    setCustomerPurchaseOrderReference();

    List<DocumentPrintLine> documentPrintLines = new ArrayList<>();
    for (OrderLine orderLine : invoice.getOrderLines()) {
      documentPrintLines.add(new DocumentPrintLine(orderLine));
    }
    myDataSource = new MyDataSource(documentPrintLines);
  }

  /**
   * Starts with a heading and adds one newline-separated entry per receipt document, giving its
   * dispatch number and date and its receipt number and date. For example, an invoice covering two
   * receipt documents gives the heading plus two lines, and one covering none gives only the
   * heading.
   */
  private String getDispatchDocumentsText(ReceivedInvoice invoice) {
    StringBuilder sbuf = new StringBuilder(i18nBundle.i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.IncludedDispatchDocumentsLabel",
      "Pertaining to the following dispatch documents:"));
    for (ReceiptDocument receiptDocument : invoice.getReceiptDocuments()) {
      sbuf.append("\n")
          .append(I18n.i18n("PurchaseDocumentReport.ReceiveInvoiceEvent.IncludedDispatchDocument",
          "- Dispatch {0}, {1} (Receipt {2}, {3})", new Object[] {receiptDocument.getDispatchDocumentNumber(),
          i18nBundle.i18n(receiptDocument.getDispatchDocumentDate(), DateFormatKey.SHORT_DATE),
          receiptDocument.getNumber(), i18nBundle.i18n(receiptDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE)}));
    }
    return sbuf.toString();
  }
  
  /**
   * A purchase order's file name replaces slashes in its number with dashes; with the default
   * text, number 12/3 gives PurchaseOrder_12-3.pdf. Other documents use the superclass's name.
   */
  public String getExportFileName() {
    if (this.printableDocument instanceof OpenEvent)
      return I18n.i18n("ReceiptMasterReport.FileName.PurchaseOrder", "PurchaseOrder_{0}.pdf", new Object[] {getDocumentNumber().replace('/', '-')});
    else
      return super.getExportFileName();
  }

  /**
   * Purchase orders print the order's full number; other documents use the superclass's number.
   */
  protected String getDocumentNumber() {
    if (this.printableDocument instanceof OpenEvent)
      return order.getNumber().getFullNumber();
    else
      return super.getDocumentNumber();
  }

  /**
   * Only purchase orders report PURCHASE_ORDER here; other types come from the superclass.
   */
  protected DocumentType getDocumentType() {
    if (this.printableDocument instanceof OpenEvent)
      return DocumentType.PURCHASE_ORDER;
    else
      return super.getDocumentType();
  }
}
