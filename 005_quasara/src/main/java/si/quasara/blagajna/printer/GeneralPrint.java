/*
 * Fixes the order in which a report is laid out: performPrint runs the title, header, pre-details,
 * details, post-details and footer hooks on the shared printer, then hands off to Print.print to
 * send or preview. printHeader is the one optional hook and does nothing by default.
 */
package si.quasara.blagajna.printer;

import java.util.Map;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.util.StringUtils;

public abstract class GeneralPrint extends Print {

	public GeneralPrint(PosPrinter printer, Map<String, Object> parameters) {
		super(printer, parameters);
	}

	public void performPrint(boolean preview) {
		printTitle();
		printHeader();
		printPreDetails();
		printDetails();
		printPostDetails();
		printFooter();
		print(preview);
	}

	protected abstract void printTitle();

	protected void printHeader() {
	}

	protected abstract void printPreDetails();

	protected abstract void printDetails();

	protected abstract void printPostDetails();

	protected abstract void printFooter();

	protected void printCompanyDetailsHeader() {
		String companyDetailsHeader = OrganizationUnitSettings.getInstance()
				.getReceiptHeader();

		// Each line of the receipt header is centered on its own.
		for (String line : StringUtils
				.splitMultiLineString(companyDetailsHeader))
			printer.printCenterCompact(line);
	}
}
