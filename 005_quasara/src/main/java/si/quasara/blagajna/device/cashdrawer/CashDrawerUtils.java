/*
 * Opens the current workstation's cash drawer, either through the draft printer helper or by
 * sending a raw byte sequence as a print job to the printer the drawer hangs on. openDrawer
 * chooses the route from workstation settings and reports each failure case it checks as an
 * exception with a translated message. openCashDrawerThroughPrinter does the actual job
 * submission.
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
	 * Raw bytes passed unchanged as one print job; the printer, not this code, interprets them.
	 */
	private static final byte[] STAR_TSP_OPEN_DRAWER_BYTE_SEQUENCE = new byte[] { 27, 7, 11, 55, 7 };

	public static void openDrawer() {
		final String posPrinter = Workstation.currentWorkstation().getPosPrinter();
		// A missing POS printer is rejected before any drawer setting is read, so both the draft
		// route and the connection check require one.
		if (posPrinter == null) {
			throw new NoPrinterException(true);
		} else if (PrintUtils.isDraftPrinter(posPrinter)) {
			DraftPrintUtils.openDrawer(posPrinter);
		} else {
			CashDrawerConnection cashDrawerConnection = Workstation.currentWorkstation().getCashDrawerConnection();
			if (cashDrawerConnection.equals(CashDrawerConnection.NOT_CONNECTED)) {
				throw new UserException(I18n.i18n("CashDrawer.NoDrawerConnectedException", "No Cashdrawer assigned to this workstation!"));
			} else if (!cashDrawerConnection.equals(CashDrawerConnection.CONNECTED_TO_PRINTER)) {
				throw new UserException(I18n.i18n("CashDrawer.NotSupportedYetException", "Unsupported Cashdrawer connection is selected!"));
			} else {
				try {
					openCashDrawerThroughPrinter();
				} catch (PrintException e) {
					throw new UserException(I18n.i18n("CashDrawer.PrinterWithCashDrawerNotRespondingException", "Printer with cashdrawer is not responding"));
				}
			}
		}
	}

	private static void openCashDrawerThroughPrinter() throws PrintException {
		String printer = Workstation.currentWorkstation().getCashDrawerPrinter();
		if (printer == null) {
			throw new UserException(I18n.i18n("ComponentPrinter.NoCashDrawerPrinterDefined", "Workstation has no Cashdrawer printer defined."));
		}
		// The null check sits outside this try, so its message is kept; only UserExceptions raised
		// while looking up the service or printing are replaced by the generic message below.
		try {
			PrintService printService = PrintUtils.getPrintService(printer);
			DocPrintJob job = printService.createPrintJob();
			Doc doc = new SimpleDoc(STAR_TSP_OPEN_DRAWER_BYTE_SEQUENCE, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
			job.print(doc, new HashPrintRequestAttributeSet());
		} catch (UserException ex) {
			throw new UserException(I18n.i18n("CashDrawerUtils.NoCashDrawerPrinterException", "Cannot open cash drawer. You must select a printer the drawer is connected to."));
		}
	}

}
