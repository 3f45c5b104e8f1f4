/*
 * Lays out sales receipts for a 32-column handheld printer by overriding the print hooks of
 * Receipt and sending each finished line to an OrdermanPrint. Every constructor stores the printer
 * before it calls initAndPrint, because the inherited flow calls the hooks below and they all
 * write through that printer. Most layouts split WIDTH into columns that add up to 32, and widths
 * are halved while big-font mode is on. Formatting comes from StringUtils padding and chopping,
 * and labels come from I18n with fallback text. Some values come from OrganizationUnitSettings and
 * Workstation, which decide whether the header, logo and payment lines appear.
 */
package si.quasara.mobile.orderman;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.DocumentPrintLine;
import si.quasara.blagajna.order.invoice.Receipt;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.QrCode;

public class OrdermanReceipt extends Receipt {
  public static final Logger LOG = Logger.getLogger(OrdermanReceipt.class);
  /**
   * Characters per printed line; every full-width pad, chop and separator below uses this value.
   */
  private static final int WIDTH= 32;
  /**
   * The four net-column widths, plus the three single spaces between them, add up to WIDTH:
   * 10+1+6+1+5+1+8 = 32.
   */
  private static final int ORIGINAL_RECEIPT_COLUMN1_WIDTH=10;
  private static final int ORIGINAL_RECEIPT_COLUMN2_WIDTH=6;
  private static final int ORIGINAL_RECEIPT_COLUMN3_WIDTH=5;
  private static final int ORIGINAL_RECEIPT_COLUMN4_WIDTH=8;
  private OrdermanPrint ordermanPrint;
  
  public OrdermanReceipt(OrdermanPrint ordermanPrint, Invoice invoice) {
    // The order is cast to SalesOrder, so an invoice whose order is another Order type throws
    // ClassCastException here.
    this(ordermanPrint, (SalesOrder)invoice.getOrder(), invoice.getPrintableDocument());
  }
  
  public OrdermanReceipt(OrdermanPrint ordermanPrint, DispatchDocument dispatchDocument) {
    this(ordermanPrint, (SalesOrder)dispatchDocument.getOrder(), dispatchDocument.getPrintableDocument());
  }
  
  public OrdermanReceipt(OrdermanPrint ordermanPrint, SalesOrder order, 
                       PrintableDocument printableDocument) {
    // The field is assigned before initAndPrint runs, because the hooks called during printing use
    // it.
    this.ordermanPrint= ordermanPrint;
    initAndPrint(order, printableDocument, true);
  }

  public OrdermanReceipt(OrdermanPrint ordermanPrint, SalesOrder order, 
                       PrintableDocument printableDocument, boolean orderLinesOnly) {
    this.ordermanPrint= ordermanPrint;
    initAndPrint(order, printableDocument, true, true, orderLinesOnly, true);    
  }

  
  @Override
  protected void initAndPrint(Order order, PrintableDocument printableDocument, boolean printHeaderAndFooter) {
    // The final paper feed is added only after the inherited flow has printed the whole receipt.
    super.initAndPrint(order, printableDocument, printHeaderAndFooter);
    ordermanPrint.addFinalPaperFeed();
  }

  protected void printAvailablePaymentMethod(String name) {
    ordermanPrint.println(name);
  }

  protected void printTaxReferenceLine(String text) {
    for (String line : StringUtils.wrapSplit(text, WIDTH)) {
      ordermanPrint.println(line);
    }
  }
  
  public String getInfoText() {
    // The parts are joined with carriage returns: the label, document number, the button name of
    // the first service point (empty when there is none) and the order total.
    return I18n.i18n("OrdermanReceipt.PrintingReceipt", "Printing ") + "\r" + getDocumentNumber() + "\r" + (order.getServicePoints().isEmpty() ? "" : ((ServicePoint) order.getServicePoints().iterator().next()).getNameForButton()) + "\r" + getOrderTotalAsString();
  }
  
  
  protected void printHeader(String receiptHeader) {
    printLogo();
    // The receiptHeader argument is replaced by the organization unit setting, so the caller's
    // value is never printed.
    receiptHeader= OrganizationUnitSettings.getInstance().getReceiptHeader();
    for (String line : StringUtils.splitMultiLineString(receiptHeader)) {
      // A leading '#' selects big font; it is stripped, and the line is padded to WIDTH/2 = 16
      // because in that mode each character takes double width.
      boolean doubleSize= line.startsWith("#");
      if (doubleSize) {
        line= line.substring(1); // # marks a double font sized line.
        ordermanPrint.setBigFontMode(true);
      }
      ordermanPrint.println(StringUtils.lpad(line, doubleSize ? (WIDTH/2) : WIDTH));
      // Big font is switched back off after each line so it does not carry over to the next header
      // line or to the body.
      if (doubleSize) {
        ordermanPrint.setBigFontMode(false);
      }
    }
    ordermanPrint.println();
  }

  private void printLogo() {
    Workstation workstation= Workstation.currentWorkstation();
    if (workstation.isLogoPrintedOnOrderman()) {
      // Prints stored image 0, and only when the current workstation has logo printing enabled.
      ordermanPrint.printFirstStoredImage(0);
    }
  }



  protected void printCustomer(String customerLabel, String customerName, 
      String address1, String address2, String zipAndPost, 
      String phone, String vatId) {
    ordermanPrint.println(customerLabel);
    // The customer name and VAT id are printed even when empty; only the address, zip and phone
    // lines are skipped when null or empty. The VAT id is also not chopped to WIDTH.
    ordermanPrint.println(StringUtils.chop(customerName, WIDTH));
    if (address1 != null && !address1.isEmpty()) {
      ordermanPrint.println(StringUtils.chop(address1, WIDTH));
    }
    if (address2 != null && !address2.isEmpty()) {
      ordermanPrint.println(StringUtils.chop(address2, WIDTH));
    }
    if (zipAndPost != null && !zipAndPost.isEmpty()) {
      ordermanPrint.println(StringUtils.chop(zipAndPost, WIDTH));
    }
    if (phone != null && !phone.isEmpty()) {
      ordermanPrint.println(StringUtils.chop(phone, WIDTH));
    }
    ordermanPrint.println(vatId);    
    ordermanPrint.println();
  }

  protected void printDocumentNumber(String documentNumberText) {
    ordermanPrint.println(StringUtils.cpad(documentNumberText, WIDTH));
    ordermanPrint.println();    
  }

  protected void printPrintCount(String printCount) {
    ordermanPrint.println(StringUtils.cpad(printCount, WIDTH));
    ordermanPrint.println();    
  }

  protected void printGroupInvoiceLinesHeader() {
    throw new RuntimeException("Not implemented!");
  }

  protected void printGroupInvoiceLine(DocumentNumber dispatchDocumentNumber, String description,
                                         Money grossLineTotal, boolean isLastLine) {
    throw new RuntimeException("Not implemented!");
  }

  protected void printOrderLinesHeader() {
    // Two halves of 16 fill WIDTH. The second header row follows the same column layout that
    // printLine uses for the current mode.
    ordermanPrint.println(StringUtils.rpad(I18n.i18n("OrdermanReceipt.Product", "Product"), 16) + 
              StringUtils.lpad(I18n.i18n("OrdermanReceipt.Amount", "Amount"), 16));
    
    if (showNetPriceColumnOnReceipt) {
      ordermanPrint.println(StringUtils.rpad(I18n.i18n("OrdermanReceipt.QuantityXPrice", "Qty.xPrice"), ORIGINAL_RECEIPT_COLUMN1_WIDTH) + " " +
                StringUtils.lpad(I18n.i18n("OrdermanReceipt.Net", "Net"), ORIGINAL_RECEIPT_COLUMN2_WIDTH) + " " +
                StringUtils.lpad(I18n.i18n("OrdermanReceipt.Tax", "Tax"), ORIGINAL_RECEIPT_COLUMN3_WIDTH) + " " +
                StringUtils.lpad(I18n.i18n("OrdermanReceipt.Gross", "Gross"), ORIGINAL_RECEIPT_COLUMN4_WIDTH));
    } else {
      ordermanPrint.println(StringUtils.rpad(I18n.i18n("OrdermanReceipt.QuantityXPrice2", "Qty.xPrice"), 16) +
                (order.isVendorVatLiable() ? StringUtils.lpad(I18n.i18n("OrdermanReceipt.Gross2", "Gross"), 16) : ""));
    }    
    ordermanPrint.println(StringUtils.repeatChar('-', WIDTH));       
  }

  protected void printLine(DocumentPrintLine documentPrintLine, String name,
                         String unitPrice, boolean lastLine, boolean hasDescription, String description, boolean hasDiscount, 
                         String grossLineTotal, String priceNoTaxAndTax, 
                         String priceAndQuantityAndDiscount) {
    // A line is squeezed into one row only for quantity exactly 1 with name and total fitting
    // together, e.g. "Coffee" (6) + "2,50" (4) + 1 = 11 < 32.
    boolean squeezeReceipt= documentPrintLine.getAmount().compareTo(BigDecimal.ONE) == 0 &&
              name.length()+grossLineTotal.length()+1 < WIDTH &&
              !documentPrintLine.hasDescription() && !documentPrintLine.hasDiscount() &&
              !showNetPriceColumnOnReceipt; // na orderman možna kompresija samo če še ne želimo podrobnejšo izpis vrstic.
    // Names of WIDTH or more characters are chopped so the name never wraps on the printer.
    if (name.length() >= WIDTH) {
      name= StringUtils.chop(name, WIDTH);
    }
    
    if (squeezeReceipt) {
      ordermanPrint.println(StringUtils.leftRightString(name, grossLineTotal, WIDTH));  
    } else {
      // Quantity and price are rebuilt from the print line's amount and gross unit price, so the
      // unitPrice and priceAndQuantityAndDiscount arguments are not used.
      String priceAndQuantity= I18n.i18n(documentPrintLine.getAmount()) + "x" + 
                               I18n.i18n(documentPrintLine.getGrossUnitPrice(), true);
      String printedDiscount= documentPrintLine.getDiscountString();
      
      if (showNetPriceColumnOnReceipt) {
        // In net-column mode the discount string appears twice: right-aligned beside the name and
        // again after the quantity and price.
        ordermanPrint.println(StringUtils.leftRightString(name, printedDiscount, WIDTH)); 
        printOrderLineDescription(documentPrintLine);
        TaxOnLine taxOnLine= documentPrintLine.getTaxOnLine();
        // With no TaxOnLine, the net and tax columns are blank padding, so the gross total stays
        // in the last column.
        ordermanPrint.println(StringUtils.rpad(priceAndQuantity + printedDiscount, ORIGINAL_RECEIPT_COLUMN1_WIDTH) + " " +
                  StringUtils.lpad(taxOnLine == null ? "" : I18n.i18n(documentPrintLine.getNetUnitPrice().round(), true), ORIGINAL_RECEIPT_COLUMN2_WIDTH) + " " +
                  StringUtils.lpad(taxOnLine == null ? "" : taxOnLine.getTaxType().toLocalizedString(), ORIGINAL_RECEIPT_COLUMN3_WIDTH) + " " + 
                  StringUtils.lpad(grossLineTotal, ORIGINAL_RECEIPT_COLUMN4_WIDTH));
      } else {
        ordermanPrint.println(name);
        printOrderLineDescription(documentPrintLine);
        ordermanPrint.println(StringUtils.leftRightString(priceAndQuantity + printedDiscount, grossLineTotal, WIDTH)); 
      }
    }
    // The closing dash row is printed after the caller marks the last line, separating the lines
    // from the totals.
    if (lastLine) {
      ordermanPrint.println(StringUtils.repeatChar('-', WIDTH));          
    }
  }

  private void printOrderLineDescription(DocumentPrintLine documentPrintLine) {
    String description= documentPrintLine.getDescription();
    if (description != null && !description.isEmpty()) {
      // The description is indented by two spaces and the result is chopped to WIDTH, so long
      // descriptions are cut off rather than wrapped.
      ordermanPrint.println(StringUtils.chop("  " + description, WIDTH)); 
    }    
  }

  protected void printOrderLinesDiscount(String orderLineDiscount) {
    if (orderLineDiscount != null) {
      ordermanPrint.println(StringUtils.rpad(orderLineDiscount, WIDTH));
    }
  }

  protected void printOrderDiscount(String discountNote, String discount) {
    // The 22 + 10 columns add up to WIDTH, with the discount amount in the last 10.
    ordermanPrint.println(StringUtils.lpad(discountNote, 22) + 
          StringUtils.lpad(discount, 10));
  }

  protected void printOrderTotal(String totalString, String total) {
    ordermanPrint.println(totalString);
    ordermanPrint.setBigFontMode(true);
    // TODO: mogoce toliko WIDTH/2
    ordermanPrint.println(StringUtils.lpad(total, WIDTH, 2F));
    ordermanPrint.setBigFontMode(false);
  }

  protected void printTotalInOtherCurrency(String grossTotalInOtherCurrencyString, String paidAndLocalCurrencyString) {
  }

  protected void printPaymentLine(String mop, String payment, boolean doubleSized) {
    // Payment lines are printed only when the organization unit setting enables payment method
    // selection on the receipt; the doubleSized flag is not used.
    if (OrganizationUnitSettings.getInstance().isOrdermanPaymentMethodSelectionOnReceipt()) {
      ordermanPrint.println(StringUtils.lpad(mop, 16) +  
        StringUtils.lpad(payment, 16));
    }
  }

  protected void printVatLine(String text, String vatLineBaseString, String vatQuantifiedString, String taxChangeAmountString) {
    // Without a tax change amount, three columns fill 8+12+12 = 32. With one, four narrower
    // columns take 9+9+6+6 = 30.
    if (taxChangeAmountString == null) {
      ordermanPrint.println(StringUtils.rpad(text, 8) + 
                StringUtils.lpad(vatLineBaseString, 12) + 
                StringUtils.lpad(vatQuantifiedString, 12));
    } else {
      ordermanPrint.println(StringUtils.rpad(text, 9) + 
          StringUtils.lpad(vatLineBaseString, 9) + 
          StringUtils.lpad(vatQuantifiedString, 6) +
          StringUtils.lpad(taxChangeAmountString, 6));
      
    }
  }

  protected void printNotVatLiableText(String notVatLiableText) {
    ordermanPrint.println(StringUtils.cpad(notVatLiableText, WIDTH));    
  }

  
  protected void printCardLine(String cardLine, String masked) {
  }

  protected void printChangeReturnLine(String changeReturnText, String changeReturnAmount) {
    ordermanPrint.println(StringUtils.lpad(changeReturnText, 16) + 
                    StringUtils.lpad(changeReturnAmount, 16));    
  }

  protected void printCustomerPurchaseOrderReference(String customerPurchaseOrderReference, 
                                                   String customerPurchaseOrderReferenceNumber) {
    ordermanPrint.println();
    ordermanPrint.println(StringUtils.leftRightString(customerPurchaseOrderReference, 
                                                 customerPurchaseOrderReferenceNumber, 
                                                 WIDTH));
    ordermanPrint.println();
  }

  
  protected void printTimestampAndSalesAgent(String text, String salesAgentText) {
    // The timestamp takes the left half; the right half is left out when there is no sales agent.
    ordermanPrint.println(StringUtils.rpad(text, 16) + 
                      (salesAgentText == null ? "" : StringUtils.lpad(salesAgentText, 16)));
  }

  protected void finishVatLines() {
    // One blank line ends the VAT block.
    printEmptyLine();
  }

  protected void printEmptyLine() {
    ordermanPrint.println();    
  }


  protected void printServicePoints(String text) {
    ordermanPrint.println(text);
    ordermanPrint.println();
  }


  protected void printOrderDescription(String description) {
    if (description != null && !description.isEmpty()) {
      ordermanPrint.println();
    }
    ordermanPrint.println(description);    
  }


  protected void printVoidComment(String formattedVoidComment) {
    ordermanPrint.println();
    ordermanPrint.println(formattedVoidComment);
    ordermanPrint.println();
  }


  protected void addSignatureField(String customerSignature) {
    ordermanPrint.println();
    // Underscores fill the rest of the line after the label, e.g. an 11-character label gets 21
    // underscores.
    ordermanPrint.println(customerSignature +  
        StringUtils.repeatChar('_', WIDTH - customerSignature.length()));
    
    ordermanPrint.println();
  }


  protected void printBankAccountText(String title, String value, 
      String reference, String paymentDue) {
    ordermanPrint.println();
    ordermanPrint.println(StringUtils.mcpad(title, WIDTH));    
    ordermanPrint.println(StringUtils.mcpad(value, WIDTH));    
    // Reference and due-date lines are printed only when they are non-null, while title and value
    // are always printed.
    if (reference != null) {
      ordermanPrint.println(StringUtils.mcpad(reference, WIDTH));    
    }
    if (paymentDue != null) {
      ordermanPrint.println(StringUtils.mcpad(paymentDue, WIDTH));    
    }
    ordermanPrint.println();    
  }

  protected void printAdvantikLogoText(String advantikLogoText) {
    ordermanPrint.println(StringUtils.mcpad(advantikLogoText, WIDTH));    
  }

  protected String getAdvantikLogoText() {
    return I18n.i18n("OrdermanReceipt.AdvantikSoftware", "Software\nSample Vendor Pos");
  }


  protected void printFooter(String footer) {
    ordermanPrint.println(StringUtils.mcpad(footer, WIDTH));        
    ordermanPrint.println();
  }


  public OrdermanPrint getOrdermanPrint() {
    return ordermanPrint;
  }


  @Override
  protected void finishReceipt() {
    super.finishReceipt();
    // Two lines holding a single space follow the inherited receipt end.
    ordermanPrint.println(" ");
    ordermanPrint.println(" ");
  }

  protected void printSignatureCardFailedNote() {
    ordermanPrint.println(StringUtils.mcpad("Sicherheitseinrichtung ausgefallen", WIDTH));
    ordermanPrint.println();
  }


  protected void printTaxReferenceQrCode(QrCode qrCode) {
    // TODO: printQrCode(width)
    for (String code : qrCode.splitToCodes128(3)) {
      LOG.info("value-" + code + "-");
      ordermanPrint.printBarcodeCode128(code);
    }    
  }


}
