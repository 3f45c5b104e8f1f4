/*
 * Formats any document number, because isFormatPossible accepts all of them. The result is the
 * number, suffix and number prefix joined by slashes, so the suffix is printed and the prefix is
 * not.
 */
package si.quasara.blagajna.fiscalistion.cro;

import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.DocumentNumberFormatter;

public class CroatianInvoiceNumberFormatter implements DocumentNumberFormatter {

    @Override
    public boolean isFormatPossible(DocumentNumber documentNumber) {
        return true;
    }

    @Override
    public String format(DocumentNumber documentNumber) {
        return documentNumber.getNumber() + "/" + documentNumber.getSuffix() + "/" + documentNumber.getNumberPrefix();
    }

}
