/*
 * Renders a receipt onto the payment terminal's own printer. The constructor wraps the inherited
 * initAndPrint call in a Document whose prepareDocument runs only when something calls it, and
 * print hands that Document to the terminal API. The hooks overridden here write their lines to
 * the shared printer field. print picks a response timeout by integration type and turns a non-OK
 * status into a PrintingException. On a socket failure it tries to refresh the terminal address
 * and repeats the whole print.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.print;

import java.math.BigDecimal;
import java.net.SocketException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.PrintingResult;
import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.print.Document;
import si.quasara.adyen.terminal.print.Printer;
import si.quasara.adyen.terminal.print.TerminalApiPrinter;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultPaymentTerminalProvider;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenTerminalApi;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.DynamicAddressHandler;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalIntegrationType;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.DocumentPrintLine;
import si.quasara.blagajna.order.invoice.Receipt;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.util.PrintingException;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.QrCode;

/**
 * Receipt printing
 */
public class ReceiptPrint
    extends Receipt
{

    public static final Logger LOG = Logger.getLogger(ReceiptPrint.class);
    /**
     * Response timeouts passed to AdyenTerminalApi: 15 000 ms for non-cloud terminals and 180 000
     * ms (three minutes) for cloud integration.
     */
    public static final int PRINT_RESPONSE_TIMEOUT_MILLIS = 15000;
    public static final int CLOUD_RESPONSE_TIMEOUT_MILLIS = 180000;

    private final Document adyenDocument;
    /**
     * Every hook writes here. The initializer runs before the constructor body, so the Document
     * below receives a non-null printer.
     */
    private AdyenTerminalPrinter printer = new AdyenTerminalPrinter();

    /**
     * @param order                  order to print
     * @param printableDocument      document to print
     * @param printHeaderAndFooter   if true we print header, footer
     */
    public ReceiptPrint (final Order order, final PrintableDocument printableDocument, final boolean printHeaderAndFooter,
                         final boolean decoratePosCopies, final boolean orderLinesOnly, final boolean increasePrintCounter)
    {

        // Nothing is printed yet: the constructor arguments are captured, and initAndPrint runs
        // only when prepareDocument is called.
        adyenDocument = new Document(printer)
        {
            @Override
            public void prepareDocument(final Printer printer)
            {
                initAndPrint(order, printableDocument, printHeaderAndFooter, decoratePosCopies, orderLinesOnly,
                    increasePrintCounter);
            }
        };
    }


    public void print()  {

        // The terminal is fetched anew on each call, including each retry.
        final PaymentTerminal terminal = DefaultPaymentTerminalProvider.getInstance().getTerminal();
        try
        {
            final AdyenTerminalApi api = getApi(terminal);
            final PrintingResult result = api.printOnTerminalPrinter(adyenDocument);
            // Details are only logged; success is decided solely by the status check below.
            if (!StringUtils.isEmptyOrNull(result.getDetails()))
            {
                LOG.info("Printing result details: " + result.getDetails());
            }
            if (result.getStatus() != Status.OK)
                throw new PrintingException("Pri izpisu na Adyen tiskalnik je prišlo do napake.");
        } catch (final AdyenApiException e)
        {
            // Only a SocketException cause leads to a retry. Any other API error, an address that
            // cannot be fixed, or disabled IP lookup becomes a PrintingException.
            if ((e.getCause() instanceof SocketException))
            {
                if (terminal.isIpLookupDisabled() || !new DynamicAddressHandler().fixAddressIfNecessary(terminal))
                    throw new PrintingException(e);
                // Repeats the full print, document preparation included, after the address was
                // changed; the recursive call either returns normally or throws on its own.
                print();
                return;
            }
            throw new PrintingException(e);
        }

    }

    @NotNull
    private static AdyenTerminalApi getApi (final PaymentTerminal terminal)
    {
        // CLOUD gets the longer timeout; every other integration type gets the 15 s print timeout.
        if (terminal.getIntegrationType() == PaymentTerminalIntegrationType.CLOUD)
        {
            return new AdyenTerminalApi(terminal, CLOUD_RESPONSE_TIMEOUT_MILLIS);
        }
        return new AdyenTerminalApi(terminal, PRINT_RESPONSE_TIMEOUT_MILLIS);
    }

    @Override
    protected void printAvailablePaymentMethod(final String paymentMethodName)
    {
        printer.println(paymentMethodName);
    }

    /**
     * Prints nothing on this printer.
     */
    @Override
    protected void printSignatureCardFailedNote()
    {

    }

    @Override
    protected void printTaxReferenceQrCode(final QrCode qrCode)
    {
        printer.printQrCode(qrCode);
    }

    @Override
    protected void printTaxReferenceLines(final List<String> taxReferenceLines)
    {
        // Joins all references into one comma-separated string, wraps it to the paper width and
        // prints each resulting line. So ["A", "B"] becomes "A, B", and only longer text spans
        // several lines.
        String oneLine = StringUtils.build(taxReferenceLines, ", ");
        for (String line : StringUtils.splitMultiLineString(
            StringUtils.wrapSingleLine(oneLine, AdyenTerminalPrinter.PAPER_CHAR_WIDTH)))
        {
            printer.println(line);
        }
    }


    /**
     * Prints nothing on this printer.
     */
    @Override
    protected void printGroupInvoiceLine(final DocumentNumber dispatchDocumentNumber, final String lineString,
                                         final Money addedTotal, final boolean lastLine)
    {

    }

    @Override
    protected void printGroupInvoiceLinesHeader()
    {
        printer.printlnLeftRight(I18n.i18n("DispatchDocument.Name", "Dispatch Document"),
            I18n.i18n("DraftReceipt.Total", "Total"));
    }

    @Override
    protected void printBankAccountText(final String paymentDataLabel, final String bankAccountText,
                                        final String referenceText, final String paymentDue)
    {
        printer.newLine();
        // Each line goes through lpad with 2. Label and account are always printed, while
        // reference and due date are skipped when null.
        int padding = 2;
        printer.println(printer.lpad(paymentDataLabel, padding));
        printer.println(printer.lpad(bankAccountText, padding));
        if (referenceText != null)
            printer.println(printer.lpad(referenceText, padding));
        if (paymentDue != null)
            printer.println(printer.lpad(paymentDue, padding));
        printer.newLine();
    }

    /**
     * Prints nothing; logo text is printed by printFooter instead.
     */
    @Override
    protected void printAdvantikLogoText(final String text)
    {
    }

    @Override
    protected void printFooter()
    {
        // Logo text comes after the inherited footer, and only when headers and footers are
        // requested and the organization unit settings enable it.
        super.printFooter();

        if (printHeaderAndFooter && organizationUnitSettings.isPrintAdvantikLogoText())
        {
            String text = getAdvantikLogoText();
            printer.printCenter(text);
            printer.newLine();
        }
    }

    @Override
    protected void printVoidComment(final String voidComment)
    {
        printer.newLine();
        printer.println(voidComment);
        printer.newLine();
    }

    @Override
    protected void addSignatureField(final String text)
    {
        printer.newLine();
        // Fills the rest of the paper width with underscores: a 10-character label gets
        // PAPER_CHAR_WIDTH − 10 underscores, so the line spans the full width.
        String s = text + StringUtils.repeatChar('_', TerminalApiPrinter.PAPER_CHAR_WIDTH - text.length());
        printer.println(s);
    }

    @Override
    protected void printFooter(final String footer)
    {
        printer.newLine();
        printer.printCenter(footer);
        printer.newLine();
    }

    @Override
    protected void printOrderDescription(final String orderDescription)
    {
        if (!StringUtils.isEmptyOrNull(orderDescription))
        {
            printer.newLine();
            printer.println(orderDescription);
        }
    }

    @Override
    protected void printDeliveryLocationInfo(final String customerName, final String addressLines)
    {
        printer.newLine();
        // A null customer name still yields a blank line, keeping the address lines below it in
        // place.
        printer.println(customerName == null ? "" : customerName);
        for (final String line : StringUtils.splitMultiLineString(addressLines))
        {
            printer.println(line);
        }
    }

    @Override
    protected void printServicePoints(final String readingAndTurnusReferences)
    {
        // Padded with rpad to half the paper width; integer division rounds an odd width down.
        printer.println(printer.rpad(readingAndTurnusReferences, TerminalApiPrinter.PAPER_CHAR_WIDTH / 2));
    }

    @Override
    protected void printTimestampAndSalesAgent(final String timestamp, final String userName)
    {
        // A null user name becomes an empty right-hand side.
        printer.printlnLeftRight(timestamp, StringUtils.emptyIfNull(userName));
    }

    @Override
    protected void printAdvancePaymentDocumentLine(final String advancePaymentText)
    {
        printer.println(advancePaymentText);
    }

    @Override
    protected void finishVatLines()
    {
        printer.newLine();
    }

    @Override
    protected void printEmptyLine()
    {
        printer.newLine();
    }

    @Override
    protected void printNotVatLiableText(final String text)
    {
        printer.printCenter(text);
    }

    @Override
    protected void printVatLine(final String vatName, final String vatBase, final String vatAmount,
                                final String vatTotalName)
    {
        // Without a total name three values are laid out, and with one, four. Each call gives
        // printColumns one fewer number than values.
        if (vatTotalName == null)
            printer.printColumns(new int[] { 2, 4 }, new char[] { 'L', 'R' },
                new String[] { vatName, vatBase, vatAmount });
        else
            printer.printColumns(new int[] { 3, 4, 4 }, new char[] { 'L', 'R', 'R' },
                new String[] { vatName, vatBase, vatAmount, vatTotalName });
    }

    @Override
    protected void printCustomerPurchaseOrderReference(final String referenceLabel, final String reference)
    {
        printer.newLine();
        printer.printColumns(new int[] { 2 }, new char[] { 'L' }, new String[] { referenceLabel, reference });
        printer.newLine();
    }

    @Override
    protected void printCardLine(final String label, final String cardInfo)
    {
        printer.printColumns(new int[] { 2 }, new char[] { 'L' }, new String[] { label, cardInfo });
    }

    @Override
    protected void printChangeReturnLine(final String changeCurrencyLabel, final String changeInOtherCurrency)
    {
        printer.printColumns(new int[] { 4, 4 }, new char[] { 'L', 'L', 'R' },
            new String[] { "", changeCurrencyLabel, changeInOtherCurrency });
    }

    @Override
    protected void printPaymentLine(final String paymentRightCoulumn, final String paymentLeftColumn, final boolean isCash)
    {
        // Cash payments are printed double size; all others use the normal left-right line.
        if (isCash)
            printer.printlnLeftRightDoubleSize(paymentRightCoulumn, paymentLeftColumn);
        else
            printer.printlnLeftRight(paymentRightCoulumn, paymentLeftColumn);
    }

    @Override
    protected void printOrderTotal(final String currencyCodeText, final String total)
    {
        // The total text goes through DraftPrint.eurToSymbol before printing, under a separator
        // line and in double size.
        final String totalWithSymbol = DraftPrint.eurToSymbol(total);
        printer.printSingleLine();
        printer.printlnLeftRightDoubleSize(currencyCodeText, totalWithSymbol);
        printer.newLine();
    }

    /**
     * Prints nothing on this printer.
     */
    @Override
    protected void printTotalInOtherCurrency(final String totalInOtherCurrency, final String paidInOtherCurrencyText)
    {

    }

    @Override
    protected void printOrderDiscount(final String orderDiscountLabel, final String orderDiscountText)
    {
        printer.printlnLeftRight(orderDiscountLabel, orderDiscountText);
    }

    @Override
    protected void printOrderLinesDiscount(final String lineDiscountPercentage)
    {
        // Null or empty percentage text prints nothing, not even blank lines.
        if (!StringUtils.isEmptyOrNull(lineDiscountPercentage))
        {
            printer.newLine();
            printer.println(printer.rpad(lineDiscountPercentage, TerminalApiPrinter.PAPER_CHAR_WIDTH));
            printer.newLine();
        }
    }

    @Override
    protected void printLine(final DocumentPrintLine line, final String productName, final String grossUnitPriceString,
                             final boolean lastLine, final boolean hasDescription, final String description,
                             final boolean hasDiscount, final String grossLineTotalString,
                             final String netUnitPriceAndTaxString, final String quantityAndPriceAndDiscountString)
    {
        // One line suffices only when the quantity equals BigDecimal.ONE, there is no discount,
        // and name plus unit price plus a space fit the width. BigDecimal.equals compares scale,
        // so 1.00 fails the test. With a width of 48, a 30-character name and a 10-character price
        // give 41 < 48 and print on one line.
        boolean printSingleLine =
            line.getAmount().equals(BigDecimal.ONE) && !hasDiscount
                && productName.length() + grossUnitPriceString.length() + 1 < TerminalApiPrinter.PAPER_CHAR_WIDTH;
        if (printSingleLine)
        {
            // The single-line form prints the line's own product name and its rounded gross total,
            // not the passed name and unit-price strings.
            printer.printlnLeftRight(line.getProductName(), getLineTotalString(line));
            addDescription(line);
        } else
        {
            // Otherwise it prints the name, the optional description, then the
            // quantity-price-discount text against the gross line total.
            printer.println(productName);
            addDescription(line);
            printer.printlnLeftRight(quantityAndPriceAndDiscountString, grossLineTotalString);
        }
    }

    private String getLineTotalString(final DocumentPrintLine line)
    {
        // Rounds the gross total before formatting it in the locale's amount format.
        return line.getTotalGrossPrice().round().toLocalizedAmountString();
    }

    private void addDescription(final DocumentPrintLine line)
    {
        if (line.hasDescription())
        {
            printer.println(line.getDescription());
        }
    }

    /**
     * Prints nothing on this printer.
     */
    @Override
    protected void printOrderLinesHeader()
    {

    }

    @Override
    protected void printDocumentNumber(final String documentNumberText)
    {
        // The document number is centered in double size, with a blank line after it.
        printer.printCenterDoubleSize(documentNumberText);
        printer.newLine();
    }

    @Override
    protected void printPrintCount(final String printsText)
    {
        printer.printCenter(printsText);
    }

    @Override
    protected void printCustomer(final String customerText, final String customerName, final String addr1,
                                 final String addr2, final String zipAndPost, final String phoneNoLabel,
                                 final String vatNumber)
    {
        // Label, name and VAT number are always printed; null address, postal and phone lines are
        // skipped, and a blank line ends the block.
        printer.println(customerText);
        printer.println(customerName);
        if (addr1 != null)
            printer.println(addr1);
        if (addr2 != null)
            printer.println(addr2);
        if (zipAndPost != null)
            printer.println(zipAndPost);
        if (phoneNoLabel != null)
            printer.println(phoneNoLabel);
        printer.println(vatNumber);
        printer.newLine();
    }

    @Override
    protected void printHeader(final String header)
    {
        for (String line : StringUtils.splitMultiLineString(header))
        {
            // A leading # marks a line for centered double-height printing and is removed, so
            // "#Shop" prints "Shop"; other lines are centered at normal size.
            boolean printDoubleSize = line.startsWith("#");
            if (printDoubleSize)
            {
                line = line.substring(1);
                printer.printCenterDoubleHeight(line);
            } else
            {
                printer.printCenter(line);
            }
        }

        printer.newLine();
    }




}
