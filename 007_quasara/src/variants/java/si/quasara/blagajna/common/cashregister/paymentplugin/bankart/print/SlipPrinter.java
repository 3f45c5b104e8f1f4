/*
 * Prints a transaction response as one or two slips by clearing the response's signature flag
 * between the copies.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart.print;

import si.quasara.bankart.protocol.RequestTransactionResponse;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.AbstractSlipPrinter;

public class SlipPrinter extends AbstractSlipPrinter {

	public void print(RequestTransactionResponse response) {
		// a copy with the signature line is printed first, then one without it
		boolean printSignatureLine = response.getPrintSignatureLine();
		if (printSignatureLine) {
			printInternal(response);
			response.setPrintSignatureLine(false);
		}

		printInternal(response);

		// Restores the caller's flag, because the response object was changed in place for the
		// second copy.
		response.setPrintSignatureLine(printSignatureLine);
	}

	private void printInternal(RequestTransactionResponse response) {
		// Each copy gets a fresh SlipPrint on the printer returned by the inherited getPosPrinter.
		new SlipPrint(getPosPrinter()).printSlip(response);
	}
}
