/*
 * Prints a receipt on a draft (line) printer by writing text and printer control commands to one
 * DraftPrint object per receipt. All public constructors lead to one private constructor. That
 * constructor creates the DraftPrint for the given printer name, then calls initAndPrint or
 * initAndPrintInOwnSession from Receipt, chosen by a configuration flag, and those calls drive the
 * overridden print hooks below. The hooks write in call order to the same draftPrint stream, and
 * most layouts split draftPrint.width into halves and quarters. Bold, underline and double size
 * are switched on and off with special printer commands, and the hooks mostly switch them off
 * again themselves.
 */
package si.quasara.blagajna.order.invoice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.QrCode;

/**
 * Creates the printout of a receipt for a local draft printer.
 * Calls {@link DraftPrint}.
 *
 */
public class DraftReceipt extends Receipt {

	/**
	 * Every hook dereferences this field, so it has to be assigned before printing starts. After
	 * construction, getDraftPrint returns it with the finished output.
	 */
	private DraftPrint draftPrint;

	/**
	 * Creates and prints Receipt with Draft printer.
	 *
	 * @param posPrinter
	 * @param order      to be printed
	 * @param onlyLines  if <code>true</code> only the order lines are printed
	 */
    public DraftReceipt(String posPrinter, SalesOrder order, boolean onlyLines) {
        // A SalesOrder has no PrintableDocument, so null is passed. The private chain then prints
        // header and footer, decorates POS copies and increases the print counter.
        this(posPrinter, order, null, onlyLines);
    }

	/**
	 * Creates and prints Receipt with Draft printer.
	 *
	 * @param posPrinter local printer
	 * @param document   to be printed
	 */
	public DraftReceipt(String posPrinter, PrintableDocument document) {
        // Defaults printHeaderAndFooter to true.
        this(posPrinter, document, true);
    }

    /**
	 * Creates and prints Receipt with Draft printer.
	 *
	 * @param posPrinter           local printer
	 * @param document             to be printed
	 * @param printHeaderAndFooter if <code>true</code> header and footer are printed
	 */
	public DraftReceipt(String posPrinter, PrintableDocument document, boolean printHeaderAndFooter) {
        // Defaults decoratePosCopies to true.
        this(posPrinter, document, printHeaderAndFooter, true);
    }

    /**
	 * Creates and prints Receipt with Draft printer.
	 *
	 * @param posPrinter           local printer
	 * @param document             to be printed
	 * @param printHeaderAndFooter if <code>true</code> header and footer are printed
	 * @param decoratePosCopies    if <code>true</code> POS copies are decorated
	 */
	public DraftReceipt(String posPrinter, PrintableDocument document,
            boolean printHeaderAndFooter, boolean decoratePosCopies) {
        // Defaults increasePrintCounter to true.
        this(posPrinter, document, printHeaderAndFooter, decoratePosCopies, true);
    }

	/**
	 * Creates and prints Receipt with Draft printer.
	 *
	 * @param posPrinter           local printer
	 * @param document             to be printed
	 * @param printHeaderAndFooter if <code>true</code> header and footer are printed
	 * @param decoratePosCopies    if <code>true</code> POS copies are decorated
	 * @param increasePrintCounter if <code>true</code> print counter is increased
	 */
	public DraftReceipt(String posPrinter, PrintableDocument document,
			boolean printHeaderAndFooter, boolean decoratePosCopies, boolean increasePrintCounter) {
		// The order comes from the document, and onlyLines is always false on this path.
		this(posPrinter, document.getOrder(), document, printHeaderAndFooter, decoratePosCopies, false, increasePrintCounter);
	}

	private DraftReceipt(String posPrinter, Order order, PrintableDocument document, boolean onlyLines) {
	    this(posPrinter, order, document, true, true, onlyLines, true);
	}

	private DraftReceipt(String posPrinter, Order order, PrintableDocument document,
            boolean printHeaderAndFooter, boolean decoratePosCopies, boolean onlyLines, boolean increasePrintCounter) {
		// This must come before either print call, because those calls reach the hooks that write
		// to draftPrint.
		draftPrint = new DraftPrint(posPrinter);
		// The flag defaults to false, so without configuration the receipt is printed by
		// initAndPrint.
		if (Configuration.getBooleanProperty("PrintReceiptInSeparateSession", false)) {
			initAndPrintInOwnSession(order, document, printHeaderAndFooter, decoratePosCopies, onlyLines, increasePrintCounter);
		} else {
			initAndPrint(order, document, printHeaderAndFooter, decoratePosCopies, onlyLines, increasePrintCounter);
		}
	}

	/**
	 * Returns the DraftPrint object with printable document.
	 *
	 * @return the DraftPrint object with printable document
	 */
	public DraftPrint getDraftPrint() {
		return draftPrint;
	}

	@Override
	protected void printHeader(String header) {
        // A line starting with '#' is printed centered at double height with the '#' removed, so
        // "#SHOP" prints "SHOP". Every header line ends with a newline, and one blank line follows
        // the whole header.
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

	@Override
    protected void printOrderTotal(String grossTotalLabelText, String grossTotalText) {
		boldOn();
		draftPrint.print(grossTotalLabelText);

		// The text is converted before its length is measured, so the width calculation uses the
		// text that is actually printed.
		grossTotalText = DraftPrint.eurToSymbol(grossTotalText);
		byte[] doubleSizeCommand = draftPrint.getPrinterCommand(DraftPrinterCommand.SIZE_DOUBLE);
		// If the printer defines no double-size command, the total prints at normal width and each
		// character takes one column instead of two.
		int charwidth = (doubleSizeCommand.length == 0) ? 1 : 2;
		int grossTotalLength = grossTotalText.length();
		// With width 42, a 7-character total takes 14 columns, which fits within 30, so 42-11-14 =
		// 17 spaces follow the label on the same line. A 16-character total takes 32 columns and
		// moves to a new line with 10 spaces before it. The padding reserves 11 columns for the
		// label and does not measure it.
		if ((grossTotalLength * charwidth) > (draftPrint.width - 12)) {
			draftPrint.println();
			draftPrint.print(StringUtils.spaces(draftPrint.width - grossTotalLength * charwidth));
		} else {
			draftPrint.print(StringUtils.spaces(draftPrint.width - 11 - grossTotalLength * charwidth));
		}
		draftPrint.special(doubleSizeCommand);
		draftPrint.print(grossTotalText);
		// The size goes back to single before bold is turned off, so later lines print normally.
		draftPrint.special(DraftPrinterCommand.SIZE_SINGLE);

		boldOff();
		draftPrint.println();
		draftPrint.println();
	}

	@Override
	protected void printTotalInOtherCurrency(String labelText, String text) {
		// The label fills the left half, padded on the right, and the amount is right-aligned in
		// the right half.
		draftPrint.print(DraftPrint.rpad(labelText, draftPrint.width / 2));
		draftPrint.println(DraftPrint.lpad(text, draftPrint.width / 2));
	}

	@Override
	protected void printChangeReturnLine(String returnText, String returnAmountText) {
		// An empty first column is passed ahead of the return label and the amount.
		draftPrint.println(new int[] {4, 4}, "", returnText, returnAmountText);
	}

	@Override
	protected void printPaymentLine(String paymentMethodName, String amountText, boolean doubleSized) {
		if (doubleSized) {
			// The two commands are fetched so the amount alone can switch to double size and back.
			byte[] doubleSizeCommand = draftPrint.getPrinterCommand(DraftPrinterCommand.SIZE_DOUBLE);
			byte[] normalSizeCommand = draftPrint.getPrinterCommand(DraftPrinterCommand.SIZE_SINGLE);
			// The name is right-aligned just left of the middle. The amount pad counts characters,
			// which then print at double width.
			draftPrint.print(DraftPrint.lpad(paymentMethodName, draftPrint.width / 2 - 3));
			draftPrint.special(doubleSizeCommand);
			draftPrint.println(DraftPrint.lpad(amountText, draftPrint.width / 4 + 2));
			draftPrint.special(normalSizeCommand);
		} else {
			// The name gets three trailing spaces so it never touches the right-aligned amount.
			draftPrint.println(new int[] {2},
				new char[] {'R'},
				DraftPrint.rpad(paymentMethodName, paymentMethodName.length() + 3),
	            amountText);
		}
	}

	@Override
	protected void printCustomerPurchaseOrderReference(String customerReferenceLabelText, String customerReferenceText) {
		draftPrint.println();
		draftPrint.println(new int[] {2},
			new char[] {'L'},
			customerReferenceLabelText,
			customerReferenceText);
		draftPrint.println();
	}

	@Override
	protected void printCardLine(String labelText, String text) {
    	draftPrint.println(new int[] {2},
            new char[] {'L'},
			labelText,
			text);
	}

	@Override
	protected void printNotVatLiableText(String notVatLiableText) {
		draftPrint.printlnCenter(notVatLiableText);
	}

	@Override
	protected void printVatLine(String vatHeader, String baseHeader, String vatAmountHeader, String additionalVatHeader) {
		// A null additional header selects the two-value layout. Otherwise the row gets one more
		// right-aligned column.
		if (additionalVatHeader == null)
			draftPrint.println(new int[] {2, 4},
				new char[] {'L', 'R'},
				vatHeader,
				baseHeader,
				vatAmountHeader);
		else
			draftPrint.println(new int[] {3, 4, 4},
				new char[] {'L', 'R', 'R'},
				vatHeader,
				baseHeader,
				vatAmountHeader,
				additionalVatHeader);
	}

	@Override
	protected void printTimestampAndSalesAgent(String timeText, String salesAgentPublicName) {
		draftPrint.print(DraftPrint.rpad(timeText, draftPrint.width / 2));
		// With no sales agent, only the timestamp half is printed before the line ends.
		draftPrint.println(salesAgentPublicName == null ? "" : DraftPrint.lpad(salesAgentPublicName, draftPrint.width / 2));
	}

	@Override
	protected void finishVatLines() {
		printEmptyLine();
	}

	@Override
	protected void printEmptyLine() {
		draftPrint.println();
	}

	@Override
	protected void printOrderDescription(String orderDescription) {
	// Only a non-empty description gets a blank line before it. The println of the description
	// runs in every case.
	if (orderDescription != null && !orderDescription.isEmpty())
		draftPrint.println();
	draftPrint.println(orderDescription);
	}

	@Override
	protected void printServicePoints(String servicePointsString) {
		// Left-aligned in the left half of the line.
		draftPrint.println(DraftPrint.rpad(servicePointsString, draftPrint.width / 2));
	}

	@Override
	protected void printFooter(String receiptFooter) {
		// mcpad is called with the full printer width.
		draftPrint.println(DraftPrint.mcpad(receiptFooter, draftPrint.width));
	}

	@Override
	protected void addSignatureField(String labelText) {
		draftPrint.println();
		// Underscores fill the rest of the printer width after the label, which makes a line to
		// sign on.
		draftPrint.println(labelText + StringUtils.repeatChar('_', draftPrint.width - labelText.length()));
	}

	@Override
	protected void printBankAccountText(String paymentDataLabel,
										String bankAccountText,
										String referenceText,
										String paymentDue) {
		draftPrint.println();
		// All payment data rows share the same width/4+2 left-pad width. The reference and
		// due-date rows print only when those values are non-null.
		draftPrint.println(DraftPrint.lpad(paymentDataLabel, draftPrint.width / 4 + 2));
		draftPrint.println(DraftPrint.lpad(bankAccountText, draftPrint.width / 4 + 2));
		if (referenceText != null) {
			draftPrint.println(DraftPrint.lpad(referenceText, draftPrint.width / 4 + 2));
		}
		if (paymentDue != null) {
			draftPrint.println(DraftPrint.lpad(paymentDue, draftPrint.width / 4 + 2));
		}
		draftPrint.println();
	}

	@Override
	protected void printAdvantikLogoText(String text) {
		draftPrint.println(DraftPrint.mcpad(text, draftPrint.width));
	}

	@Override
	protected void printOrderDiscount(String discountLabelText, String discountText) {

		// The two pads together make up the full width. With width 40, the label ends at column 28
		// and the value fills the last 12 columns.
		draftPrint.print(DraftPrint.lpad(discountLabelText, draftPrint.width / 2 + draftPrint.width / 4 - 2));
		draftPrint.println(DraftPrint.lpad(discountText, draftPrint.width / 4 + 2));
	}

	@Override
	protected void printOrderLinesDiscount(String orderLinesDiscountText) {
		// A null text prints nothing, but the current line is still ended.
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
		// printLine leaves underline on for the last line's amount row. This turns it off after
		// all lines are printed.
		super.printOrderLines();
		draftPrint.underline(false);
	}

	@Override
	protected void printLine(DocumentPrintLine documentPrintLine, String productName, String grossUnitPriceString,
			boolean lastLine, boolean hasDescription, String description, boolean hasDiscount,
			String grossLineTotalString, String netUnitPriceAndTaxString, String quantityAndPriceAndDiscountString) {
		// A line fits on one row only if all of these hold: its amount compares equal to one (so
		// 1.00 counts), it has no description, no discount and no net column, and the name plus
		// price plus one space is shorter than the width. With width 32, a 20-character name and
		// an 8-character price give 29, so one row is used.
		boolean printInSingleLine = (documentPrintLine.getAmount().compareTo(BigDecimal.ONE) == 0)
				&& !hasDescription && !hasDiscount && !showNetPriceColumnOnReceipt
				&& ((productName.length() + grossUnitPriceString.length()) + 1 < draftPrint.width);
		if (printInSingleLine) {
			if (lastLine) {
				draftPrint.underline(true);
			}
			draftPrint.printlnLeftRight(productName, grossUnitPriceString, !lastLine);
		} else {
			// Names at least as wide as the printer are chopped before printing.
			if (productName.length() >= draftPrint.width) {
				productName = draftPrint.chop(productName);
			}
			draftPrint.println(productName);
			if (hasDescription) {
				draftPrint.println(draftPrint.chop("  " + description));
			}
			if (lastLine) {
				draftPrint.underline(true);
			}
			// The quantity and price text fills the left half. The right half holds either the net
			// price with tax and the gross total in two quarters, or the gross total alone.
			draftPrint.print(DraftPrint.rpad(quantityAndPriceAndDiscountString, draftPrint.width / 2));
			if (netUnitPriceAndTaxString != null) {
				draftPrint.print(DraftPrint.lpad(netUnitPriceAndTaxString, draftPrint.width / 4));
				draftPrint.print(DraftPrint.lpad(grossLineTotalString, draftPrint.width / 4));
			} else {
				draftPrint.print(DraftPrint.lpad(grossLineTotalString, draftPrint.width / 2));
			}
			// The last line is left without a newline and with underline still on. printOrderLines
			// turns underline off afterwards.
			if (!lastLine) {
				draftPrint.println();
			}
		}
	}

	@Override
    protected boolean isSpecialGroupInvoiceHandlingImplemented() {
        // Returning true makes Receipt use the group invoice hooks printGroupInvoiceLinesHeader
        // and printGroupInvoiceLine.
        return true;
    }

	@Override
	protected void printGroupInvoiceLinesHeader() {
		draftPrint.underline(true);
		// The underlined header has a document label on the left half and a total label on the
		// right half.
		draftPrint.print(DraftPrint.rpad(i18n.i18n("DispatchDocument.Name", "Dispatch Document"), draftPrint.width / 2));
		draftPrint.print(DraftPrint.lpad(i18n.i18n("DraftReceipt.Total", "Total"), draftPrint.width / 2));
		draftPrint.underline(false);
		draftPrint.println();
	}

	@Override
	protected void printElectronicPaymentInfo(String info) {
		// Markers work per line: "*text*" is bold, "-text-" becomes a separator line with text,
		// and "|text|" is centered. The bold marker is removed first, so "*|TOTAL|*" prints TOTAL
		// bold and centered.
		String BOLD = "*";
		String DASH = "-";
		String CENTER = "|";
		try {
			// The text is read line by line through a StringReader.
			BufferedReader reader = new BufferedReader(new StringReader(info));
			String line;
			while ((line = reader.readLine()) != null) {
				boolean boldLine = line.startsWith(BOLD) && line.endsWith(BOLD);
				if (boldLine) {
					line = removeFirstAndLastChar(line);
					boldOn();
				}

				// -text- -> printSingleLineWithText
				// |text| -> printlnCenter
				if (line.startsWith(DASH) && line.endsWith(DASH)) {
					draftPrint.printSingleLineWithText(removeFirstAndLastChar(line));
				} else if (line.startsWith(CENTER) && line.endsWith(CENTER)) {
					draftPrint.printlnCenter(removeFirstAndLastChar(line));
				} else {
					draftPrint.println(line);
				}
				if (boldLine) {
					boldOff();
				}
			}
		} catch (IOException e) {
			// The IOException is rethrown unchecked, because the overridden method declares no
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}

	private String removeFirstAndLastChar(String line) {
		// Requires at least two characters, because both ends are cut off.
		return line.substring(1, line.length() - 1);
	}

	@Override
    protected void printAvailablePaymentMethod(String paymentMethodName) {
		draftPrint.println(paymentMethodName);
	}

	@Override
	protected void printSignatureCardFailedNote() {
		// This text is fixed and does not go through i18n.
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

	@Override
    protected void printGroupInvoiceLine(DocumentNumber dispatchDocumentNumber,
											String description, Money grossTotal, boolean isLastLine) {
		// The label and document number are chopped together.
		draftPrint.println(draftPrint.chop(i18n.i18n("DispatchDocument.Name", "Dispatch Document") + " " + dispatchDocumentNumber));
		if (   description != null
			&& !description.isEmpty()) {
			draftPrint.println(draftPrint.chop("  " + description));
		}
		if (isLastLine) {
			draftPrint.underline(true);
		}
		// The gross total is right-aligned over the full width. On the last group line it is
		// underlined, and underline is turned off before the newline.
		draftPrint.print(DraftPrint.lpad(i18n.i18n(grossTotal, true), draftPrint.width));
		if (isLastLine) {
			draftPrint.underline(false);
		}
		draftPrint.println();
	}

	@Override
	protected void printOrderLinesHeader() {
		// Only the amounts are checked here. A header for all single lines can still be followed
		// by lines that printLine splits over two rows because they have a description or
		// discount.
		boolean allSingleLines = isAllSingleLines(documentPrintLines);
		String productString = i18n.i18n("DraftReceipt.Product", "Product");
		if (showNetPriceColumnOnReceipt) {
			draftPrint.println(new int[] {2, 4},
					new char[] {'L', 'L'},
					productString,
					i18n.i18n("DraftReceipt.NetPrice", "Net pr."),
					i18n.i18n("DraftReceipt.Amount", "Amount"));
		} else if (allSingleLines) {
			draftPrint.underline(true);
			// This uses print, not println. Underline stays on through the rest of the method, and
			// the closing println ends this row.
			draftPrint.print(new int[] {2},
					new char[] {'L'},
					productString,
					order.isVendorVatLiable() ? i18n.i18n("DraftReceipt.AllSingleAmount", "Gross amount") : i18n.i18n("DraftReceipt.Amount"));
			draftPrint.underline(false);
		} else {
			draftPrint.println(new int[] {2},
					new char[] {'L'},
					productString,
					i18n.i18n("DraftReceipt.Amount", "Amount"));
		}
		// The second header row is underlined, and that row is empty when all lines are single.
		draftPrint.underline(true);
		if (showNetPriceColumnOnReceipt) {
			draftPrint.print(new int[]{2, 4},
					new char[]{'L', 'R'},
					i18n.i18n("DraftReceipt.AmountAndPrice", " Amo. x Price"),
					i18n.i18n("DraftReceipt.TaxPercentage", "Tax"),
					order.isVendorVatLiable() ? i18n.i18n("DraftReceipt.Gross", "Gross") : "");
		} else if (!allSingleLines) {
			draftPrint.print(DraftPrint.rpad(i18n.i18n("DraftReceipt.AmountAndPrice", " Amo. x Price"), draftPrint.width / 2));
			// The gross label is blank when the vendor is not VAT liable.
			draftPrint.print(DraftPrint.lpad(order.isVendorVatLiable() ? i18n.i18n("DraftReceipt.GrossPrice", "Gross") : "", draftPrint.width / 2));
		}
		draftPrint.underline(false);
		draftPrint.println();
	}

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

	/**
	 * Sends the printer's bold-off command.
	 */
	private void boldOff() {
		draftPrint.special(DraftPrinterCommand.BOLD_OFF);
	}

	/**
	 * Sends the printer's bold-on command.
	 */
	private void boldOn() {
		draftPrint.special(DraftPrinterCommand.BOLD_ON);
	}
	
	@Override
	protected void printCustomer(String customerLabelText, String customerName
											, String addressLine,  String addressLine2, String zipAndPost
											, String phoneNumberText, String vatIdText) {
		draftPrint.println(customerLabelText);
		// Optional address and phone rows print only when non-null. The VAT id row and a blank
		// line are always printed.
		draftPrint.println(draftPrint.chop(customerName));
		if (addressLine != null)
			draftPrint.println(draftPrint.chop(addressLine));
		if (addressLine2 != null)
			draftPrint.println(draftPrint.chop(addressLine2));
		if (zipAndPost != null)
			draftPrint.println(draftPrint.chop(zipAndPost));
		if (phoneNumberText != null)
			draftPrint.println(draftPrint.chop(phoneNumberText));
		draftPrint.println(vatIdText);
		draftPrint.println();
	}

	private boolean isAllSingleLines(List<DocumentPrintLine> documentPrintLines) {
		// An empty list returns true.
		for (DocumentPrintLine documentPrintLine : documentPrintLines) {
			if (documentPrintLine.getAmount().compareTo(BigDecimal.ONE) != 0) {
				return false;
			}
		}
		return true;
	}
	
}
