/*
 * Builds a draft-printer slip for a meal registration: the receipt header, a bold heading, the
 * previous dish when there was a previous registration, then the party name, the date and the new
 * dish. All content is queued in the constructor, so the caller only has to print it.
 */
package si.quasara.blagajna.kiosk;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.i18n.DateFormatKey;

public class DailyOfferRegistrationPrint extends DraftPrint {
	
	public DailyOfferRegistrationPrint(String posPrinter, Registration previousRegistration, 
			Registration newRegistration) {
		super(posPrinter);
		
		String header = OrganizationUnitSettings.getInstance().getReceiptHeader();
		// A missing receipt header prints as a blank padded line instead of failing.
		print(mcpad(header == null ? "" : header, width));

		println();
		println();
		
		special(DraftPrinterCommand.BOLD_ON);
		// The heading depends only on whether a previous registration was passed in.
		printlnCenter(previousRegistration == null ? "PRIJAVA NA OBROK" : "SPREMEMBA OBROKA");
		special(DraftPrinterCommand.BOLD_OFF);
		
		println();
		
		if (previousRegistration != null) {
			println("Prej\u0161nji obrok:");
			// a previous registration may exist without a chosen dish
			println(previousRegistration.getCatalogProduct() == null ? ""
					: previousRegistration.getCatalogProduct().getName());
			println();
		}
		
		println();
		printlnLeftRight("Ime in priimek:", newRegistration.getParty().getName());
		printlnLeftRight("Datum:", I18n.i18n(newRegistration.getDate(), DateFormatKey.SHORT_DATE_ZEROPAD));
		println("Obrok:");

		special(DraftPrinterCommand.BOLD_ON);
		// The new registration must carry a catalog product; this line makes no null check.
		println(newRegistration.getCatalogProduct().getName());
		special(DraftPrinterCommand.BOLD_OFF);
		
		println();
		println();
	}
}
