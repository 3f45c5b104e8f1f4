/*
 * Prints on the named draft printer a notice that a sales interval has finished. The notice
 * contains the interval's full header, a line built from the interval's begin timestamp, the
 * current print time, and three closing blank lines.
 */
package si.quasara.blagajna.sale.report;

import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.i18n.DateFormatKey;

public class SalesFinishInformationDraftPrint extends DraftPrint {

	public SalesFinishInformationDraftPrint(String posPrinter, SalesInterval salesInterval) {
		super(posPrinter);
		printMultilineCenter(ZMasterData.getFullHeader(salesInterval));
		println();
		println(I18n.i18n(
				"SalesFinishInformationDraftPrint.Message1",
				"Sales interval finished on {0}",
				I18n.i18n(salesInterval.getBeginTimestamp(), DateFormatKey.SHORT_DATE_ZEROPAD)
		));
		println(I18n.i18n(
				"SalesFinishInformationDraftPrint.Message2",
				"Printed on {0}",
				I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME_ZEROPAD)
		));
		println();
		println();
		println();
	}
}
