/*
 * Prints a slip for a StatusResponse by passing it to a new SlipPrint that uses the inherited POS
 * printer.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu.print;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.AbstractSlipPrinter;
import si.quasara.moneta.data.StatusResponse;

public class SlipPrinter extends AbstractSlipPrinter {

	public void print(StatusResponse response) {
		new SlipPrint(getPosPrinter()).printSlip(response);
	}

}
