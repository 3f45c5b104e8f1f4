/*
 * Prints the master Z report entirely from the constructor, writing lines straight to the
 * PosPrinter in a fixed order. The order is header and sale dates, document number lists and
 * totals, tax and payment-method breakdowns, sub-reports for internal orders, dispatch documents
 * and room transfers, guest counts, a no-data notice, per-user data and a VAT change notice. Which
 * sections appear is chosen by the parameters map (above all printFullZReport), the
 * ZReportPrintOptions flags and the OrganizationUnitSettings singleton. Helpers read nested
 * JRDataSource values by field name, wrap each in a DraftDataSource and step through it with
 * next(). Every money line goes through the printTotals overloads, which use the vatDataType and
 * printOptions fields set at construction.
 */
package si.quasara.blagajna.sale.report;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.util.DraftDataSource;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Printer for the master Z report
 */
public class ZMasterReportPrint extends ZPrint {

	/**
	 * Extra left padding, in characters, given to the VAT-liable and not-liable sub-lines on top
	 * of the indent of the totals line they belong to.
	 */
	private static final int TOTALS_IDENT = 3;
	/**
	 * Labels for the two sub-lines printed under each total; their lengths feed the padding
	 * arithmetic in printTotals.
	 */
	private final String vatNotLiableLabel = I18n.i18n("DraftZPrint.VatNotLiableTotal", "Not VAT liable:");
	private final String vatLiableLable = I18n.i18n("DraftZPrint.VatLiableTotal", "VAT liable:");
	/**
	 * Customer group the report covers. Only BOTH allows the liable and not-liable split lines;
	 * any other value changes the label suffix instead.
	 */
	private ZVatDataType vatDataType;
	private final ZReportPrintOptions printOptions;

	/**
	 * The superclass constructor runs first and must set up printer and myDataSource, which every
	 * step below uses. A JRException from any field read is rethrown unchecked, so lines already
	 * sent to the printer stay printed.
	 */
	public ZMasterReportPrint(Map<String, Object> parameters, JRDataSource dataSource,
							  PosPrinter printer, ZReportPrintOptions zReportPrintOptions) {
		super(parameters, dataSource, printer);
		// A missing vatDataType parameter falls back to BOTH, so the report then covers all
		// customers.
		vatDataType = ObjectUtils.coalesce((ZVatDataType) parameters.get("vatDataType"), ZVatDataType.BOTH);
		printOptions = zReportPrintOptions;

		try {
			printHeaderTitleAndSaleDates();

			printer.printSingleLine();

			// Only an actual Boolean.TRUE counts. A missing value gives false and the shorter
			// report without invoice lists, taxes or payment methods.
			boolean printFullZReport = Boolean.TRUE.equals(parameters.get("printFullZReport"));

			if (printFullZReport) {
				String invoiceNumbers = (String) parameters.get("invoiceNumbers");
				// Invoice numbers arrive as one newline-separated string. The label appears only
				// beside the first piece, for example "1-5\n7-9" prints "Issued invoices: 1-5" and
				// then a line with an empty label and "7-9". The tokenizer skips empty pieces
				// between consecutive newlines.
				StringTokenizer tokenizer = new StringTokenizer(invoiceNumbers, "\n");
				int lineNumber = 0;
				while (tokenizer.hasMoreTokens()) {
					String line = tokenizer.nextToken().trim();
					if (lineNumber == 0) {
						printer.printlnLeftRight(I18n.i18n("DraftZPrint.IssuedInvoices", "Issued invoices:"), line);
					} else {
						printer.printlnLeftRight("", line);
					}
					lineNumber++;
				}
				printer.printlnLeftRight(I18n.i18n("DraftZPrint.InvoiceNumbersCount", "Invoice numbers:"), StringUtils.emptyIfNull(parameters.get("invoiceNumbersCount")));
				printDocumentNumbers(parameters, "groupInvoiceNumbers",
										I18n.i18n("DraftZPrint.GroupInvoiceNumbers", "Group invoiceNumbers"));
				// Gross totals are printed with no indent; printTotals adds the colon or group
				// suffix to the label.
				ZTotals grossTotals = (ZTotals) parameters.get("grossTotals");
				printTotals(grossTotals, I18n.i18n("DraftZPrint.TotalBillableRevenue", "Tot billable rev."));
				if (Boolean.TRUE.equals(parameters.get("showBalanceOfAllAcquiredTills"))) {
					printer.printlnLeftRight(I18n.i18n("DraftZPrint.BalanceOfAllAcquiredTills", "Balance of all aq. tills:"),
								   (String) parameters.get("balanceOfAllAcquiredTills"));
				}
			}
			// The same flag also controls the dispatch-documents sub-report further down, so the
			// number list and its breakdown appear together.
			if (printOptions.isPrintDispatchDocumentsOnZReport()) {
				printDocumentNumbers(parameters, "dispatchDocumentNumbers",
										I18n.i18n("DraftZPrint.DispatchDocumentNumbers", "Dispatch doc. numbers:"));
			}
			if (printOptions.isPrintCancelledInvoicesOnZReport()) {
				printDocumentNumbers(parameters, "cancelledInvoiceNumbers",
										I18n.i18n("DraftZPrint.CancelledInvoiceNumbers", "Cancelled invoice numbers"));
			}
			if (printOptions.isPrintCancelledOrdersOnZReport()) {
				printDocumentNumbers(parameters, "cancelledOrderNumbers",
										I18n.i18n("DraftZPrint.CancelledOrderNumbers", "Cancelled order numbers:"));
			}

			printer.printSingleLine();

			if (printFullZReport) {
				// The tax breakdown is read from the main data source itself. printTaxes advances
				// myDataSource with next() before the payment-methods field is read on the
				// following line.
				if (Boolean.TRUE.equals(parameters.get("isOrganizationUnitVatLiable"))) {
					printTaxes(parameters, myDataSource);
				}

				// A null field value makes the helper print nothing, heading included.
				printPaymentMethodsSubReport(myDataSource.getFieldValue("PaymentMethodsDataSource"));
			}

			// Internal consumption goes through the same heading plus tax-breakdown helper as
			// dispatch documents.
			if (printOptions.isPrintInternalOrdersOnZReport()) {
				printSubReport(myDataSource, "InternalOrdersTaxesDataSource", "InternalOrdersTaxesParameters",
											I18n.i18n("DraftZPrint.InternalConsumption", "Internal consumption:"));
			}

			if (printOptions.isPrintDispatchDocumentsOnZReport()) {
				printSubReport(myDataSource, "DispatchDocumentsDataSource", "DispatchDocumentsParameters",
										I18n.i18n("DraftZPrint.DispatchDocuments", "Dispatch documents:"));

                // Two blank lines separate the dispatch breakdown from the combined
                // billable-revenue and dispatch totals.
                printer.newLine();
                printer.newLine();
                ZTotals grossAndDispatchDocumentsTotals = (ZTotals) parameters.get("grossAndDispatchDocumentsTotals");
                printTotals(grossAndDispatchDocumentsTotals,
							I18n.i18n("DraftZPrint.GrossAndDispatchDocumentsTotals", "Bill. rev. & disp. totals"));

                // Room transfers belong to the dispatch block, so they are printed only when
                // dispatch documents are on and an external invoicing plugin is enabled.
                if (ExternalInvoicingPluginFactory.isAnyPluginEnabled()) {
                	printSubReport(myDataSource, "RoomTransferDocumentsDataSource", "RoomTransferDocumentsParameters",
										I18n.i18n("DraftZPrint.RoomTransfers", "Room transfers:"));
				}
			}

			if (OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) {
				printer.newLine();
				// When foreign guests are tracked, guestCount is relabelled as domestic guests and
				// foreignGuestCount gets its own line. Otherwise guestCount is the single guest
				// figure.
				if (!OrganizationUnitSettings.getInstance().isForeignGuestsSelectionVisible()) {
					printer.printlnLeftRight(I18n.i18n("DraftZPrint.NumberOfGuests", "Number of guests:"), StringUtils.emptyIfNull(parameters.get("guestCount")));
				} else {
					printer.printlnLeftRight(I18n.i18n("DraftZPrint.NumberOfDomesticGuests", "Number of domestic guests:"), StringUtils.emptyIfNull(parameters.get("guestCount")));
					printer.printlnLeftRight(I18n.i18n("DraftZPrint.NumberOfForeignGuests", "Number of foreign guests:"), StringUtils.emptyIfNull(parameters.get("foreignGuestCount")));
				}
				printer.printlnLeftRight(I18n.i18n("SaleByGuestReport.invoicesWithoutGuestsLabel", "* invoices without guests:"), StringUtils.emptyIfNull(parameters.get("invoicesWithoutGuestCount")));
				printer.newLine();
			}

			// A single-group report names the group that had no revenue. LIABLE means only
			// VAT-liable customers had data, so the notice says the non-liable group had none, and
			// NOT_LIABLE gives the reverse.
			if (vatDataType != ZVatDataType.BOTH) {
				if (vatDataType == ZVatDataType.LIABLE) {
					printer.println(I18n.i18n("ZVatDataType.NOT_LIABLE.noDataNotice", "* there was no revenue with non vat liable customers"));
				} else {
					printer.println(I18n.i18n("ZVatDataType.LIABLE.noDataNotice", "* there was no revenue with vat liable customers"));
				}
				printer.newLine();
			}

			// Blank lines come before a full cut, so the users section starts on a separate piece
			// of paper.
			if (printOptions.isPrintAnyUsersDataOnZReport()) {
				printer.newLine();
				printer.newLine();
				printer.newLine();
				printer.cutFull();
				printer.println(I18n.i18n("DraftZPrint.UsersData", "Users data"));
				printUsersSubReport(myDataSource, "usersDataSource", "usersParameters", printOptions);
			}

			// The fixed notice lines are printed at every closing while VatChangeManager reports a
			// pending change, each one passed through I18n.
			if (VatChangeManager.getInstance().hasForthcomingChange()) {
				printer.newLine();
				printer.newLine();
				printer.println(I18n.i18n("DraftZPrint.VatChanger1Line", "Program je pripravljen na nove stopnje DDV."));
				printer.println(I18n.i18n("DraftZPrint.VatChanger2Line", "Prehod bo popolnoma avtomatičen, v vseh"));
				printer.println(I18n.i18n("DraftZPrint.VatChanger3Line", "primerih, če obratujete iz 30.06.2013"));
				printer.println(I18n.i18n("DraftZPrint.VatChanger4Line", "na 01.07.2013 čez polnoč ali pa če"));
				printer.println(I18n.i18n("DraftZPrint.VatChanger5Line", "ne obratujete."));
				printer.println(I18n.i18n("DraftZPrint.VatChanger6Line", "Med 01.07.2013 in 31.07.2013 bo možno pri"));
				printer.println(I18n.i18n("DraftZPrint.VatChanger7Line", "prejetih računih"));
				printer.println(I18n.i18n("DraftZPrint.VatChanger8Line", "vnašati obe davčni stopnji."));
				printer.newLine();
				printer.println(I18n.i18n("DraftZPrint.VatChanger9Line", "Ta navodila se bodo izpisovala ob vsakem"));
				printer.println(I18n.i18n("DraftZPrint.VatChanger10Line", "zaključku do vključno 30.06.2013"));
			}

		} catch (JRException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shorthand for a totals line with no indent.
	 */
	private void printTotals(ZTotals totals, String label) {
		printTotals(totals, label, 0);
	}

	/**
	 * Shorthand that indents both the label and its sub-lines by initialIdent.
	 */
	private void printTotals(ZTotals totals, String label, int initialIdent) {
		printTotals(totals, label, initialIdent, true);
	}

	/**
	 * The label is padded on the left to label.length() plus initialIdent, which shifts it right
	 * by initialIdent columns. Sub-lines shift by initialIdent plus TOTALS_IDENT, so an ident of 5
	 * puts them at 8. On MicroPos the label gets no colon or suffix and no sub-lines are printed.
	 */
	private void printTotals(ZTotals totals, String label, int initialIdent, boolean identFirstLine) {
		if (!Branding.isMicroPos()) {
			label = decorateLabel(label);
		}

		// With identFirstLine false the label stays flush left, while any sub-lines still receive
		// initialIdent.
		printer.printlnLeftRight((identFirstLine ? StringUtils.lpad(label, label.length() + initialIdent) : label),
				I18n.i18n(totals.getTotal()));

		// Split lines need all three conditions: not MicroPos, both customer groups reported, and
		// the detail option on.
		if (!Branding.isMicroPos() && vatDataType == ZVatDataType.BOTH &&
				printOptions.isSpecifiyDetailsForVatLiableOrNotLiableCustomers()) {
			printer.printlnLeftRight(StringUtils.lpad(vatLiableLable, vatLiableLable.length() + initialIdent + TOTALS_IDENT),
									I18n.i18n(totals.getVatLiableTotal()));
			printer.printlnLeftRight(StringUtils.lpad(vatNotLiableLabel, vatNotLiableLabel.length() + initialIdent + TOTALS_IDENT),
									I18n.i18n(totals.getNonVatLiableTotal()));
		}
	}

	/**
	 * Appends the colon. For a single-group report with details enabled, the group's localized
	 * name comes first, so "Payments total" becomes "Payments total " plus the group name and ":".
	 */
	private String decorateLabel(String label) {
		if (vatDataType != ZVatDataType.BOTH && printOptions.isSpecifiyDetailsForVatLiableOrNotLiableCustomers()) {
			label = label + " " + vatDataType.toLocalizedString() + ":";
		} else {
			label = label + ":";
		}
		return label;
	}

	/**
	 * Prints one totals line per payment method, then a separator and a summary row built in a
	 * fresh ZTotals. Nothing is printed, heading included, when the field is null.
	 */
	private void printPaymentMethodsSubReport(Object fieldValue) throws JRException {
		if (fieldValue != null) {
			printer.newLine();
			printer.println(I18n.i18n("DraftZPrint.PaymentMethods", "Payment methods:"));
			printer.printSingleLine();
			ZTotals paymentsTotals = new ZTotals();
			DraftDataSource paymentMethodsDataSource = new DraftDataSource((JRDataSource) fieldValue);
			while (paymentMethodsDataSource.next()) {
				ZTotals totals = (ZTotals) paymentMethodsDataSource.getFieldValue("totals");
				// Each method's VAT-liable and non-VAT-liable amounts are added separately. The summary
				// row's total is therefore the sum of the printed method totals.
				paymentsTotals.addVatLiable(totals.getVatLiableTotal());
				paymentsTotals.addNonVatLiable(totals.getNonVatLiableTotal());
				printTotals(totals, paymentMethodsDataSource.getFieldValue("paymentMethod").toString());
			}

			printer.printSingleLine();
			printTotals(paymentsTotals, I18n.i18n("DraftZPrint.PaymentsTotals", "Payments total"));
			printer.newLine();
			printer.newLine();
		}
	}

	/**
	 * Three-column table of receipt number, amount and discount, with headers taken from the
	 * parameters map. Nothing is printed for a null source. Each header and row value is turned
	 * into text with toString, so none may be null.
	 */
	private void receiptDiscountsSubReport(Object fieldValue, Object receiptDiscountParameters) throws JRException {
		if (fieldValue != null) {
			Map<String, Object> parameters = (Map<String, Object>) receiptDiscountParameters;
			printer.newLine();
			printer.println(parameters.get("discountReceiptTitleLabel").toString());

			printer.printColumns(
					new int[] {2, 4},
					new char[] {'L', 'R', 'R'},
					parameters.get("discountReceiptNumberLabel").toString(),
					parameters.get("discountReceiptAmountLabel").toString(),
					parameters.get("discountReceiptDiscountLabel").toString()
			);
			printer.printSingleLine();

			DraftDataSource receiptDiscountsDataSource = new DraftDataSource((JRDataSource) fieldValue);
			while (receiptDiscountsDataSource.next()) {
				printer.printColumns(
						new int[] {2, 4},
						new char[] {'L', 'R', 'R'},
						receiptDiscountsDataSource.getFieldValue("receiptNumber").toString(),
						receiptDiscountsDataSource.getFieldValue("amount").toString(),
						receiptDiscountsDataSource.getFieldValue("discount").toString()
				);
			}
		}
	}

	/**
	 * Prints the first number beside the label and each further number right-aligned on its own
	 * line. A null list prints nothing, while an empty list prints the label with a null
	 * right-hand value.
	 */
	private void printDocumentNumbers(Map<String, Object> parameters, String parameterName, String label) {
		List<DocumentNumber> list = (List) parameters.get(parameterName);
		if (list != null) {
			Iterator<DocumentNumber> orderIterator = list.iterator();
			printer.printlnLeftRight(label, (orderIterator.hasNext() ? orderIterator.next().toString() : null));
			while (orderIterator.hasNext()) {
				String cancelledOrderNumber = orderIterator.next().toString();
				printer.printRight(cancelledOrderNumber);
			}
		}
	}

	/**
	 * Prints a heading with the sub-report's reportTotalAmount, a separator and then the tax
	 * breakdown of the nested source. The parameters map also supplies the net and gross labels
	 * used by printTaxes. Nothing is printed when the data source field is null.
	 */
	private void printSubReport(DraftDataSource myDataSource, String dataSourceFieldName, String parametersFieldName,
									String labelText) throws JRException {
		Object fieldValue = myDataSource.getFieldValue(dataSourceFieldName);
		Map<String, Object> parameters = (Map<String, Object>) myDataSource.getFieldValue(parametersFieldName);
		if (fieldValue != null) {
			printer.newLine();
			printer.printlnLeftRight(labelText, (String) parameters.get("reportTotalAmount"));
			printer.printSingleLine();
			DraftDataSource dataSource = new DraftDataSource((JRDataSource) fieldValue);
			printTaxes(parameters, dataSource);
		}
	}

	/**
	 * For each tax-type row it prints a net line, one line per tax rate from the nested
	 * taxTotalsDataSource, and then a gross line. All three use an indent of 5, so their split
	 * sub-lines sit at 8.
	 */
	private void printTaxes(Map<String, Object> parameters, DraftDataSource dataSource) throws JRException {
		int ident = 5;
		while (dataSource.next()) {
			ZTotals netTotals = (ZTotals) dataSource.getFieldValue("netTotals");
			// The net line passes identFirstLine false, so its label starts at column zero while
			// its own sub-lines are still indented.
			printTotals(netTotals, dataSource.getFieldValue("taxTypeName").toString() + " " + parameters.get("netAmountLabel"), ident, false);

			// The nested source is wrapped afresh for every outer row, so each tax type lists only
			// its own rates.
			DraftDataSource taxTotalsDataSource = new DraftDataSource((JRDataSource) dataSource.getFieldValue("taxTotalsDataSource"));
			while (taxTotalsDataSource.next()) {
				String taxTypeName = taxTotalsDataSource.getFieldValue("taxTypeName").toString();
				ZTotals taxTotals = (ZTotals) taxTotalsDataSource.getFieldValue("taxTotals");
				printTotals(taxTotals, taxTypeName, ident);
			}

			ZTotals grossTotals = (ZTotals) dataSource.getFieldValue("grossTotals");
			printTotals(grossTotals, String.valueOf(parameters.get("grossAmountLabel")), ident);
		}
	}

	/**
	 * For each user it prints the name, the work log events, the revenue lines and payment methods
	 * selected by the options, and optionally the receipt discounts. Two blank lines follow each
	 * user.
	 */
	private void printUsersSubReport(DraftDataSource myDataSource, String dataSourceFieldName, String parametersFieldName,
										ZReportPrintOptions zReportPrintOptions) throws JRException {
		Object fieldValue = myDataSource.getFieldValue(dataSourceFieldName);
		Map<String, Object> parameters = (Map<String, Object>) myDataSource.getFieldValue(parametersFieldName);
		if (fieldValue != null) {
			DraftDataSource dataSource = new DraftDataSource((JRDataSource) fieldValue);
			while (dataSource.next()) {
				printer.printlnLeftRight(parameters.get("nameLabel").toString(),
											StringUtils.emptyIfNull(dataSource.getFieldValue("name")));
				printer.printSingleLine();

				printWorkLogEventsSubReport((JRDataSource) dataSource.getFieldValue("userWorkLogEventsDataSource"),
												dataSource.getFieldValue("userWorkLogEventsParameters"));

				// Each revenue line is gated by its own option flag, matching the sections printed
				// in the main part of the report.
				if (zReportPrintOptions.isPrintAnyUsersDataOnZReport()) {
					if (zReportPrintOptions.isShowRevenueOnZReport()) {
						printer.printlnLeftRight(parameters.get("invoicesRevenueLabel").toString(),
												StringUtils.emptyIfNull(dataSource.getFieldValue("userInvoiceTotalRevenue")));
					}
					if (zReportPrintOptions.isPrintInternalOrdersOnZReport()) {
						printer.printlnLeftRight(parameters.get("internalOrdersLabel").toString(),
												StringUtils.emptyIfNull(dataSource.getFieldValue("userInternalOrdersTotalRevenue")));
					}
					if (zReportPrintOptions.isPrintDispatchDocumentsOnZReport()) {
						printer.printlnLeftRight(parameters.get("dispatchDocumentsLabel").toString(),
												StringUtils.emptyIfNull(dataSource.getFieldValue("userDispatchDocumentsTotalRevenue")));
					}
					// Reuses the payment-methods helper, so each user gets a separate
					// payments-total row summed from that user's methods only.
					if (zReportPrintOptions.isShowRevenueOnZReport()) {
						printPaymentMethodsSubReport(dataSource.getFieldValue("userPaymentMethodsDataSource"));
					}
				}

				// Receipt discounts depend on an organization-unit setting rather than on the Z
				// report print options.
				if (OrganizationUnitSettings.getInstance().isPrintReceiptDiscountsWithUserData()) {
					Object receiptDiscountsDataSource = dataSource.getFieldValue("receiptDiscountDataSource");
					receiptDiscountsSubReport(receiptDiscountsDataSource, dataSource.getFieldValue("receiptDiscountParameters"));
				}

				printer.newLine();
				printer.newLine();
			}
		}
	}

	/**
	 * Prints each event type beside its localized timestamp, then a separator. A null source
	 * prints nothing, separator included.
	 */
	private void printWorkLogEventsSubReport(JRDataSource userWorkLogEventsDataSource, Object userWorkLogEventsParameters) throws JRException {
		if (userWorkLogEventsDataSource != null) {
			DraftDataSource dataSource = new DraftDataSource(userWorkLogEventsDataSource);
			while (dataSource.next()) {
				printer.printlnLeftRight(dataSource.getFieldValue("eventType").toString(), dataSource.getFieldValue("localizedTimestamp").toString());
			}

			printer.printSingleLine();
		}
	}
}
