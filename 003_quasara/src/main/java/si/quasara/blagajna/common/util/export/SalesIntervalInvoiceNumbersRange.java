/*
 * Tracks the smallest and largest document number passed to update and formats them as a range.
 */
package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.i18n.Localized;

/**
 * The lowest and highest invoice number folded into one exported summary, shown as "first - last".
 */
public class SalesIntervalInvoiceNumbersRange implements Localized {

    private DocumentNumber first;

    private DocumentNumber last;

    /**
     * null is ignored. A number equal to the current bound does not replace it, so the first one
     * seen is kept.
     */
    public void update(DocumentNumber documentNumber) {
        if (documentNumber == null)
            return;
        if (first == null || documentNumber.compareTo(first) < 0)
            first = documentNumber;
        if (last == null || documentNumber.compareTo(last) > 0)
            last = documentNumber;
    }

    /**
     * Gives an empty string before any number is recorded, and a single number when first equals
     * last.
     */
    public String toLocalizedString() {
        if (first == null)
            return "";
        return first.equals(last) ? first.toString() : first + " - " + last;
    }
}
