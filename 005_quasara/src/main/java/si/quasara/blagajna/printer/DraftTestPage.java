/*
 * Builds a printer test page entirely in the constructor. It fills the inherited buffer with the
 * receipt header, a bold title, translated labels followed by the printer name, location, model
 * name and workstation name, and then the current short date and time. Nothing is sent; a caller
 * still has to use one of the DraftPrint output methods.
 */
package si.quasara.blagajna.printer;

import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.draftprint.DraftPrinterModel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.fiscalisation.slo.QrCode;

public class DraftTestPage extends DraftPrint {

	public DraftTestPage(String printerName, String printerLocation,
			DraftPrinterModel printerModel) {
		// Defaults to the POS printer case, so a QR code may be added.
		this(printerName, printerLocation, printerModel, true);
	}

	/**
	 * isPos tells the POS printer from order preparation printers. Only the POS printer prints
	 * receipts with QR codes, so only its test page shows one.
	 */
	public DraftTestPage(String printerName, String printerLocation,
			DraftPrinterModel printerModel, boolean isPos) {
		// The location, not printerModel, picks the model that sets the width and command bytes;
		// printerModel supplies only the name shown.
		super(printerLocation);

		String header = OrganizationUnitSettings.getInstance()
				.getReceiptHeader();
		// A null header becomes empty before multi-line centering.
		print(mcpad(header == null ? "" : header, width));

		println();
		println();
		println();

		special(DraftPrinterCommand.BOLD_ON);
		printlnCenter("Demo Register");
		special(DraftPrinterCommand.BOLD_OFF);

		println();
		println();

		println(I18n.i18n("DraftTestPage.BodyText1", "Congratulations!"));
		println();
		println(I18n.i18n("DraftTestPage.BodyText2", "This is a test page for:"));
		println(printerName);
		println();
		println(I18n.i18n("DraftTestPage.BodyText3", "Printer location:"));
		println(printerLocation);
		println();
		println(I18n.i18n("DraftTestPage.BodyText4", "Printer model:"));
		println(printerModel.getName());
		println();
		println(I18n.i18n("DraftTestPage.WorkstationName",
				"Printed from workstation:"));
		println(Workstation.currentWorkstation().getName());

		println();
		println();

		println(I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		printlnCenter("www.pos-vendor.example");

		println();

		// The QR code also needs the default party to be in Slovenia.
		if (isPos && Party.isDefaultPartyInSlovenia()) {
			printQrCode(new QrCode("www.pos-vendor.example"));
			println();
		}
	}
}
