/*
 * Prints the internal act along a route chosen from the print options. A POS print without preview
 * goes to the workstation's POS printer, either as a text draft or as a graphical POS layout.
 * Every other case renders InternalActJasperReport through the general report printing with those
 * same options.
 */
package si.quasara.fiscalisation.slo.internalact;

import java.util.Date;

import javax.swing.JComponent;

import net.sf.jasperreports.engine.JasperPrint;

import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintUtils;

public class PrintInternalActAction {

	private PrintOptions printOptions;
	private Date validFromDate;

	public PrintInternalActAction(PrintOptions printOptions) {
		// The validity date becomes the moment the action is constructed, not the moment execute
		// runs.
		this(new Date(), printOptions);
	}

	public PrintInternalActAction(Date validFromDate, PrintOptions printOptions) {
		this.printOptions = printOptions;
		this.validFromDate = validFromDate;
	}

	public void execute(JComponent component) {

		// A preview always takes the general report path, even when POS printing is selected.
		boolean shouldPrintOnPOS = printOptions.isPos() && !printOptions.isPreview();
		if (shouldPrintOnPOS) {
			// Throws NoPrinterException before anything is built when the current workstation has
			// no POS printer.
			String posPrinter = getPosPrinter();
			boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
			if (isDraftPrinter) {
				DraftPrint draftPrint = new InternalActDraftPrint(posPrinter, validFromDate);
				draftPrint.printToDraftPrinter(posPrinter);
			} else {
				InternalActGraphicalPosPrint print = new InternalActGraphicalPosPrint(validFromDate);
				JasperPrint jasperPrint = print.getJasperPrint();
				PrintUtils.print(jasperPrint, posPrinter, "InternalActPrint");
			}
		} else {
			JasperUtils.printReport(component, new InternalActJasperReport(validFromDate), true, printOptions);
		}
	}

	private static String getPosPrinter() {
		String posPrinter = Workstation.currentWorkstation().getPosPrinter();
		if (posPrinter == null) {
			throw new NoPrinterException(true);
		}
		return posPrinter;
	}
}
