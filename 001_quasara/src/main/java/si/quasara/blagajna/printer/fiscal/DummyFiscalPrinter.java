/*
 * A fiscal adapter whose print and cancel calls have no effect. The factory returns it when no
 * adapters are registered.
 */
package si.quasara.blagajna.printer.fiscal;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.util.PrintingException;

public class DummyFiscalPrinter implements FiscalPrintAdapter {

	@Override
	public void print(Invoice invoice) throws PrintingException {
		// Do nothing
	}

	@Override
	public void cancel(Invoice invoice) throws PrintingException {
		// Do nothing
	}

}
