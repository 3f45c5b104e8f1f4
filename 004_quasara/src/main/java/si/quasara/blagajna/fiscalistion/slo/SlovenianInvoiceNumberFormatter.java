/*
 * Formats document numbers whose suffix ends in "#SI" as the prefix, number prefix and number
 * joined by hyphens, without the year that the Austrian format includes.
 */
package si.quasara.blagajna.fiscalistion.slo;

import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.DocumentNumberFormatter;

public class SlovenianInvoiceNumberFormatter implements DocumentNumberFormatter {

    @Override
    public boolean isFormatPossible(DocumentNumber documentNumber) {
        return documentNumber.getSuffix().endsWith("#SI");
    }

    @Override
    public String format(DocumentNumber documentNumber) {
        return documentNumber.getPrefix() + "-" + documentNumber.getNumberPrefix() + "-" + documentNumber.getNumber();
    }

}
