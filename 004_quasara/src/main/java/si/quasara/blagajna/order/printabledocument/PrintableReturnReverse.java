/*
 * Adds a timestamp to the common printable-document contract for return reverses.
 */
package si.quasara.blagajna.order.printabledocument;

import java.util.Date;

public interface PrintableReturnReverse extends PrintableDocument {
    
    public Date getTimestamp();
}
