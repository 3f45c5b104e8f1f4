/*
 * Lays out a meal registration slip for a POS printer entirely in the constructor, using the
 * DraftPrint helpers. The slip shows the receipt header, a bold title that changes when a previous
 * registration exists, the earlier meal if any, then the person's name, the date and the new meal
 * in bold. The caller sends it to the printer afterwards, as DailyOfferKioskForm does with
 * printToDraftPrinter.
 */
package si.quasara.blagajna.kiosk;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.i18n.DateFormatKey;

public class DailyOfferRegistrationPrint extends DraftPrint {

	public DailyOfferRegistrationPrint(String posPrinter, MealRegistration previousMealRegistration, MealRegistration newMealRegistration) {
		super(posPrinter);

		String header = OrganizationUnitSettings.getInstance().getReceiptHeader();
		// A missing receipt header is printed as an empty string padded to the print width, so the
		// layout below does not shift.
		print(mcpad(header == null ? "" : header, width));
		println();
		println();

		special(DraftPrinterCommand.BOLD_ON);
		printlnCenter(previousMealRegistration == null ? "PRIJAVA NA OBROK" : "SPREMEMBA OBROKA");
		special(DraftPrinterCommand.BOLD_OFF);
		println();

		if (previousMealRegistration != null) {
			println("Prej\u0161nji obrok:");
			// a registration may exist without a chosen meal
			println(previousMealRegistration.getCatalogProduct() == null ? "" : previousMealRegistration.getCatalogProduct().getName());
			println();
		}

		println();
		printlnLeftRight("Ime in priimek:", newMealRegistration.getParty().getName());
		printlnLeftRight("Datum:", I18n.i18n(newMealRegistration.getDate(), DateFormatKey.SHORT_DATE_ZEROPAD));
		println("Obrok:");
		special(DraftPrinterCommand.BOLD_ON);
		// Unlike the previous registration, the new one must have a catalog product. Calling
		// getName on a missing product would throw here.
		println(newMealRegistration.getCatalogProduct().getName());
		special(DraftPrinterCommand.BOLD_OFF);

		println();
		println();
	}
}
