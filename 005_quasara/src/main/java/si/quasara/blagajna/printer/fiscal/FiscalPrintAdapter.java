/*
 * Contract that fiscal printer backends implement: print and cancel each take an invoice and
 * report any failure as a PrintingException.
 */
package si.quasara.blagajna.printer.fiscal;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.util.PrintingException;

public interface FiscalPrintAdapter {
    /**
     * @throws si.quasara.common.util.PrintingException printing failed
     */
    void print(Invoice invoice) throws PrintingException;

    /**
     * @throws si.quasara.common.util.PrintingException printing failed
     */
    void cancel(Invoice invoice) throws PrintingException;
}
