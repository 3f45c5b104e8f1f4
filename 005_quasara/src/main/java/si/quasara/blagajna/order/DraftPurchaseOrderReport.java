/*
 * Renders a purchase order receipt as plain draft-printer text, all built in the constructor from
 * the report's parameter map and data sources. The header prints a double-size title with the
 * number, then the date, vendor and purchaser, and optional delivery-note and invoice lines. The
 * item table has a two-row column heading laid out in halves and quarters of the printer width,
 * then two or three lines per item. The last item's figures row is underlined to close the table.
 * The tax block reads a nested TaxParameters map and a TaxDataSource of per-rate lines, and ends
 * with the grand total, booking and received dates, invoice details and an optional comment.
 */
package si.quasara.blagajna.order;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.util.DraftDataSource;

public class DraftPurchaseOrderReport extends DraftPrint {

	public DraftPurchaseOrderReport(String posPrinter, PurchaseOrderReport report) {
		super(posPrinter);

		Map<String, Object> parameters = report.getParameters();

		println();
		special(DraftPrinterCommand.SIZE_DOUBLE);
		print(I18n.i18n("DraftPurchaseOrderReport.DocumentTitle", "PREVZEMNICA:") + " "
				+ parameters.get("number"));
		special(DraftPrinterCommand.SIZE_SINGLE);
		println();
		println();

		println(I18n.i18n("DraftPurchaseOrderReport.DateLabel", "Datum:") + " "
				+ parameters.get("date"));
		println(I18n.i18n("DraftPurchaseOrderReport.VendorLabel", "Dobavitelj:") + " "
				+ parameters.get("vendor"));
		println(I18n.i18n("DraftPurchaseOrderReport.PurchaserLabel", "Kupec:") + " "
				+ parameters.get("purchaser"));

		// Only the number decides whether this line appears; the document date is appended without
		// a check of its own.
		if (parameters.get("documentNumber") != null) {
			println(I18n.i18n("DraftPurchaseOrderReport.PurchaseOrderNumberLabel", "Št. dobavnice:") + " "
					+ parameters.get("documentNumber") + " "
					+ I18n.i18n("DraftPurchaseOrderReport.DocumentDateLabel", "z dne") + " "
					+ parameters.get("documentDate"));
		}
		
		// The invoice line also needs the number's string form to be non-empty, not just non-null.
		if (parameters.get("invoiceNumber") != null && !parameters.get("invoiceNumber").toString().isEmpty()) {
			println(I18n.i18n("DraftPurchaseOrderReport.InvoiceNumberLabel", "Št. računa:") + " "
					+ parameters.get("invoiceNumber") + " "
					+ I18n.i18n("DraftPurchaseOrderReport.DocumentDateLabel", "z dne") + " "
					+ parameters.get("invoiceDate") + " "
					+ I18n.i18n("DraftPurchaseOrderReport.PaymentDueDateLabel", "rok plačila") + " "
					+ parameters.get("paymentDueDate"));
		}

		println();

		// The heading columns match the item rows below. The first row has item and total in two
		// halves. The second, underlined row has quantity in a half and tax and net in quarters.
		// For a width of 40 that gives 20+20, then 20+10+10.
		print(rpad(I18n.i18n("DraftPurchaseOrderReport.ItemLabel", "Artikel/"), width / 2));
		print(lpad(I18n.i18n("DraftPurchaseOrderReport.TotalLabel", "Znesek") + " " + parameters.get("currency"),
				width / 2));
		println();
		underline(true);
		print(rpad(I18n.i18n("DraftPurchaseOrderReport.QuantityLabel", "Količina"), width / 2));
		print(lpad(I18n.i18n("DraftPurchaseOrderReport.TaxLabel", "DDV"), width / 4));
		print(lpad(I18n.i18n("DraftPurchaseOrderReport.WithoutTaxLabel", "brez DDV"), width / 4));
		underline(false);
		println();

		try {
			// The source must be rewindable, or this cast fails. Counting its rows consumes it, so
			// moveFirst rewinds it before the wrapper reads. The count is needed to recognise the
			// last item.
			JRRewindableDataSource source = (JRRewindableDataSource) report.getDataSource();
			int count = 0;
			while (source.next()) {
				count++;
			}
			source.moveFirst();
			int pos = 0;

			DraftDataSource dataSource = new DraftDataSource(source);
			while (dataSource.next()) {
				println(chop(dataSource.getFieldValue("productName").toString()));

				Object descriptionValue = dataSource.getFieldValue("productDescription");
				String description = descriptionValue == null ? null : descriptionValue.toString();
				if (description != null && description.length() > 0) {
					println(chop("  " + description));
				}

				// pos is the number of rows already printed, so this is true only on the last row.
				// With 3 rows, the third row sees pos 2 and turns underline on, and the increment
				// to 3 below turns it off.
				if (pos + 1 == count) {
					underline(true);
				}

				Object discountPercent = dataSource.getFieldValue("discountPercent");
				// A discount shows in parentheses after the price, for example "2x1.50 (-10)".
				String discountString = discountPercent == null ? "" : " (-" + discountPercent + ")";

				print(rpad("  " + dataSource.getFieldValue("quantity") + "x"
						+ dataSource.getFieldValue("pricePerUnit") + discountString, width / 2));
				Object taxType = dataSource.getFieldValue("taxType");
				// With a tax type, tax and total share the right half as quarters. Without one,
				// the total takes the whole right half so it still ends at the right margin.
				if (taxType != null) {
					print(lpad(taxType.toString(), width / 4));
					print(lpad(dataSource.getFieldValue("totalPrice").toString(), width / 4));
				} else {
					print(lpad(dataSource.getFieldValue("totalPrice").toString(), width / 2));
				}

				if (++pos == count) {
					underline(false);
				}

				println();
			}

			DraftDataSource taxDataSource = new DraftDataSource(
					(JRDataSource) parameters.get("TaxDataSource"));
			@SuppressWarnings("unchecked")
			Map<String, Object> taxParameters = (Map<String, Object>) parameters.get("TaxParameters");

			// The undiscounted total and the discount total print only when the nested map carries
			// netTotalWithoutDiscount.
			if (taxParameters.get("netTotalWithoutDiscount") != null) {
				println(I18n.i18n("A4ReceiptTaxSubReport.TotalWithoutDiscountLabel")
						+ " " + taxParameters.get("netTotalWithoutDiscount"));
				println(I18n.i18n("A4ReceiptTaxSubReport.TotalDiscountLabel") + " "
						+ taxParameters.get("discountTotal"));

			}

			printlnLeftRight(I18n.i18n("A4ReceiptTaxSubReport.TotalWithoutVATLabel"),
					taxParameters.get("A4NetGross").toString());

			// hasDiscount is unboxed directly, so TaxParameters must always contain it as a
			// Boolean.
			if ((Boolean) taxParameters.get("hasDiscount")) {
				printlnLeftRight(I18n.i18n("A4ReceiptTaxSubReport.AdditionalDiscountLabel"),
						taxParameters.get("additionalDiscountValue").toString());
				printlnLeftRight(I18n.i18n("A4ReceiptTaxSubReport.NetAmountWithDiscountLabel"),
						taxParameters.get("netAmountWithDiscount").toString());
			}

			// Prints one line per tax rate: the rate name and its net base on the left, and the
			// tax amount on the right.
			while (taxDataSource.next()) {
				printlnLeftRight(
						I18n.i18n("DraftPurchaseOrderReport.PlusTaxLabel", "+ DDV") + " "
								+ taxDataSource.getFieldValue("taxName") + " "
								+ I18n.i18n("DraftPurchaseOrderReport.FromNetLabel", "od osnove") + " "
								+ taxDataSource.getFieldValue("netTotal"),
						taxDataSource.getFieldValue("taxAmount").toString());
			}
			printlnLeftRight(I18n.i18n("DraftPurchaseOrderReport.TotalAmountWithVATLabel", "SKUPAJ z DDV:"),
					parameters.get("totalAmountWithVAT").toString());

			println();
			println(I18n.i18n("DraftPurchaseOrderReport.BookingDateLabel", "Datum knjiženja:") + " "
					+ parameters.get("bookingDate"));
			println(I18n.i18n("DraftPurchaseOrderReport.ReceivedDateLabel", "Datum prejema:") + " "
					+ parameters.get("receivedDate"));

			println(I18n.i18n("DraftPurchaseOrderReport.InvoiceNumberLabel", "Račun:") + " "
					+ parameters.get("invoiceNumber"));
			println(I18n.i18n("DraftPurchaseOrderReport.InvoiceDateLabel", "Datum računa:") + " "
					+ parameters.get("invoiceDate"));
			println(I18n.i18n("DraftPurchaseOrderReport.PurchaserLabel", "Kupec:") + " "
					+ parameters.get("purchaser"));
			if (parameters.get("comment") != null) {
				println();
				println(I18n.i18n("DraftPurchaseOrderReport.CommentLabel", "Opomba:") + " "
						+ parameters.get("comment"));
			}
			println();

		} catch (JRException e) {
			// The JasperReports checked exception is wrapped so that callers of the constructor
			// need not declare it.
			throw new RuntimeException(e);
		}
	}
}
