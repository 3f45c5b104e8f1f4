/*
 * Adds a timestamp to the common printable-document contract for reverses.
 */
package si.quasara.blagajna.order.printabledocument;

import java.util.Date;

public interface PrintableReverse extends PrintableDocument {

    public Date getTimestamp();
}
