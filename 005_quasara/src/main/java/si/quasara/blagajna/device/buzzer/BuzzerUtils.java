/*
 * Sounds the buzzer through the draft printer model looked up for the given system printer, and
 * does nothing at all when that printer is not a draft printer.
 */
package si.quasara.blagajna.device.buzzer;

import javax.print.PrintException;

import si.quasara.common.draftprint.DraftPrinterModel;
import si.quasara.common.util.PrintUtils;

public class BuzzerUtils {

	public static void soundBuzzer(String systemPrinter) throws PrintException {
		assert systemPrinter != null : "systemPrinter should not be null";
		if (PrintUtils.isDraftPrinter(systemPrinter)) {
			DraftPrinterModel printerModel = DraftPrinterModel.getPrinterModel(systemPrinter);
			printerModel.soundBuzzer(systemPrinter);
		}
	}

}
