/*
 * Prints a sales receipt on a character-based POS printer by filling in the print hooks that
 * Receipt declares, each one writing text and printer commands into one DraftPrint buffer. Every
 * public constructor passes defaults down to the private seven-argument constructor. That
 * constructor creates the buffer for the named printer and then calls the inherited initAndPrint,
 * which drives the hook methods. Layout is worked out in character columns from draftPrint.width.
 * Underline state carries across hooks: the last order line turns it on, and printOrderLines turns
 * it off after the base class has printed all lines.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.List;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.QrCode;

public class DraftReceipt extends Receipt {

    /**
     * The buffer every hook writes into. It is assigned in the constructor before initAndPrint
     * runs, because the hooks called from there read it; getDraftPrint hands it out afterwards.
     */
    private DraftPrint draftPrint;
    
    /**
     * Constructs a specific "draft print" posPrinter receipt with header and footer.
     * See {@link Receipt} and {@link PrintableDocument} for more info on parmeters.
     * 
     * @param posPrinter the name of the POS printer to print this receipt on
     * @param order the {@link Order} from which the receipt data is gathered
     * @param orderLinesOnly set to true if only the order lines should be printed
     */
    public DraftReceipt(String posPrinter, SalesOrder order,
                        boolean orderLinesOnly) {
        // Passes no printable document and sends the flag on as printOnlyOrderLines; the private
        // four-argument constructor fills in true for header/footer, decorated copies and print
        // counter.
        this(posPrinter, order, null, orderLinesOnly);
    }

    
    /**
     * Constructs a specific "draft print" posPrinter receipt with header and footer.
     * See {@link Receipt} and {@link PrintableDocument} for more info on parmeters.
     * 
     * @param posPrinter the name of the POS printer to print this receipt on
     * @param printableDocument a document to print (invoice, receipt, advance payment document, ...)
     */
    public DraftReceipt(String posPrinter, PrintableDocument printableDocument) {
        // Header and footer are printed by default.
        this(posPrinter, printableDocument, true);
    }

    /**
     * Constructs a specific "draft print" posPrinter receipt with decorated pos copies.
     * See {@link Receipt} and {@link PrintableDocument} for more info on parmeters.
     * 
     * @param posPrinter the name of the POS printer to print this receipt on
     * @param printableDocument a document to print (invoice, receipt, advance payment document, ...)
     * @param printHeaderAndFooter set to true if the POS header and footer should be printed
     */
    public DraftReceipt(String posPrinter, PrintableDocument printableDocument,
                               boolean printHeaderAndFooter) {
        // POS copies are decorated by default.
        this(posPrinter, printableDocument, printHeaderAndFooter, true);
    }

    /**
     * Constructs a specific "draft print" posPrinter receipt.
     * See {@link Receipt} and {@link PrintableDocument} for more info on parmeters.
     * 
     * @param posPrinter the name of the POS printer to print this receipt on
     * @param printableDocument a document to print (invoice, receipt, advance payment document, ...)
     * @param printHeaderAndFooter set to true if the POS header and footer should be printed
     * @param decoratedPosCopies set to true if pos copies should be decorated
     */
    public DraftReceipt(String posPrinter, PrintableDocument printableDocument,
                               boolean printHeaderAndFooter, boolean decoratedPosCopies) {
        // The print counter is increased by default.
        this(posPrinter, printableDocument, printHeaderAndFooter, decoratedPosCopies, true);
    }

    /**
     * Constructs a specific "draft print" posPrinter receipt.
     * See {@link Receipt} and {@link PrintableDocument} for more info on parmeters.
     * 
     * @param posPrinter the name of the POS printer to print this receipt on
     * @param printableDocument a document to print (invoice, receipt, advance payment document, ...)
     * @param printHeaderAndFooter set to true if the POS header and footer should be printed
     * @param decoratedPosCopies set to true if pos copies should be decorated
     * @param increasePrintCounter false if no print count changes should be done
     */
    public DraftReceipt(String posPrinter, PrintableDocument printableDocument,
                               boolean printHeaderAndFooter, boolean decoratedPosCopies, boolean increasePrintCounter) {
        // The order is read from printableDocument, so that argument must not be null;
        // printOnlyOrderLines is always false on this path.
        this(posPrinter, printableDocument.getOrder(), printableDocument, printHeaderAndFooter, decoratedPosCopies,
                false, increasePrintCounter);
    }

    private DraftReceipt(String posPrinter, Order order, PrintableDocument printableDocument, boolean printOnlyOrderLines) {
        // Only the order-lines flag varies here; header/footer, decoration and counter increase
        // are all true.
        this(posPrinter, order, printableDocument, true, true, printOnlyOrderLines, true);
    }

    private DraftReceipt(String posPrinter, Order order, PrintableDocument printableDocument,
                               boolean printHeaderAndFooter, boolean decoratedPosCopies,
                               boolean printOnlyOrderLines, boolean increasePrintCounter) {
        // This must come before initAndPrint, because the hook methods it triggers write to
        // draftPrint.
        draftPrint = new DraftPrint(posPrinter);
        initAndPrint(order, printableDocument, printHeaderAndFooter, decoratedPosCopies, printOnlyOrderLines, increasePrintCounter);
    }
    

    public DraftPrint getDraftPrint() {
        // Returns the buffer that the hooks wrote into while the constructor ran.
        return draftPrint;
    }
    
    @Override
    protected void printHeader(String header) {
        for (String line : StringUtils.splitMultiLineString(header)) {
            // A line starting with '#' is printed centred at double height without the marker, so
            // "#Cafe" prints "Cafe"; other lines are printed centred at normal size. One extra
            // blank line follows the whole header.
            boolean printDoubleSize = line.startsWith("#");
            if (printDoubleSize) {
                line = line.substring(1);
                draftPrint.printCenterDoubleHeight(line);
            } else {
                draftPrint.printCenter(line);
            }
            draftPrint.println();
        }
        draftPrint.println();
    }

    @Override
    protected void printOrderTotal(String grossTotalLabelText, String grossTotalText) {
        // When no underline command is set, a printed rule line takes the place of an underline to
        // separate the lines from the total.
        if (!draftPrint.isUnderlineCommandSet()) {
            draftPrint.printSingleLine();
        }
        boldOn();
        draftPrint.print(grossTotalLabelText);
        grossTotalText = DraftPrint.eurToSymbol(grossTotalText);
        byte[] doubleSizeCommand = draftPrint.getPrinterCommand(DraftPrinterCommand.SIZE_DOUBLE);
        // If the printer has no double-size command, the byte array is empty and the text prints
        // at normal width, so each character takes one column instead of two.
        int charwidth = doubleSizeCommand.length == 0 ? 1 : 2;
        int grossTotalLength = grossTotalText.length();
        // Worked example at width 42 with double size: a 9-character total needs 18 columns, which
        // is not above 30, so 42-11-18 = 13 spaces follow the label on the same line. A
        // 16-character total needs 32 columns, which is above 30, so it moves to its own line
        // after 42-32 = 10 spaces.
        if (grossTotalLength * charwidth > draftPrint.width - 12) { 
            draftPrint.println();
            draftPrint.print(StringUtils.spaces(draftPrint.width - grossTotalLength * charwidth));
        } else {
            draftPrint.print(StringUtils.spaces(draftPrint.width - 11 - grossTotalLength * charwidth));
        }
        draftPrint.special(doubleSizeCommand);
        draftPrint.print(grossTotalText);
        // Size and bold are reset before the line ends so that later hooks print at normal size.
        draftPrint.special(DraftPrinterCommand.SIZE_SINGLE);
        boldOff();
        draftPrint.println();
        draftPrint.println();
    }

    @Override
    protected void printTotalInOtherCurrency(String labelText, String text) {
        // The label fills the left half and the value is right-aligned in the right half.
        draftPrint.print(DraftPrint.rpad(labelText, draftPrint.width / 2));
        draftPrint.println(DraftPrint.lpad(text, draftPrint.width / 2));
    }

    @Override
    protected void printChangeReturnLine(String returnText, String returnAmountText) {
        // An empty first cell leaves the leading column blank, so the change text and amount print
        // further to the right.
        draftPrint.println(new int[] {4, 4}, "", returnText, returnAmountText);
    }

    @Override
    protected void printPaymentLine(String paymentMethodName, String amountText, boolean doubleSized) {
        if (doubleSized) {
            byte[] doubleSizeCommand = draftPrint.getPrinterCommand(DraftPrinterCommand.SIZE_DOUBLE);
            byte[] normalSizeCommand = draftPrint.getPrinterCommand(DraftPrinterCommand.SIZE_SINGLE);
            // The name takes width/2-4 columns and the amount width/4+2 characters at double
            // width. At width 40 that is 16 + 2*12 = 40, which fills exactly one row.
            draftPrint.print(DraftPrint.lpad(paymentMethodName, draftPrint.width/2 - 4));
            draftPrint.special(doubleSizeCommand);
            draftPrint.println(DraftPrint.lpad(amountText, (draftPrint.width/4 + 2)));
            // Switches back to normal size after the amount so later lines are not enlarged.
            draftPrint.special(normalSizeCommand);
        } else {
            // A name of width/2-4 characters or more is cut to that length and given a trailing
            // colon. At width 40 the limit is 16, so a 20-character name becomes its first 16
            // characters plus ':'; shorter names get no colon. Four spaces of padding are then
            // appended before the right-aligned amount.
            if (paymentMethodName.length() >= draftPrint.width / 2 - 4) paymentMethodName = paymentMethodName.substring(0, draftPrint.width / 2 - 4) + ":";
            draftPrint.println(
                new int[] { 2 }, 
                new char[] { 'R' }, 
                DraftPrint.rpad(paymentMethodName, 4 + paymentMethodName.length()), amountText
            );
        }
    }

    @Override
    protected void printCustomerPurchaseOrderReference(String customerReferenceLabelText, String customerReferenceText) {
        draftPrint.println();
        draftPrint.println(new int[] {2}, new char[] { 'L' }, customerReferenceLabelText, customerReferenceText);
        draftPrint.println();
    }

    @Override
    protected void printCardLine(String labelText, String text) {
        draftPrint.println(new int[] {2}, new char[] { 'L' }, labelText, text);
    }

    @Override
    protected void printNotVatLiableText(String notVatLiableText) {
        draftPrint.printlnCenter(notVatLiableText);
    }

    @Override
    protected void printVatLine(String vatHeader, String baseHeader, String vatAmountHeader, String additionalVatHeader) {
        // With no additional VAT header the row has three cells; otherwise it has four, with the
        // layout array and alignment array growing to match.
        if (additionalVatHeader == null) {
            draftPrint.println(
                new int[] {2,4}, new char[] {'L','R'}, 
                vatHeader, baseHeader, vatAmountHeader
            );
        } else {
            draftPrint.println(
                new int[] {3,4,4}, new char[] {'L','R','R'}, 
                vatHeader, baseHeader, vatAmountHeader, additionalVatHeader
            );
        }
    }

    @Override
    protected void printTimestampAndSalesAgent(String timeText, String salesAgentPublicName) {
        draftPrint.print(DraftPrint.rpad(timeText, draftPrint.width / 2));
        // A null agent name prints an empty string, which only ends the line after the time.
        draftPrint.println(salesAgentPublicName == null ? 
                "" : DraftPrint.lpad(salesAgentPublicName, draftPrint.width / 2));
    }

    @Override
    protected void finishVatLines() {
        // VAT lines are closed with a single blank line.
        printEmptyLine();
    }

    @Override
    protected void printEmptyLine() {
        draftPrint.println();
    }

    @Override
    protected void printOrderDescription(String orderDescription) {
        // A null or empty description still produces a blank line, so the spacing stays the same.
        if (StringUtils.isEmptyOrNull(orderDescription)) {
            draftPrint.println();
            return;
        }
        // The prefix check is case-insensitive. Matching descriptions are printed bold and double
        // size, and both are switched off again right after the line.
        boolean isWoltDescription = orderDescription.toUpperCase().startsWith("WOLT");
        if (isWoltDescription) {
            boldOn();
            draftPrint.special(DraftPrinterCommand.SIZE_DOUBLE);
        }
        draftPrint.println(orderDescription); 
        if (isWoltDescription) {
            draftPrint.special(DraftPrinterCommand.SIZE_SINGLE);
            boldOff();
        }
    }

    @Override
    protected void printDeliveryLocationInfo(String customerName, String customerAddress) {
        draftPrint.println();
        // A null customer name prints as an empty line. Address lines are split and blank ones are
        // skipped.
        draftPrint.println(customerName == null ? "" : customerName);
        for (String line : StringUtils.splitMultiLineString(customerAddress)) {
            if (!StringUtils.isEmptyOrNull(line)) {
                draftPrint.println(line);
            }
        }
        draftPrint.println();
    }

    @Override
    protected void printAdvancePaymentDocumentLine(String advancePaymentDocumentText) {
        draftPrint.println(advancePaymentDocumentText);
    }

    @Override
    protected void printServicePoints(String servicePointsString) {
        // The service points text is padded to half the printer width.
        draftPrint.println(DraftPrint.rpad(servicePointsString, draftPrint.width / 2));
    }

    @Override
    protected void printFooter(String receiptFooter) {
        draftPrint.println(DraftPrint.mcpad(receiptFooter, draftPrint.width));
    }

    @Override
    protected void printVoidComment(String voidComment) {
        draftPrint.println();
        // The void comment is printed between blank lines.
        draftPrint.println(voidComment); 
        draftPrint.println();
    }

    @Override
    protected void addSignatureField(String labelText) {
        draftPrint.println();
        // Underscores fill the rest of the row after the label. At width 40 with an 11-character
        // label, 29 underscores are printed.
        draftPrint.println(labelText + StringUtils.repeatChar('_', draftPrint.width - labelText.length()));
    }

    @Override
    protected void printBankAccountText(String paymentDataLabel, String bankAccountText, String referenceText,
            String paymentDue) {
        draftPrint.println();
        // Each bank data line is padded to width/4+2 columns. The reference and due-date lines are
        // printed only when they are not null.
        draftPrint.println(DraftPrint.lpad(paymentDataLabel, draftPrint.width/4 + 2));
        draftPrint.println(DraftPrint.lpad(bankAccountText, draftPrint.width/4 + 2));
        if (referenceText != null) draftPrint.println(DraftPrint.lpad(referenceText, draftPrint.width/4 + 2));
        if (paymentDue != null) draftPrint.println(DraftPrint.lpad(paymentDue, draftPrint.width/4 + 2));
        draftPrint.println();
    }

    @Override
    protected void printAdvantikLogoText(String text) {
        draftPrint.println(DraftPrint.mcpad(text, draftPrint.width));
    }

    @Override
    protected void printOrderDiscount(String discountLabelText, String discountText) {
        // Label and value together take (3*width/4 - 2) + (width/4 + 2) columns, which at width 40
        // is 28 + 12 = 40.
        draftPrint.print(DraftPrint.lpad(discountLabelText, draftPrint.width/2 + draftPrint.width/4 - 2));
        draftPrint.println(DraftPrint.lpad(discountText, draftPrint.width/4 + 2));
    }

    @Override
    protected void printOrderLinesDiscount(String orderLinesDiscountText) {
        // A null text prints only the closing newline. Otherwise a blank line comes first, then
        // the text padded to full width and underlined.
        if (orderLinesDiscountText != null) {
            draftPrint.println();
            draftPrint.underline(true);
            draftPrint.print(DraftPrint.rpad(orderLinesDiscountText, draftPrint.width));
            draftPrint.underline(false);
        }
        draftPrint.println();
    }
    
    @Override
    protected void printOrderLines() {
        // The last order line switches underline on and may leave its row open, so underline is
        // turned off here after the base class has printed all lines.
        super.printOrderLines();
        draftPrint.underline(false);
    }

    @Override
    protected void printLine(DocumentPrintLine documentPrintLine, String productName, String grossUnitPriceString,
            boolean lastLine, boolean hasDescription, String description, 
            boolean hasDiscount, String grossLineTotalString, 
            String netUnitPriceAndTaxString, String quantityAndPriceAndDiscountString) {
        // A line fits in one row only when its amount equals one by compareTo (so 1.00 counts), it
        // has no description, discount or net price column, and name, one space and price are
        // shorter than the width. At width 40 a 30-character name with an 8-character price (39)
        // fits, but a 31-character name (40) does not.
        final boolean printInSingleLine = documentPrintLine.getAmount().compareTo(BigDecimal.ONE) == 0 
                                        && !hasDescription 
                                        && !hasDiscount 
                                        && !showNetPriceColumnOnReceipt
                                        && (productName.length() + grossUnitPriceString.length() + 1) < draftPrint.width; 
        if (printInSingleLine) {
            // The last line is underlined to separate the order lines from what follows.
            if (lastLine) draftPrint.underline(true);
            draftPrint.printlnLeftRight(productName, grossUnitPriceString, !lastLine);
        } else {
            // Names that take up the full width or more are shortened with chop.
            if (productName.length() >= draftPrint.width) productName = draftPrint.chop(productName);
            draftPrint.println(productName); 
            // The description is printed only when the global setting shows it, indented two
            // spaces.
            final boolean printDescription = hasDescription && GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible();
            if (printDescription) draftPrint.println(draftPrint.chop("  " + description));
            if (lastLine) draftPrint.underline(true);
            // second line: quantity/price column, optional net price and tax column, line total column
            boolean showNetPriceAndTax = netUnitPriceAndTaxString != null;
            // At width 40 the total column takes 10 characters, the net price and tax column 10
            // when shown, and the quantity text the remaining 20 (or 30 without the net column).
            int priceColumnWidth = draftPrint.width / 4;
            int unitPriceAndTaxColumnWidth = showNetPriceAndTax ? draftPrint.width / 4 : 0;
            int descriptionColumnWidth = draftPrint.width - priceColumnWidth - unitPriceAndTaxColumnWidth;
            draftPrint.print(DraftPrint.rpad(quantityAndPriceAndDiscountString, descriptionColumnWidth));
            if (showNetPriceAndTax) {
                draftPrint.print(DraftPrint.lpad(netUnitPriceAndTaxString, unitPriceAndTaxColumnWidth));
                draftPrint.print(DraftPrint.lpad(grossLineTotalString, priceColumnWidth));
            } else {
                draftPrint.print(DraftPrint.lpad(grossLineTotalString, priceColumnWidth));
            }
            // The last line's row is left open, so its underline stays in effect until
            // printOrderLines switches it off.
            if (!lastLine) draftPrint.println();
        }        
    }


    /**
     * Always returns true as group invoice handling is implemented in this draft print receipt.
     * 
     * @see si.quasara.blagajna.order.invoice.Receipt#isSpecialGroupInvoiceHandlingImplemented()
     */
    @Override
    protected boolean isSpecialGroupInvoiceHandlingImplemented() {
        return true;
    }
    
    @Override
    protected void printGroupInvoiceLinesHeader() {
        draftPrint.underline(true);
        // Header row for dispatch document lines: name on the left half, total right-aligned on
        // the right half, all underlined.
        draftPrint.print(DraftPrint.rpad(i18n.i18n("DispatchDocument.Name", "Dispatch Document"), draftPrint.width / 2));
        draftPrint.print(DraftPrint.lpad(i18n.i18n("DraftReceipt.Total", "Total"), draftPrint.width / 2));
        draftPrint.underline(false);
        draftPrint.println();        
    }

    @Override
    protected void printAvailablePaymentMethod(String paymentMethodName) {
        draftPrint.println(paymentMethodName);
    }

    @Override
    protected void printSignatureCardFailedNote() {
        // Fixed text centred, followed by two new lines.
        draftPrint.printCenter("Sicherheitseinrichtung ausgefallen");
        draftPrint.newLine();
        draftPrint.newLine();
    }

    @Override
    protected void printTaxReferenceQrCode(QrCode qrCode) {
        draftPrint.printQrCode(qrCode);
    }

    @Override
    protected void printTaxReferenceLines(List<String> lines) {
        for (String line : lines) {
            draftPrint.printlnCenter(line);
        }
    }

    @Override
    protected void printGroupInvoiceLine(DocumentNumber dispatchDocumentNumber, String description, Money grossTotal,
            boolean isLastLine) {
        // The dispatch line is cut to fit one row, and a non-empty description follows it,
        // indented two spaces.
        draftPrint.println(draftPrint.chop(i18n.i18n("DispatchDocument.Name", "Dispatch Document") + " " + dispatchDocumentNumber)); 
        if (description != null && !description.isEmpty()) 
            draftPrint.println(draftPrint.chop("  " + description));
        if (isLastLine) draftPrint.underline(true);
        // The total is right-aligned across the full width. Only the last line's total is
        // underlined, and underline is switched off before the row ends.
        draftPrint.print(DraftPrint.lpad(i18n.i18n(grossTotal, true), draftPrint.width));
        if (isLastLine) draftPrint.underline(false);
        draftPrint.println();
    }

    @Override
    protected void printOrderLinesHeader() {
        // This check looks only at amounts, so it is true when every line's amount equals one (and
        // also for an empty list).
        boolean allSingleLines = isAllSingleLines(documentPrintLines);
        final String productString = i18n.i18n("DraftReceipt.Product", "Product");
        // With the net price column shown, the header has three cells: product, net price and
        // amount.
        if (showNetPriceColumnOnReceipt) {
            draftPrint.println(new int[] {2,4}, new char[] {'L','L'}, 
                               productString, i18n.i18n("DraftReceipt.NetPrice", "Net pr."), 
                               i18n.i18n("DraftReceipt.Amount", "Amount"));
        } else {
            // When every line has an amount of one, the second header row below is skipped, so
            // this single row is the one that gets underlined. Its price label is empty when
            // printing without prices and depends on whether the vendor is VAT liable.
            if (allSingleLines) {
                draftPrint.underline(true);
                draftPrint.print(new int[] {2}, new char[] {'L'}, productString,
                                 isPrintWithoutPrice() ? "" :
                                         order.isVendorVatLiable() ? 
                                                 i18n.i18n("DraftReceipt.AllSingleAmount", "Gross amount") : 
                                                 i18n.i18n("DraftReceipt.Amount"));
                draftPrint.underline(false);
            } else
                draftPrint.println(new int[] {2}, new char[] {'L'}, productString,
                        isPrintWithoutPrice() ? "" : i18n.i18n("DraftReceipt.Amount", "Amount"));

        }
        draftPrint.underline(true);
        // Second header row: the quantity/price label, the tax label, and "Gross" only for a
        // VAT-liable vendor.
        if (showNetPriceColumnOnReceipt) {
            draftPrint.print(new int[] {2,4}, new char[] {'L','R'},
                    i18n.i18n("DraftReceipt.AmountAndPrice",
                            " Amo. x Price"), i18n.i18n("DraftReceipt.TaxPercentage", "Tax"),
                    (order.isVendorVatLiable()) ? i18n.i18n("DraftReceipt.Gross", "Gross") : "");
        } else if (!allSingleLines) {
            // Without the net price column the second row is split into halves. The left half
            // shows quantity or amount-and-price depending on isPrintWithoutPrice, and the right
            // half shows a gross label only when prices are printed for a VAT-liable vendor.
            draftPrint.print(DraftPrint.rpad(
                    isPrintWithoutPrice() ? i18n.i18n("DraftReceipt.Quantity", " Quantity") : i18n.i18n("DraftReceipt.AmountAndPrice",
                            " Amo. x Price"), draftPrint.width / 2));
            draftPrint.print(DraftPrint.lpad(
                    isPrintWithoutPrice() ? "" : (order.isVendorVatLiable()) ? i18n.i18n("DraftReceipt.GrossPrice", "Gross") : "",
                    draftPrint.width / 2));
        }
        draftPrint.underline(false);
        draftPrint.println();

        // As in printOrderTotal, a rule line stands in for the underline when the printer has no
        // underline command.
        if (!draftPrint.isUnderlineCommandSet()) {
            draftPrint.printSingleLine();
        }
    }

    @Override
    protected void printDocumentNumber(String title) {
        // The document title is printed centred and bold, and bold is switched off straight after.
        boldOn();
        draftPrint.printlnCenter(title);
        boldOff();
    }

    @Override
    protected void printPrintCount(String text) {
        draftPrint.printlnCenter(text);
    }

    private void boldOff() {
        // Sends the bold-off command; the matching boldOn is used in the same hook so bold does
        // not carry over to later sections.
        draftPrint.special(DraftPrinterCommand.BOLD_OFF);
    }

    private void boldOn() {
        draftPrint.special(DraftPrinterCommand.BOLD_ON);
    }

    @Override
    protected void printCustomer(String customerLabelText, String customerName, 
                                 String addressLine, String addressLine2,
                                 String zipAndPost, String phoneNumberText, String vatIdText) {
        draftPrint.println(customerLabelText); 
        // The label, the customer name and the VAT id line are always printed. Address, second
        // address, zip and phone lines are printed only when not null, and each is shortened with
        // chop to fit the width.
        draftPrint.println(draftPrint.chop(customerName));
        if (addressLine != null) draftPrint.println(draftPrint.chop(addressLine)); 
        if (addressLine2 != null) draftPrint.println(draftPrint.chop(addressLine2)); 
        if (zipAndPost != null) draftPrint.println(draftPrint.chop(zipAndPost));
        if (phoneNumberText != null) draftPrint.println(draftPrint.chop(phoneNumberText));
        draftPrint.println(vatIdText);
        draftPrint.println();
    }

    private boolean isAllSingleLines(List<DocumentPrintLine> documentPrintLines) {
        for (DocumentPrintLine documentPrintLine : documentPrintLines) {
            // Returns false at the first line whose amount differs from one by compareTo, so 1.000
            // still counts as one.
            if (documentPrintLine.getAmount().compareTo(BigDecimal.ONE) != 0) return false;
        }
        return true;
    }

}
