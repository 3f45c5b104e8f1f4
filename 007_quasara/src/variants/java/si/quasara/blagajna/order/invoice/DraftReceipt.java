/*
 * Lays out a sales receipt on a text receipt printer through a DraftPrint, by overriding the print
 * hooks of Receipt. Every hook writes straight to the one DraftPrint created in the main
 * constructor. That constructor then starts the whole print, so building an instance prints the
 * receipt. Column widths are fractions of draftPrint.width, and several hooks switch underline,
 * bold or double size on and back off around their text.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.List;

import si.quasara.blagajna.common.Configuration;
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
     * Created before initialisation starts in the main constructor, because every overridden print
     * hook writes to it.
     */
    private DraftPrint draftPrint;
    

    /**
     * Prints a sales order with no PrintableDocument. Header, footer, decorated copies and print
     * counting all stay enabled, and the caller chooses whether only the order lines are printed.
     */
    public DraftReceipt(String posPrinter, SalesOrder order, boolean orderLinesOnly) {
        this(posPrinter,(Order)order,null,orderLinesOnly);
    } 
    /**
     * Prints a document to receipt printer
     * @param posPrinter name of the receipt printer
     * @param document document to print
     */
    public DraftReceipt(String posPrinter, PrintableDocument document) {
        this(posPrinter,document,true);
    }    
    
    public DraftReceipt(String posPrinter, PrintableDocument document, boolean printHeaderAndFooter) {
        this(posPrinter,document,printHeaderAndFooter, true);
    }
    
    public DraftReceipt(String posPrinter, PrintableDocument document, boolean printHeaderAndFooter, boolean decoratePosCopies) {
        this(posPrinter,document,printHeaderAndFooter, decoratePosCopies, true);
    }
    
    /**
     * Takes the order from the document and always passes orderLinesOnly as false, so documents
     * are printed in full.
     */
    public DraftReceipt(String posPrinter, PrintableDocument document, boolean printHeaderAndFooter, boolean decoratePosCopies, boolean increasePrintCounter) {
        this(posPrinter,document.getOrder(),document,printHeaderAndFooter, decoratePosCopies, false, increasePrintCounter);
    }
        
    private DraftReceipt(String posPrinter,Order order, PrintableDocument document, boolean orderLinesOnly) {
        this(posPrinter,order,document,true,true,orderLinesOnly,true);
    }

    /**
     * All constructors end here. The configuration flag PrintReceiptInSeparateSession, false when
     * unset, chooses between the two init-and-print paths. Both paths receive the same arguments.
     */
    @SuppressWarnings("ResultOfObjectAllocationIgnored")
    private DraftReceipt(String posPrinter, Order order, PrintableDocument document, boolean printHeaderAndFooter, boolean decoratePosCopies, boolean orderLinesOnly, boolean increasePrintCounter)  {
        draftPrint = new DraftPrint(posPrinter);
        if (Configuration.getBooleanProperty("PrintReceiptInSeparateSession",false)) {
            initAndPrintInOwnSession(order, document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly, increasePrintCounter);
        } else {
            initAndPrint(order, document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly, increasePrintCounter);
        }        
    }          

    /**
     * Returns the same DraftPrint instance that every print hook in this class writes to.
     */
    public DraftPrint getDraftPrint() {
        return draftPrint;
    }
    
    /**
     * Each header line that begins with '#' loses that marker and is printed centred at double
     * height. Other lines are centred at normal size. One extra blank line follows the whole
     * header.
     */
    @Override
    protected void printHeader(String header) {
        for (String line : StringUtils.splitMultiLineString(header)) {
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

    /**
     * The total is printed after its label, in bold, using the printer's double-size command. If
     * that command is empty, charwidth is 1, so columns are counted at single width. For example,
     * with width 42 and charwidth 2, a 10-character total needs 20 columns. That is not more than
     * 30, so 42-11-20 = 11 spaces go on the label's line. A 16-character total needs 32 columns,
     * so it moves to a new line after 42-32 = 10 spaces.
     */
    @Override
    protected void printOrderTotal(String grossTotalLabelText, String grossTotalText) {
        boldOn();
        draftPrint.print(grossTotalLabelText);
        grossTotalText = DraftPrint.eurToSymbol(grossTotalText);
        byte[] doubleSizeCommand = draftPrint.getPrinterCommand(DraftPrinterCommand.SIZE_DOUBLE);
        int charwidth = doubleSizeCommand.length==0 ? 1 : 2;
        int grossTotalLength = grossTotalText.length();
        if (grossTotalLength * charwidth > draftPrint.width - 12) { //double length exceeds base length
            draftPrint.println();
            draftPrint.print(StringUtils.spaces(draftPrint.width - grossTotalLength * charwidth));
        } else {
            draftPrint.print(StringUtils.spaces(draftPrint.width - 11 - grossTotalLength * charwidth)); // here we need single width
        }
        draftPrint.special(doubleSizeCommand);
        draftPrint.print(grossTotalText);
        // Single size and bold are reset before the line ends, so later text is not printed double
        // or bold.
        draftPrint.special(DraftPrinterCommand.SIZE_SINGLE);
        boldOff();
        draftPrint.println();
        draftPrint.println();
    }

    /**
     * Label fills the left half and the amount is right-aligned in the right half.
     */
    @Override
    protected void printTotalInOtherCurrency(String labelText, String text) {
        draftPrint.print(draftPrint.rpad(labelText, draftPrint.width / 2));
        draftPrint.println(draftPrint.lpad(text, draftPrint.width / 2));
    }

    @Override
    protected void printChangeReturnLine(String returnText, String returnAmountText) {
        draftPrint.println(
                new int[]{4, 4},
                "",
                returnText,
                returnAmountText);
    }

    /**
     * In the double-sized case the name takes width/2-4 columns, then the amount is padded to
     * width/4+2 characters. If the size command doubles character width, the line fills exactly.
     * For example, with width 40 that is 16 + 12*2 = 40.
     */
    @Override
    protected void printPaymentLine(String paymentMethodName, String amountText, boolean doubleSized) {
        if (doubleSized) { 
            byte[] doubleSizeCommand = draftPrint.getPrinterCommand(DraftPrinterCommand.SIZE_DOUBLE);
            byte[] normalSizeCommand = draftPrint.getPrinterCommand(DraftPrinterCommand.SIZE_SINGLE);
            draftPrint.print(draftPrint.lpad(paymentMethodName,draftPrint.width / 2 - 4));
            draftPrint.special(doubleSizeCommand);
            draftPrint.println(draftPrint.lpad(amountText, draftPrint.width / 4 + 2)); 
            draftPrint.special(normalSizeCommand);
        } else {
            if (paymentMethodName.length() >= draftPrint.width / 2 - 4) {
                paymentMethodName = paymentMethodName.substring(0, draftPrint.width / 2 - 4) + ":";
            }
            draftPrint.println(new int[]{2}, new char[]{'R'}, 
                    draftPrint.rpad(paymentMethodName, paymentMethodName.length() + 4), 
                    amountText);
        }
    }

    @Override
    protected void printCustomerPurchaseOrderReference(String customerReferenceLabelText, String customerReferenceText) {
        draftPrint.println();
        draftPrint.println(new int[]{2}, new char[]{'L'}, 
                customerReferenceLabelText, 
                customerReferenceText);
        draftPrint.println();
    }

    @Override
    protected void printCardLine(String labelText, String text) {
        draftPrint.println(new int[]{2}, new char[]{'L'}, labelText, text);
    }

    @Override
    protected void printNotVatLiableText(String notVatLiableText) {
        draftPrint.printlnCenter(notVatLiableText);
    }

    /**
     * A null additionalVatHeader selects the three-column layout. Otherwise a fourth right-aligned
     * column is added.
     */
    @Override
    protected void printVatLine(String vatHeader, String baseHeader, String vatAmountHeader, String additionalVatHeader) {
        if (additionalVatHeader == null) {
            draftPrint.println(new int[]{2,4}, new char[]{'L','R'}, vatHeader, baseHeader, vatAmountHeader);
        } else {
            draftPrint.println(new int[]{3,4,4}, new char[]{'L','R','R'}, vatHeader, baseHeader, vatAmountHeader, additionalVatHeader);
        }        
    }

    /**
     * Time fills the left half. A null agent name still ends the line, with an empty right half.
     */
    @Override
    protected void printTimestampAndSalesAgent(String timeText, String salesAgentPublicName) {
        draftPrint.print(draftPrint.rpad(timeText, draftPrint.width / 2));
        draftPrint.println(salesAgentPublicName == null ? "" :
                draftPrint.lpad(salesAgentPublicName, draftPrint.width / 2));
    } 

    /**
     * VAT lines are closed with a single blank line.
     */
    @Override
    protected void finishVatLines() {
        printEmptyLine();
    }
    
    @Override
    protected void printEmptyLine() {
        draftPrint.println();
    }
    
    /**
     * A blank separator line is printed only before a non-empty description.
     */
    @Override
    protected void printOrderDescription(String orderDescription) {
        if (orderDescription != null && !orderDescription.isEmpty() ) {
            draftPrint.println();
        }
        draftPrint.println(orderDescription);
    }
    
    @Override
    protected void printServicePoints(String servicePointsString) {
        draftPrint.println(draftPrint.rpad(servicePointsString, draftPrint.width / 2));
    }
    
    @Override
    protected void printFooter(String receiptFooter) {
        draftPrint.println(draftPrint.mcpad(receiptFooter, draftPrint.width));
    }

    @Override
    protected void printVoidComment(String voidComment) {
        draftPrint.println();
        draftPrint.println(voidComment);
        draftPrint.println();
    }

    /**
     * Underscores fill the rest of the line after the label, so label and line together span the
     * full width.
     */
    @Override
    protected void addSignatureField(String labelText) {
        draftPrint.println();
        draftPrint.println(labelText + StringUtils.repeatChar('_', draftPrint.width - labelText.length()));
    }

    /**
     * Each part is right-aligned in a field of width/4+2 characters. Reference and due date are
     * printed only when they are non-null, and the block is framed by blank lines.
     */
    @Override
    protected void printBankAccountText(final String paymentDataLabel, final String bankAccountText, String referenceText, String paymentDue) {
        draftPrint.println();
        draftPrint.println(draftPrint.lpad(paymentDataLabel, draftPrint.width / 4 + 2));
        draftPrint.println(draftPrint.lpad(bankAccountText, draftPrint.width / 4 + 2));
        if (referenceText!=null) {
            draftPrint.println(draftPrint.lpad(referenceText, draftPrint.width / 4 + 2)); 
        }
        if (paymentDue!=null) {
            draftPrint.println(draftPrint.lpad(paymentDue, draftPrint.width / 4 + 2)); 
        }        
        draftPrint.println();
    }

    @Override
    protected void printAdvantikLogoText(final String text) {
        draftPrint.println(draftPrint.mcpad(text, draftPrint.width));
    }

    /**
     * The label field width/2+width/4-2 plus the value field width/4+2 add up to the full width.
     * For example, with width 40 that is 28 + 12.
     */
    @Override
    protected void printOrderDiscount(String discountLabelText, String discountText) {
        draftPrint.print(draftPrint.lpad(discountLabelText, draftPrint.width / 2 + draftPrint.width / 4 - 2));
        draftPrint.println(draftPrint.lpad(discountText, draftPrint.width / 4 + 2)); 
    }
    
    /**
     * A null text prints only the trailing line break. Otherwise the text is underlined across the
     * full width after a blank line.
     */
    @Override
    protected void printOrderLinesDiscount(String orderLinesDiscountText) {
        if (orderLinesDiscountText!=null) {
            draftPrint.println();
            draftPrint.underline(true);
            draftPrint.print(draftPrint.rpad(orderLinesDiscountText, draftPrint.width));
            draftPrint.underline(false);
        }
        draftPrint.println();        
    }
    
    /**
     * Underline is switched off here because the last order line is printed with underline still
     * on and without ending its line.
     */
    @Override
    protected void printOrderLines() {
        super.printOrderLines();
        draftPrint.underline(false);
    }
    
    /**
     * A line fits on one row only when all of these hold: the quantity is exactly one (compareTo,
     * so 1.00 also counts), there is no description, no discount and no net column, and name +
     * price + 1 is less than the width. For example, with width 40, a 30-character name and an
     * 8-character price give 39, which fits.
     */
    @Override
    protected void printLine(DocumentPrintLine documentPrintLine, String productName,String grossUnitPriceString, boolean lastLine, boolean hasDescription, String description, boolean hasDiscount, String grossLineTotalString, String netUnitPriceAndTaxString, String quantityAndPriceAndDiscountString) {
        boolean printInSingleLine = documentPrintLine.getAmount().compareTo(BigDecimal.ONE) == 0 && !hasDescription && !hasDiscount && !showNetPriceColumnOnReceipt &&
                productName.length() + grossUnitPriceString.length() + 1 < draftPrint.width;
        if (printInSingleLine) {
            if (lastLine) {
                draftPrint.underline(true);
            }                
            draftPrint.printlnLeftRight(productName, grossUnitPriceString, !lastLine );
        } else {
            if (productName.length() >= draftPrint.width) {
                productName = draftPrint.chop(productName);
            }
            draftPrint.println(productName);
            // The description is printed only if it exists and the global setting also allows it.
            boolean printDescription = hasDescription && GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible();
            if (printDescription) {
                draftPrint.println(draftPrint.chop("  " + description));
            }
            if (lastLine) {
                draftPrint.underline(true);
            }
            draftPrint.print(draftPrint.rpad(quantityAndPriceAndDiscountString, draftPrint.width / 2));
            if (netUnitPriceAndTaxString != null) {
                draftPrint.print(draftPrint.lpad(netUnitPriceAndTaxString, draftPrint.width / 4));
                draftPrint.print(draftPrint.lpad(grossLineTotalString, draftPrint.width / 4));
            } else {
                draftPrint.print(draftPrint.lpad(grossLineTotalString, draftPrint.width / 2));
            }
            // The last line is left unterminated with underline on, and printOrderLines ends it.
            if (!lastLine) {
                draftPrint.println();
            }
        }        
    }

    /**
     * Returns true to signal that the group-invoice hooks below are implemented.
     */
    @Override
    protected boolean isSpecialGroupInvoiceHandlingImplemented() {
        return true;
    }        

    /**
     * Underlined two-column heading: dispatch document label on the left, total on the right.
     */
    @Override
    protected void printGroupInvoiceLinesHeader() {
        draftPrint.underline(true);
        draftPrint.print(draftPrint.rpad(i18n.i18n("DispatchDocument.Name", "Dispatch Document"), draftPrint.width / 2));
        draftPrint.print(draftPrint.lpad(i18n.i18n("DraftReceipt.Total", "Total"), draftPrint.width / 2));
        draftPrint.underline(false);
        draftPrint.println();
    }
    
    @Override
    protected void printAvailablePaymentMethod(String paymentMethodName) {
        draftPrint.println(paymentMethodName);
    }

    /**
     * Fixed text, centred, followed by two line feeds.
     */
    @Override
    protected void printSignatureCardFailedNote() {
        draftPrint.printCenter("Sicherheitseinrichtung ausgefallen");
        draftPrint.newLine();
        draftPrint.newLine();
    }
    @Override
    protected void printTaxReferenceQrCode(QrCode qrCode) {
        draftPrint.printQrCode(qrCode);
    }

    @Override
    protected void printTaxReferenceLine(String referenceLine) {
        draftPrint.printlnCenter(referenceLine);
    }

    /**
     * Each dispatch document takes a chopped title line, an optional indented description, and a
     * right-aligned gross total. On the last entry only the total is underlined, and underline is
     * turned off before the line ends.
     */
    @Override
    protected void printGroupInvoiceLine(DocumentNumber dispatchDocumentNumber, String description, Money grossTotal, boolean isLastLine) {
        draftPrint.println(
                draftPrint.chop(i18n.i18n("DispatchDocument.Name", "Dispatch Document") + " " + dispatchDocumentNumber)
                );
        if (description!=null && !description.isEmpty()) {
            draftPrint.println(draftPrint.chop("  " + description));
        }
        if (isLastLine) {
            draftPrint.underline(true);
        }                
        draftPrint.print(draftPrint.lpad(i18n.i18n(grossTotal, true), draftPrint.width));
        if (isLastLine) {
            draftPrint.underline(false);
        }
        draftPrint.println();        
    }
    /**
     * The heading has three forms. With the net price column it has two rows. When every line has
     * quantity one, it is a single underlined row whose line is ended by the final println.
     * Otherwise it has two rows whose second row labels quantity × price and gross. The gross
     * label is left empty when the vendor is not VAT liable.
     */
    @Override
    protected void printOrderLinesHeader() {
        boolean allSingleLines = isAllSingleLines(documentPrintLines);

        String productString = i18n.i18n("DraftReceipt.Product","Product");
        if (showNetPriceColumnOnReceipt) {
            draftPrint.println(new int[]{2, 4}, new char[]{'L', 'L'},
                productString,
                i18n.i18n("DraftReceipt.NetPrice","Net pr."),
                i18n.i18n("DraftReceipt.Amount","Amount"));
        } else if (allSingleLines) {            
            draftPrint.underline(true);
            draftPrint.print(new int[]{2}, new char[]{'L'},
                productString,
                order.isVendorVatLiable() ? i18n.i18n("DraftReceipt.AllSingleAmount", "Gross amount") : i18n.i18n("DraftReceipt.Amount"));
            draftPrint.underline(false);
        } else {
            draftPrint.println(new int[]{2}, new char[]{'L'},
                    productString,
                    i18n.i18n("DraftReceipt.Amount","Amount"));
        }

        // Underline is switched on even in the all-single-lines case, where nothing is printed
        // between on and off.
        draftPrint.underline(true);
        if (showNetPriceColumnOnReceipt) { 
            draftPrint.print(new int[]{2,4}, new char[]{'L','R'},
                    i18n.i18n("DraftReceipt.AmountAndPrice"," Amo. x Price"),
                    i18n.i18n("DraftReceipt.TaxPercentage","Tax"),
                    order.isVendorVatLiable() ? i18n.i18n("DraftReceipt.Gross", "Gross") : "");
        } else if (!allSingleLines) {
            draftPrint.print(draftPrint.rpad(i18n.i18n("DraftReceipt.AmountAndPrice"," Amo. x Price"), draftPrint.width / 2));
            draftPrint.print(draftPrint.lpad(order.isVendorVatLiable() ? i18n.i18n("DraftReceipt.GrossPrice","Gross") : "", draftPrint.width / 2));
        } 
        draftPrint.underline(false);
        draftPrint.println();        
    }
        
    /**
     * Document title, centred in bold.
     */
    @Override
    protected void printDocumentNumber(String title) {
        boldOn();
        draftPrint.printlnCenter(title);
        boldOff();
    }

    @Override
    protected void printPrintCount(String text) {
        draftPrint.printlnCenter(text);
    }
    
    private void boldOff() {
        draftPrint.special(DraftPrinterCommand.BOLD_OFF);
    }    
    
    private void boldOn() {
        draftPrint.special(DraftPrinterCommand.BOLD_ON);
    }

    /**
     * Name, both address lines, zip/post and phone are chopped to the printer width. The optional
     * ones are skipped when null, and the label and VAT id line are printed unchopped.
     */
    @Override
    protected void printCustomer(String customerLabelText, String customerName, String addressLine, String addressLine2, String zipAndPost, String phoneNumberText, String vatIdText) {
        draftPrint.println(customerLabelText);
        draftPrint.println(draftPrint.chop(customerName));
        if (addressLine != null) {
            draftPrint.println(draftPrint.chop(addressLine));
        }
        if (addressLine2 != null) {
            draftPrint.println(draftPrint.chop(addressLine2));
        }
        if (zipAndPost != null) {
            draftPrint.println(draftPrint.chop(zipAndPost));
        }
        if (phoneNumberText != null) {
            draftPrint.println(draftPrint.chop(phoneNumberText));
        }
        draftPrint.println(vatIdText);
        draftPrint.println();
    }

    /**
     * Checks quantities only, comparing with compareTo so that 1.00 counts as one. An empty list
     * returns true.
     */
    private boolean isAllSingleLines(List<DocumentPrintLine> documentPrintLines) {
        for (DocumentPrintLine documentPrintLine : documentPrintLines) {
            if (documentPrintLine.getAmount().compareTo(BigDecimal.ONE) != 0) {
                return false;
            }            
        }
        return true;
    }        
    
}
