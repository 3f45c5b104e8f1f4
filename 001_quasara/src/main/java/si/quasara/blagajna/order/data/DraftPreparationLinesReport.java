/*
 * Prints the kitchen or bar preparation slip for an order on a text-mode POS printer, all inside
 * the constructor, so creating the object produces the whole printout. Header values come from the
 * report data's parameter map and are printed only when present. The order lines are then read
 * from the report's data source, grouped under course headings. An optional signature line, an
 * optional customer block and a run of blank lines follow. The layout flags come from
 * OrganizationUnitSettings.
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

public class DraftPreparationLinesReport extends DraftPrint {

	/**
	 * Field initializers run after super(posPrinter) returns, so the bundle is resolved once per
	 * slip from the organization unit locale, before any label below is looked up.
	 */
	private I18nBundle i18n = I18n.getI18nBundle(OrganizationUnitSettings.getInstance().getLocale());

	public DraftPreparationLinesReport(final String posPrinter, final PreparationLinesReportData reportData) {
		super(posPrinter);

		// Offset
		println();

		Map<String, Object> parameters = reportData.getParameters();

		if (parameters.get("number") != null) {
			// The fourth argument is true only when there is no woltOrderNumber, so the plain
			// number is printed differently for those orders.
			printlnLeftRight(i18n.i18n("PreparationLinesReport.numberLabel"),
					getParameterAsString(parameters, "number"), true, parameters.get("woltOrderNumber") == null);
		}
		if (parameters.get("orderPreparationPoint") != null) {
			printlnLeftRight(i18n.i18n("PreparationLinesReport.orderPreparationPoint"),
					getParameterAsString(parameters, "orderPreparationPoint"));
		}
		if (parameters.get("orderedBy") != null) {
			printlnLeftRight(i18n.i18n("PreparationLinesReport.OrderedByLabel"),
					getParameterAsString(parameters, "orderedBy"));
		}
		// Order time and date are printed even when absent from the map, with English fallback
		// labels if no translation exists.
		printlnLeftRight(i18n.i18n("PreparationLinesReport.orderTime", "Order time:"),
				getParameterAsString(parameters, "orderTime"),
				true, OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerTime());
		printlnLeftRight(i18n.i18n("PreparationLinesReport.orderDate", "Order date:"),
				getParameterAsString(parameters, "orderDate"),
				true, OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerDate());

		println();

		if (parameters.get("servicePoints") != null) {
			printlnLeftRight(i18n.i18n("PreparationLinesReport.servicePoints"),
					getParameterAsString(parameters, "servicePoints"),
					true, OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerTable());
		}

		// A woltOrderNumber switches the slip to its own block of number, pickup estimate and
		// optional customer message, so the ordinary description is never printed for such orders.
		if (parameters.get("woltOrderNumber") != null) {
			println();
			printlnLeftRight("Wolt naro\u010dilo \u0161t: ", getParameterAsString(parameters, "woltOrderNumber"), true, true);
			printlnLeftRight("Okvirni \u010das prevzema: ", getParameterAsString(parameters, "woltOrderPickupEta"), true, true);
			if (!StringUtils.isEmptyOrNull(getParameterAsString(parameters, "woltOrderConsumerComment"))) {
				println();
				println("Sporo\u010dilo stranke: " + getParameterAsString(parameters, "woltOrderConsumerComment") );
			}
		} else {
			// A description made only of whitespace is treated as missing.
			if (parameters.get("description") != null && parameters.get("description").toString().trim().length() > 0) {
				println(i18n.i18n("PreparationLinesReport.description") + " " + parameters.get("description").toString());
			}
		}

		// The count is parsed from its string form, so a non-numeric value throws
		// NumberFormatException, and zero or negative counts print nothing. The label says
		// "domestic" only when foreign guests can be selected separately, and is plain "guests"
		// otherwise.
		if (parameters.get("numberOfDomesticGuests") != null && Integer.parseInt(getParameterAsString(parameters, "numberOfDomesticGuests")) > 0) {
			printlnLeftRight(OrganizationUnitSettings.getInstance().isForeignGuestsSelectionVisible() ?
					i18n.i18n("PreparationLinesReport.numberOfDomesticGuests", "Number of domestic guests:") :
					i18n.i18n("PreparationLinesReport.numberOfGuests", "Number of guests:"),
					parameters.get("numberOfDomesticGuests").toString());
		}

		if (parameters.get("numberOfForeignGuests") != null && Integer.parseInt(getParameterAsString(parameters, "numberOfForeignGuests")) > 0) {
			printlnLeftRight(i18n.i18n("PreparationLinesReport.numberOfForeignGuests", "Number of foreign guests:"),
					parameters.get("numberOfForeignGuests").toString());
		}

		// Offset
		println();

		try {
			// Any JRException raised while reading rows is rethrown unchecked below, aborting the
			// slip part way.
			DraftDataSource dataSource = new DraftDataSource(reportData.getDataSource());

			// Izpiši potrebne vrstice
			String course = null;
			while (dataSource.next()) {
				// A heading appears only when a non-null course differs from the previous one, and
				// rows with a null course keep the current group. For courses A, A, null, B there
				// are two headings; for A, B, A there are three.
				if (dataSource.getFieldValue("course") != null && !dataSource.getFieldValue("course").equals(course)) {
					course = dataSource.getFieldValue("course").toString();
					printSingleLine();
					println();
					println(i18n.i18n("PreparationLinesReport.course") + " " + course);
					println();
				}

				Money grossUnitPrice = (Money) dataSource.getFieldValue("grossUnitPrice");
				// The field must hold a non-null Boolean, because it is unboxed here.
				boolean isQuantityNegative = !(Boolean) dataSource.getFieldValue("isQuantityPositive");

				// Storno lines are wrapped in red on/off. On MicroPos branding they also get a
				// STORNO line above them.
				if (isQuantityNegative) {
					redColorOnIfPossible();

					if (Branding.isMicroPos()) {
						printDoubleSizeIfNecessary("STORNO", OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());

						// Offset
						println();
					}
				}

				printDoubleSizeIfNecessary(dataSource.getFieldValue("quantity").toString() + " x ",
						OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());

				printDoubleSizeIfNecessary(dataSource.getFieldValue("productName").toString(),
						OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());

				// A null unit price prints nothing; otherwise the localized amount and currency
				// code go in parentheses after the product name.
				print(grossUnitPrice == null ? "" : " (" + grossUnitPrice.toLocalizedAmountString() + " " + grossUnitPrice.getCurrency().getCode() + ")");
				println();

				if (isQuantityNegative) {
					// Red is switched off before the comment and description, so only the
					// quantity, name and price line is coloured.
					redColorOffIfPossible();
				}

				// The line comment is indented four spaces and uses the same size flag as the
				// product name.
				if (dataSource.getFieldValue("comment") != null && dataSource.getFieldValue("comment").toString().trim().length() > 0) {
					printDoubleSizeIfNecessary("    " + dataSource.getFieldValue("comment"),
							OrganizationUnitSettings.getInstance().isPreparationLinesReportBiggerProduct());
					println();
				}

				if (dataSource.getFieldValue("catalogProductDescription") != null && dataSource.getFieldValue("catalogProductDescription").toString().trim().length() > 0) {
					println("    " + dataSource.getFieldValue("catalogProductDescription"));
				}
			}
		} catch (JRException ex) {
			throw new RuntimeException(ex);
		}

		// Izpiši potrdilen prejemu
		if (parameters.get("showReceivedLine") == Boolean.TRUE) {
			println();
			println();
			String label = i18n.i18n("PreparationLinesReport.ReceivedLine") + " ";
			// Underscores fill the rest of the printer width. For a width of 42 and a 10-character
			// label, 32 are printed.
			println(label + StringUtils.repeatChar('_', this.width - label.length()));
		}

		// Izpiši kupca
		if ((Boolean) parameters.get("showCustomer")) {
			println();
			special(DraftPrinterCommand.BOLD_ON);
			print(i18n.i18n("PreparationLinesReport.CustomerLabel", "Customer:"));
			special(DraftPrinterCommand.BOLD_OFF);
			println();
			println((String) parameters.get("customerName"));

			String addressLine1 = (String) parameters.get("customerAddress1");
			String addressLine2 = (String) parameters.get("customerAddress2");
			// Each address, post and phone line is skipped when null or empty.
			if (addressLine1 != null && !addressLine1.isEmpty()) {
				println(addressLine1);
			}
			if (addressLine2 != null && !addressLine2.isEmpty()) {
				println(addressLine2);
			}

			String post = (String) parameters.get("customerPost");
			if (post != null && !post.isEmpty()) println(post);

			String phone = (String) parameters.get("customerPhone");
			if (phone != null && !phone.isEmpty()) {
				println(i18n.i18n("PreparationLinesReport.CustomerPhoneLabel", "Phone:") + " " + phone);
			}
			println();
		}

		// Offset
		println();
		println();
		println();
		println();
		println();

	}

}
