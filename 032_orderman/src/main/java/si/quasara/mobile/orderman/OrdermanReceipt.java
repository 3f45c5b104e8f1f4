/*
 * Lays out a sales receipt for a 32-column Orderman printer by overriding the print hooks of the
 * Receipt base class. The base class's initAndPrint drives the sequence and calls these hooks.
 * Each hook formats its text to WIDTH with StringUtils padding, chopping or wrapping, then hands
 * it to the shared OrdermanPrint. Two of the constructors take their order and printable document
 * from an Invoice or DispatchDocument, so printing starts as soon as the object is built. Big font
 * mode is always switched on and off within a single hook, so later lines go back to normal size.
 */
package si.quasara.mobile.orderman;

import java.math.BigDecimal;
import java.util.List;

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
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.QrCode;

/**
 * <p>Orderman invoice</p>
 *
 */
public class OrdermanReceipt extends Receipt {
    /**
     * Shared logger; printTaxReferenceQrCode writes each barcode value to it.
     */
    public final static Logger LOG = Logger.getLogger(OrdermanReceipt.class);

    /**
     * Characters per printed line; every layout below is built to fit this width.
     */
    private final static int WIDTH = 32;

    /**
     * Columns of the four-column line layout used when the net price column is shown: 10 + 1 + 6 +
     * 1 + 5 + 1 + 8 (three single-space separators) adds up to exactly WIDTH (32).
     */
    private final static int ORIGINAL_RECEIPT_COLUMN1_WIDTH = 10;
    private final static int ORIGINAL_RECEIPT_COLUMN2_WIDTH = 6;
    private final static int ORIGINAL_RECEIPT_COLUMN3_WIDTH = 5;
    private final static int ORIGINAL_RECEIPT_COLUMN4_WIDTH = 8;

    /**
     * Output sink for every hook; set in each constructor before initAndPrint runs, because the
     * hooks write to it during construction.
     */
    private OrdermanPrint ordermanPrint;

    /**
     * Casts the invoice's order to SalesOrder, so an invoice on any other kind of order fails with
     * ClassCastException.
     */
    public OrdermanReceipt(final OrdermanPrint ordermanPrint, final Invoice invoice) {
        this(ordermanPrint, (SalesOrder) invoice.getOrder(), invoice.getPrintableDocument());
    }
    
    /**
     * Same as the Invoice constructor, but takes the order and printable document from a dispatch
     * document.
     */
    public OrdermanReceipt(final OrdermanPrint ordermanPrint, final DispatchDocument dispatchDocument) {
        this(ordermanPrint, (SalesOrder) dispatchDocument.getOrder(), dispatchDocument.getPrintableDocument());
    }
    
    public OrdermanReceipt(final OrdermanPrint ordermanPrint, final SalesOrder order, final PrintableDocument printableDocument) {
        this.ordermanPrint = ordermanPrint;
        initAndPrint(order, printableDocument, true);
    }
    
    /**
     * Goes through the base class's six-argument initAndPrint and passes onlyOrderLines on; the
     * meaning of the other true flags lies in the base class.
     */
    public OrdermanReceipt(final OrdermanPrint ordermanPrint, final SalesOrder order,
                           final PrintableDocument printableDocument, boolean onlyOrderLines) {
        this.ordermanPrint = ordermanPrint;
        initAndPrint(order, printableDocument, true, true, onlyOrderLines, true);
    }

    /**
     * Queues the final paper feed after the base class has produced the whole receipt, so the feed
     * is the last thing printed.
     */
    @Override
    protected void initAndPrint(final Order order, final PrintableDocument printableDocument, final boolean printHeaderAndFooter) {
        super.initAndPrint(order, printableDocument, printHeaderAndFooter);
        ordermanPrint.addFinalPaperFeed();
    }

    @Override
    protected void printAvailablePaymentMethod(final String paymentMethodNameText) {
        ordermanPrint.println(paymentMethodNameText);
    }

    /**
     * Each tax reference line is wrapped into pieces of at most WIDTH characters, and each piece
     * is printed on its own line.
     */
    @Override
    protected void printTaxReferenceLines(final List<String> taxReferenceLines) {
        for (final String taxReferenceLine : taxReferenceLines) {
            final List<String> linesToPrint = StringUtils.wrapSplit(taxReferenceLine, WIDTH);
            for (final String lineToPrint : linesToPrint) {
                ordermanPrint.println(lineToPrint);
            }
        }
    }

    /**
     * Builds a status text of four parts joined by carriage returns: the "Printing" label, the
     * document number, the button name of the order's first service point (empty if there is none)
     * and the order total.
     */
    public String getInfoText() {
        return I18n.i18n("OrdermanReceipt.PrintingReceipt", "Printing ") + "\r" + getDocumentNumber() + "\r" +
                (order.getServicePoints().isEmpty() ? "" : order.getServicePoints().iterator().next().getNameForButton()) + "\r" + getOrderTotalAsString();
    }

    /**
     * The headerText parameter is not used; the header text comes from the organization unit
     * settings. It is printed after the optional logo, followed by a blank line.
     */
    @Override
    protected void printHeader(final String headerText) {
        printLogo();
        final String text = OrganizationUnitSettings.getInstance().getReceiptHeader();
        for (String line : StringUtils.splitMultiLineString(text)) {
            // A line starting with '#' has the marker removed and is printed in big font, padded
            // to WIDTH / 2 (16) instead of 32. For example, "#Bar" is printed as "Bar" at double
            // size.
            final boolean doubleSizedLine = line.startsWith("#");
            if (doubleSizedLine) {
                line = line.substring(1);
                ordermanPrint.setBigFontMode(true);
            }
            final int targetLength = doubleSizedLine ? WIDTH / 2 : WIDTH;
            ordermanPrint.println(StringUtils.lpad(line, targetLength));
            if (doubleSizedLine) {
                ordermanPrint.setBigFontMode(false);
            }
        }
        ordermanPrint.println();
    }

    /**
     * Prints the first stored image only when the current workstation has logo printing on
     * Orderman turned on.
     */
    private void printLogo() {
        boolean isLogoPrintedOnOrderman = Workstation.currentWorkstation().isLogoPrintedOnOrderman();
        if (isLogoPrintedOnOrderman) {
            ordermanPrint.printFirstStoredImage(0);
        }
    }

    /**
     * The label, name and VAT id are always printed. Address, second address, zip/post and phone
     * are each skipped when null or empty, and every printed field except the label and VAT id is
     * chopped to WIDTH.
     */
    @Override
    protected void printCustomer(final String labelText, final String name, final String address, final String address2,
                                 final String zipAndPost, final String phoneText, final String vatId) {
        ordermanPrint.println(labelText);
        ordermanPrint.println(StringUtils.chop(name, WIDTH));

        if (address != null && !address.isEmpty()) {
            ordermanPrint.println(StringUtils.chop(address, WIDTH));
        }
        if (address2 != null && !address2.isEmpty()) {
            ordermanPrint.println(StringUtils.chop(address2, WIDTH));
        }
        if (zipAndPost != null && !zipAndPost.isEmpty()) {
            ordermanPrint.println(StringUtils.chop(zipAndPost, WIDTH));
        }
        if (phoneText != null && !phoneText.isEmpty()) {
            ordermanPrint.println(StringUtils.chop(phoneText, WIDTH));
        }

        ordermanPrint.println(vatId);
        ordermanPrint.println();
    }

    /**
     * The document number is centred on the line and followed by a blank line; printPrintCount
     * uses the same layout.
     */
    @Override
    protected void printDocumentNumber(final String documentNumberText) {
        ordermanPrint.println(StringUtils.cpad(documentNumberText, WIDTH));
        ordermanPrint.println();
    }

    @Override
    protected void printPrintCount(final String printCountMessage) {
        ordermanPrint.println(StringUtils.cpad(printCountMessage, WIDTH));
        ordermanPrint.println();
    }
    
    @Override
    protected void printGroupInvoiceLinesHeader() {
        throw new RuntimeException("Not implemented!");
    }
    
    @Override
    protected void printGroupInvoiceLine(final DocumentNumber dispatchDocumentNumber, final String description, 
                                         final Money grossTotal, final boolean lastLine) {
        throw new RuntimeException("Not implemented!");
    }
    
    /**
     * The first header row splits the width 16/16 between Product and Amount. The second row
     * follows the layout printLine will use: four columns when the net price column is shown,
     * otherwise Qty.xPrice with Gross on the right only when the vendor is VAT liable. A dashed
     * rule of 32 characters closes the header.
     */
    @Override
    protected void printOrderLinesHeader() {
        ordermanPrint.println("" + StringUtils.rpad(I18n.i18n("OrdermanReceipt.Product", "Product"), WIDTH / 2) +
                StringUtils.lpad(I18n.i18n("OrdermanReceipt.Amount", "Amount"), WIDTH / 2));
        if (showNetPriceColumnOnReceipt) {
            ordermanPrint.println("" +
                    StringUtils.rpad(I18n.i18n("OrdermanReceipt.QuantityXPrice", "Qty.xPrice"), ORIGINAL_RECEIPT_COLUMN1_WIDTH) + " " +
                    StringUtils.lpad(I18n.i18n("OrdermanReceipt.Net", "Net"), ORIGINAL_RECEIPT_COLUMN2_WIDTH) + " " +
                    StringUtils.lpad(I18n.i18n("OrdermanReceipt.Tax", "Tax"), ORIGINAL_RECEIPT_COLUMN3_WIDTH) + " " +
                    StringUtils.lpad(I18n.i18n("OrdermanReceipt.Gross", "Gross"), ORIGINAL_RECEIPT_COLUMN4_WIDTH));
        } else {
            ordermanPrint.println("" + StringUtils.rpad(I18n.i18n("OrdermanReceipt.QuantityXPrice2", "Qty.xPrice"), WIDTH / 2) +
                    (order.isVendorVatLiable() ? StringUtils.lpad(I18n.i18n("OrdermanReceipt.Gross2", "Gross"), WIDTH / 2) : ""));
        }
        ordermanPrint.println(StringUtils.repeatChar('-', WIDTH));
    }

    /**
     * Chooses between a one-line and a multi-line layout for each order line. A dashed rule
     * follows the last line.
     */
    @Override
    protected void printLine(final DocumentPrintLine documentPrintLine, final String name, final String price,
                               final boolean lastLine, final boolean hasDescription, final String description, final boolean hasDiscount,
                               final String totalAmount, final String taxRate, final String amount) {
        // One-line layout applies only for quantity exactly 1, no description, no discount, no net
        // column, and name plus amount plus one space under 32. Example: "Coffee" (6) and "2,50"
        // (4) gives 6 + 4 + 1 = 11 < 32, so a single line holds both, name on the left and total
        // on the right.
        final boolean squeezeReceipt = documentPrintLine.getAmount().compareTo(BigDecimal.ONE) == 0 &&
                name.length() + totalAmount.length() + /* one space */ 1 < WIDTH &&
                !documentPrintLine.hasDescription() && !documentPrintLine.hasDiscount() && !showNetPriceColumnOnReceipt;
        // Names of WIDTH or more characters are chopped so they fit on one line.
        final String docLineName = name.length() >= WIDTH ? StringUtils.chop(name, WIDTH) : name;
        if (squeezeReceipt) {
            ordermanPrint.println(StringUtils.leftRightString(docLineName, totalAmount, WIDTH));
        } else {
            // Quantity and gross unit price joined by "x", for example "2x1,25", used by both
            // multi-line layouts.
            final String amountAndPrice = I18n.i18n(documentPrintLine.getAmount()) + "x" +
                    I18n.i18n(documentPrintLine.getGrossUnitPrice(), true);
            final String discountString = documentPrintLine.getDiscountString();
            // Net column layout: a name row with the discount on the right, the optional
            // description, then a row laid out in the four header columns. The net price and tax
            // type are left blank when the line has no TaxOnLine.
            if (showNetPriceColumnOnReceipt) {
                ordermanPrint.println(StringUtils.leftRightString(docLineName, discountString, WIDTH));
                printOrderLineDescription(documentPrintLine);

                final TaxOnLine taxOnLine = documentPrintLine.getTaxOnLine();
                ordermanPrint.println("" +
                        StringUtils.rpad(amountAndPrice + discountString, ORIGINAL_RECEIPT_COLUMN1_WIDTH) + " " +
                        StringUtils.lpad(taxOnLine == null ? "" : I18n.i18n(documentPrintLine.getNetUnitPrice().round(), true), ORIGINAL_RECEIPT_COLUMN2_WIDTH) + " " +
                        StringUtils.lpad(taxOnLine == null ? "" : taxOnLine.getTaxType().toLocalizedString(), ORIGINAL_RECEIPT_COLUMN3_WIDTH) + " " +
                        StringUtils.lpad(totalAmount, ORIGINAL_RECEIPT_COLUMN4_WIDTH));
            } else {
                // Plain layout: the name, the optional description, then quantity x price plus
                // discount on the left and the total on the right.
                ordermanPrint.println(docLineName);
                printOrderLineDescription(documentPrintLine);
                ordermanPrint.println(StringUtils.leftRightString(amountAndPrice + discountString, totalAmount, WIDTH));
            }
        }

        if (lastLine) {
            ordermanPrint.println(StringUtils.repeatChar('-', WIDTH));
        }
    }

    /**
     * Prints the description indented by two spaces and chopped to WIDTH including the indent, so
     * at most 30 description characters appear; null or empty descriptions print nothing.
     */
    private void printOrderLineDescription(DocumentPrintLine documentPrintLine) {
        final String description = documentPrintLine.getDescription();
        if (description != null && !description.isEmpty()) {
            final String addSomeSpacesToDescription = StringUtils.chop("  " + description, WIDTH);
            ordermanPrint.println(addSomeSpacesToDescription);
        }
    }

    /**
     * A null sum means there is nothing to print, so no line is produced.
     */
    @Override
    protected void printOrderLinesDiscount(final String sumOfAllLineDiscounts) {
        if (sumOfAllLineDiscounts != null) {
            ordermanPrint.println(StringUtils.rpad(sumOfAllLineDiscounts, WIDTH));
        }
    }

    /**
     * Label and value are right-aligned in 22 + 10 = 32 columns.
     */
    @Override
    protected void printOrderDiscount(final String orderDiscountLabel, final String orderDiscount) {
        ordermanPrint.println("" +
                StringUtils.lpad(orderDiscountLabel, 22) +
                StringUtils.lpad(orderDiscount, 10));
    }

    /**
     * The label is printed at normal size and the amount in big font; the font is reset right
     * after, so the following lines print at normal size.
     */
    @Override
    protected void printOrderTotal(final String totalLabelText, final String grossAmount) {
        ordermanPrint.println(totalLabelText);
        ordermanPrint.setBigFontMode(true);
        ordermanPrint.println(StringUtils.lpad(grossAmount, WIDTH, 2.0F));
        ordermanPrint.setBigFontMode(false);
    }

    @Override
    protected void printTotalInOtherCurrency(final String text, final String otherCurrency) {
    }
    
    /**
     * Payment lines appear only when the organization unit enables payment method selection on the
     * receipt; name and amount each take half the width.
     */
    @Override
    protected void printPaymentLine(final String paymentName, final String paymentAmount, final boolean doubleSized) {
        if (OrganizationUnitSettings.getInstance().isOrdermanPaymentMethodSelectionOnReceipt())  {
            ordermanPrint.println("" + StringUtils.lpad(paymentName, WIDTH / 2) +
                    StringUtils.lpad(paymentAmount, WIDTH / 2));            
        }
    }
    
    /**
     * Three headers use 8 + 12 + 12 = 32 columns. With an additional VAT header, four columns of 9
     * + 9 + 6 + 6 = 30 are used.
     */
    @Override
    protected void printVatLine(final String vatHeader, final String baseHeader, final String vatAmountHeader, final String additionalVatHeader) {
        if (additionalVatHeader == null) {
            ordermanPrint.println("" + StringUtils.rpad(vatHeader, 8) +
                    StringUtils.lpad(baseHeader, 12) +
                    StringUtils.lpad(vatAmountHeader, 12));
        } else {
            ordermanPrint.println("" +
                    StringUtils.rpad(vatHeader, 9) +
                    StringUtils.lpad(baseHeader, 9) +
                    StringUtils.lpad(vatAmountHeader, 6) +
                    StringUtils.lpad(additionalVatHeader, 6));
        }
    }

    @Override
    protected void printNotVatLiableText(final String labelText) {
        ordermanPrint.println(StringUtils.cpad(labelText, WIDTH));
    }
    
    @Override
    protected void printCardLine(final String labelText, final String cardAndAmount) {
    }

    @Override
    protected void printChangeReturnLine(final String labelText, final String change) {
        ordermanPrint.println("" + StringUtils.lpad(labelText, WIDTH / 2) +
                StringUtils.lpad(change, WIDTH / 2));
    }

    @Override
    protected void printCustomerPurchaseOrderReference(final String labelText, final String reference) {
        ordermanPrint.println();
        ordermanPrint.println(StringUtils.leftRightString(labelText, reference, WIDTH));
        ordermanPrint.println();
    }

    /**
     * Time on the left half; the sales agent on the right half is left out when the name is null.
     */
    @Override
    protected void printTimestampAndSalesAgent(final String timeText, final String salesAgentPublicName) {
        ordermanPrint.println("" + StringUtils.rpad(timeText, WIDTH / 2) +
                (salesAgentPublicName == null ? "" : StringUtils.lpad(salesAgentPublicName, WIDTH / 2)));
    }

    @Override
    protected void finishVatLines() {
        printEmptyLine();
    }

    @Override
    protected void printEmptyLine() {
        ordermanPrint.println();
    }

    @Override
    protected void printServicePoints(final String servicePoints) {
        ordermanPrint.println(servicePoints);
        ordermanPrint.println();
    }

    /**
     * A blank separator line comes before the description only when the description is non-empty;
     * the description line itself is always printed.
     */
    @Override
    protected void printOrderDescription(final String orderDescription) {
        if (orderDescription != null && !orderDescription.isEmpty()) {
            ordermanPrint.println();
        }
        ordermanPrint.println(orderDescription);
    }

    @Override
    protected void printDeliveryLocationInfo(final String customerName, final String deliveryLocation) {
    }

    @Override
    protected void printAdvancePaymentDocumentLine(final String labelText) {
        ordermanPrint.println(labelText);
    }

    @Override
    protected void printVoidComment(final String comment) {
        ordermanPrint.println();
        ordermanPrint.println(comment);
        ordermanPrint.println();
    }

    /**
     * Pads the label with underscores up to WIDTH, for example a 10-character label gets 22
     * underscores.
     */
    @Override
    protected void addSignatureField(final String text) {
        ordermanPrint.println();
        ordermanPrint.println(text + StringUtils.repeatChar('_', WIDTH - text.length()));
        ordermanPrint.println();
    }

    /**
     * Blank line, centred payment data and bank account lines, optional reference and due date
     * (each skipped when null), then a blank line.
     */
    @Override
    protected void printBankAccountText(final String paymentDataText, final String bankAccountText, final String reference,
                                        final String paymentDue) {
        ordermanPrint.println();
        ordermanPrint.println(StringUtils.mcpad(paymentDataText, 32));
        ordermanPrint.println(StringUtils.mcpad(bankAccountText, 32));
        if (reference != null) {
            ordermanPrint.println(StringUtils.mcpad(reference, 32));
        }
        if (paymentDue != null) {
            ordermanPrint.println(StringUtils.mcpad(paymentDue, 32));
        }
        ordermanPrint.println();
    }

    @Override
    protected void printAdvantikLogoText(String text) {
        ordermanPrint.println(StringUtils.mcpad(text, 32));
    }

    @Override
    protected String getAdvantikLogoText() {
        return I18n.i18n("OrdermanReceipt.AdvantikSoftware", "Software\nQuasara Advantik");
    }

    @Override
    protected void printFooter(String footerText) {
        ordermanPrint.println(StringUtils.mcpad(footerText, WIDTH));
        ordermanPrint.println();
    }

    public OrdermanPrint getOrdermanPrint() {
        return ordermanPrint;
    }

    /**
     * After the base class finishes, two lines holding a single space are added at the end of the
     * receipt.
     */
    @Override
    protected void finishReceipt() {
        super.finishReceipt();
        ordermanPrint.println(" ");
        ordermanPrint.println(" ");
    }
    
    @Override
    protected void printSignatureCardFailedNote() {
        ordermanPrint.println(StringUtils.mcpad("Sicherheitseinrichtung ausgefallen", 32));        
        ordermanPrint.println();        
    }

    /**
     * The QR payload is split into three Code 128 values. Each value is logged and then printed as
     * its own barcode, in order.
     */
    @Override
    protected void printTaxReferenceQrCode(final QrCode code) {
        final String[] splittedQrCode = code.splitToCodes128(3);
        for (final String value : splittedQrCode) {
            LOG.info("value-" + value + "-");
            ordermanPrint.printBarcodeCode128(value);
        }
    }
}
