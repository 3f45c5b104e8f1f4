/*
 * Prints a receipt slip announcing received points: a double-height centred title, the points
 * value in double size, then the date, all taken from the parameters map passed to the
 * constructor.
 */
package si.quasara.blagajna.order.pointsplugin;

import java.util.Map;

import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.I18n;

public class PointsPluginPrint extends Print {

	public PointsPluginPrint(PosPrinter printer, Map<String, Object> parameters) {
		super(printer, parameters);
	}

	public void printPoints() {
		Integer points = (Integer) parameters.get("points");

		printer.printCenterDoubleHeight(I18n.i18n("PointsPluginPrint.Title", "Received points"));
		printer.newLine();
		printer.newLine();

		printer.printCenterDoubleSize(String.valueOf(points));
		printer.newLine();
		printer.newLine();

		printer.println(I18n.i18n("PointsPluginPrint.Date", "Date:") + " " + parameters.get("date"));

		printer.newLine();
		// Hands the composed slip to the base class print routine as the final step.
		print(false);
	}
}
