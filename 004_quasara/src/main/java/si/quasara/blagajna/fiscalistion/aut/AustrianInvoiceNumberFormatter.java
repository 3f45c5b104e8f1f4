/*
 * Formats document numbers marked as Austrian. isFormatPossible accepts a suffix ending in "#AUT",
 * and format joins the prefix, number prefix, year and number with hyphens, leaving the suffix
 * out.
 */
package si.quasara.blagajna.fiscalistion.aut;

import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.DocumentNumberFormatter;

public class AustrianInvoiceNumberFormatter implements DocumentNumberFormatter {

    @Override
    public boolean isFormatPossible(DocumentNumber documentNumber) {
        return documentNumber.getSuffix().endsWith("#AUT");
    }

    @Override
    public String format(DocumentNumber documentNumber) {
        return documentNumber.getPrefix() + "-" + documentNumber.getNumberPrefix() + "-" + documentNumber.getYear() + "-" + documentNumber.getNumber();
    }

}
