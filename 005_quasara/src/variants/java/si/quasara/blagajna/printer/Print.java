/*
 * Holds the target printer and report parameters and routes finished output by printer kind. A
 * draft printer flushes its own buffer to the workstation's POS printer. Any other printer is cast
 * to MgPosFastReportBuilder, and its JasperPrint is either previewed with the workstation's A4
 * printer in the options or printed on the POS printer. Both casts require the printer to really
 * be of that class.
 */
package si.quasara.blagajna.printer;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;

public abstract class Print {

	protected final PosPrinter printer;
	protected final Map<String, Object> parameters;

	public Print(PosPrinter printer, Map<String, Object> parameters) {
		this.printer = printer;
		this.parameters = parameters;
	}

	protected PosPrinter getPrinter() {
		return printer;
	}

	public void print(boolean preview) {
		// Draft output is raw bytes with no preview, so asking for one fails before anything is
		// sent.
		if (printer.isDraft() && preview) {
			throw new PrintingException("Can not print draft preview");
		}

		if (printer.isDraft()) {
			printOnPosPrinter();
		} else {
			printOnGraphicalPrinter(preview);
		}
	}

	private void printOnPosPrinter() {
		((DraftPrint) getPrinter()).printOnPosPrinter();
	}

	private void printOnGraphicalPrinter(boolean preview) {
		if (preview) {
			PrintUtils.print(
					getJasperPrint(),
					new PrintOptions(true, true, false, false, Workstation
							.currentWorkstation().getA4Printer(), false, false));
		} else {
			PrintUtils.printOnPosPrinter(getJasperPrint());
		}
	}

	private JasperPrint getJasperPrint() {
		return ((MgPosFastReportBuilder) getPrinter()).getJasperPrint();
	}

}
