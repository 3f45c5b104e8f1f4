/*
 * Opens the workstation's cash drawer. If no POS printer is set, a NoPrinterException is thrown;
 * if PrintUtils marks the printer as a draft printer, DraftPrintUtils opens the drawer. Otherwise
 * the workstation's cash-drawer connection must be assigned and carry a printer command, and that
 * command is sent as a raw print job to the separately configured cash-drawer printer. Every
 * failure reaches the caller as an exception, and the UserExceptions carry translated messages.
 */
package si.quasara.blagajna.device.cashdrawer;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.CashDrawerConnection;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.UserException;
import si.quasara.common.draftprint.DraftPrintUtils;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintUtils;

public class CashDrawerUtils {

	/**
	 * Otvori predal
	 */
	public static void openDrawer() {
		String posPrinter = Workstation.currentWorkstation().getPosPrinter();
		if (posPrinter == null) {
			throw new NoPrinterException(true);
		} else if (PrintUtils.isDraftPrinter(posPrinter)) {
			DraftPrintUtils.openDrawer(posPrinter);
		} else {
			CashDrawerConnection cashDrawerConnection = Workstation.currentWorkstation().getCashDrawerConnection();
			// NOT_CONNECTED is checked before hasPrinterCommand, so an unassigned drawer gets its
			// own message.
			if (cashDrawerConnection.equals(CashDrawerConnection.NOT_CONNECTED)) {
				throw new UserException(I18n.i18n("CashDrawer.NoDrawerConnectedException", "No Cashdrawer assigned to this workstation!"));
			} else if (cashDrawerConnection.hasPrinterCommand() == false) {
				throw new UserException(I18n.i18n("CashDrawer.NotSupportedYetException", "Unsupported Cashdrawer connection is selected!"));
			} else {
				try {
					openCashDrawerThroughPrinter(cashDrawerConnection);
				} catch (PrintException e) {
					throw new UserException(I18n.i18n("CashDrawer.PrinterWithCashDrawerNotRespondingException", "Printer with cashdrawer is not responding"));
				}
			}
		}
	}

	private static void openCashDrawerThroughPrinter(CashDrawerConnection cashDrawerConnection) throws PrintException {
		String printer = Workstation.currentWorkstation().getCashDrawerPrinter();
		if (printer == null) {
			throw new UserException(I18n.i18n("ComponentPrinter.NoCashDrawerPrinterDefined", "Workstation has no Cashdrawer printer defined."));
		}
		try {
			PrintService printService = PrintUtils.getPrintService(printer);
			DocPrintJob job = printService.createPrintJob();
			// The command bytes go out as a byte-array document with AUTOSENSE flavor and an empty
			// attribute set.
			Doc doc = new SimpleDoc(cashDrawerConnection.getPrinterCommand(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
			job.print(doc, new HashPrintRequestAttributeSet());
		} catch (UserException ex) {
			throw new UserException(I18n.i18n("CashDrawerUtils.NoCashDrawerPrinterException", "Cannot open cash drawer. You must select a printer the drawer is connected to."));
		}
	}
}
