/*
 * Prints a preparation-lines report on a text receipt printer, and the whole print is written
 * inside the constructor. A header is built from the report's parameter map: order number,
 * preparation point, orderer, time, date, service points, description and guest counts. Next come
 * the data source rows, grouped under a course heading and marked in red or with STORNO when the
 * quantity is negative. An optional signature line, an optional customer block and blank feed
 * lines follow. The data source is read only once, from start to end.
 */
package si.quasara.blagajna.order.data;

import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.util.DraftDataSource;
import si.quasara.common.util.StringUtils;

/**
 * Draft print of the preparation lines report.
 */
public class DraftPreparationLinesReport extends DraftPrint {

    /**
     * Field initializers run right after super(posPrinter) returns, so this bundle is ready before
     * the constructor body needs it.
     */
    private I18nBundle i18n = I18n.getI18nBundle(OrganizationUnitSettings.getInstance().getLocale());

    public DraftPreparationLinesReport(String posPrinter, PreparationLinesReportData reportData) {
		super(posPrinter);
		println();

		final Map<String, Object> rp = reportData.getParameters();

		// Number, preparation point and orderer are printed only when present, while order time
		// and date are always printed, at double size when the settings ask for it.
		if (rp.get("number") != null) {
			printlnLeftRight(i18n.i18n("PreparationLinesReport.numberLabel"), 
                    getParameterAsString(rp, "number"), true, true);
		}
		if (rp.get("orderPreparationPoint") != null) {
			printlnLeftRight(i18n.i18n("PreparationLinesReport.orderPreparationPoint"),
                    getParameterAsString(rp, "orderPreparationPoint"));
		}
		if (rp.get("orderedBy") != null) {
			printlnLeftRight(i18n.i18n("PreparationLinesReport.OrderedByLabel"),
                    getParameterAsString(rp, "orderedBy"));
		}

		printlnLeftRight(i18n.i18n("PreparationLinesReport.orderTime", "Order time:"), getParameterAsString(rp, "orderTime"), true,
                OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerTime());
		printlnLeftRight(i18n.i18n("PreparationLinesReport.orderDate", "Order date:"), getParameterAsString(rp, "orderDate"), true,
                OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerDate());
		println();

		if (rp.get("servicePoints") != null) {
			printlnLeftRight(i18n.i18n("PreparationLinesReport.servicePoints"),
                    getParameterAsString(rp, "servicePoints"), true,
                    OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerTable());
		}

		// A description made only of whitespace is skipped.
		if (rp.get("description") != null && rp.get("description").toString().trim().length() > 0) {
			println(i18n.i18n("PreparationLinesReport.description") + " " + rp.get("description").toString());
		}

		// The count must parse as an integer, or NumberFormatException ends the print. Zero is
		// left out, and the label reads as a total guest count unless foreign guests can be chosen
		// separately.
		if (rp.get("numberOfDomesticGuests") != null && Integer.parseInt(getParameterAsString(rp, "numberOfDomesticGuests")) > 0) {
			printlnLeftRight(
                    OrganizationUnitSettings.getInstance().isForeignGuestsSelectionVisible()
                            ? i18n.i18n("PreparationLinesReport.numberOfDomesticGuests", "Number of domestic guests:")
                            : i18n.i18n("PreparationLinesReport.numberOfGuests", "Number of guests:"),
                    rp.get("numberOfDomesticGuests").toString());
		}

        if (rp.get("numberOfForeignGuests") != null && Integer.parseInt(getParameterAsString(rp, "numberOfForeignGuests")) > 0) {
            printlnLeftRight(i18n.i18n("PreparationLinesReport.numberOfForeignGuests", "Number of foreign guests:"),
                    rp.get("numberOfForeignGuests").toString());
        }

		println();

		try {
			final DraftDataSource dds = new DraftDataSource(reportData.getDataSource());
			// Holds the last course printed, so a heading appears only when the course changes.
			// Rows of one course must be next to each other, or its heading repeats, and a row
			// with no course stays under the previous heading.
			String course = null;
			while (dds.next()) {
				if (dds.getFieldValue("course") != null && !dds.getFieldValue("course").equals(course)) {
					course = dds.getFieldValue("course").toString();
					printSingleLine();
					println();
					println(i18n.i18n("PreparationLinesReport.course") + " " + course);
					println();
				}
				Money grossUnitPrice = (Money) dds.getFieldValue("grossUnitPrice");
                // The flag is unboxed, so every row needs a non-null isQuantityPositive.
                boolean isQuantityNegative = !(Boolean)dds.getFieldValue("isQuantityPositive");
				if (isQuantityNegative) {
					// Red stays on for the quantity, name and price of a reversed line. On
					// MicroPos builds a STORNO line comes first.
					redColorOnIfPossible();
                    if (Branding.isMicroPos()) {
                        printDoubleSizeIfNecessary("STORNO", OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());
                        println();
                    }
				}
                printDoubleSizeIfNecessary(dds.getFieldValue("quantity").toString() + " x ",
                        OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());
                printDoubleSizeIfNecessary(dds.getFieldValue("productName").toString(),
                        OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());
				// The unit price is added in normal size as the localized amount followed by the
				// currency code, and left out when the row has no price.
				print(grossUnitPrice == null ? "" : " ("+grossUnitPrice.toLocalizedAmountString()+" "+grossUnitPrice.getCurrency().getCode()+")");
				println();

				// Color is reset before the comment, so comments and product descriptions never
				// print in red.
				if (isQuantityNegative) {
					redColorOffIfPossible();
				}
				if (dds.getFieldValue("comment") != null && dds.getFieldValue("comment").toString().trim().length() > 0) {
                    printDoubleSizeIfNecessary("    " + dds.getFieldValue("comment"),
                            OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());
					println();
				}
				if (dds.getFieldValue("catalogProductDescription") != null && dds.getFieldValue("catalogProductDescription").toString().trim().length() > 0) {
					println("    " + dds.getFieldValue("catalogProductDescription"));
				}
			}
		} catch (JRException e) {
			throw new RuntimeException(e);
		}

		// The line is padded to the printer width: with a width of 40 and a label plus space of 12
		// characters, 28 underscores follow.
		if (rp.get("showReceivedLine") == Boolean.TRUE) {
			println();
			println();
			String s = i18n.i18n("PreparationLinesReport.ReceivedLine") + " ";
			println(s + StringUtils.repeatChar('_', width - s.length()));
		}

		// The flag is unboxed, so a missing showCustomer throws NullPointerException. Only the
		// customer name is printed unchecked, and each address, post and phone line is skipped
		// when null or empty.
		if ((Boolean)rp.get("showCustomer")) {
			println();
			special(DraftPrinterCommand.BOLD_ON);
			print(i18n.i18n("PreparationLinesReport.CustomerLabel", "Customer:"));
			special(DraftPrinterCommand.BOLD_OFF);
			
			println();
			println((String)rp.get("customerName"));

			String customerAddress1 = (String)rp.get("customerAddress1");
			String customerAddress2 = (String)rp.get("customerAddress2");

			if (customerAddress1 != null && !customerAddress1.isEmpty()) {
				println(customerAddress1);
			}
			if (customerAddress2 != null && !customerAddress2.isEmpty()) {
				println(customerAddress2);
			}

			String customerPost = (String)rp.get("customerPost");
			if (customerPost != null && !customerPost.isEmpty()) {
				println(customerPost);
			}

			String customerPhone = (String)rp.get("customerPhone");
			if (customerPhone != null && !customerPhone.isEmpty()) {
				println(i18n.i18n("PreparationLinesReport.CustomerPhoneLabel", "Phone:") + " " + customerPhone);
			}
			println();
		}

		// Five empty lines end the print after the last content.
		println();
		println();
		println();
		println();
		println();
	}
}
