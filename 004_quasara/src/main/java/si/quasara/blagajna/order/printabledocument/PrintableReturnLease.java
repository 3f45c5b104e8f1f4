/*
 * Adds a timestamp to the common printable-document contract for returned leases.
 */
package si.quasara.blagajna.order.printabledocument;

import java.util.Date;

public interface PrintableReturnLease extends PrintableDocument {
    
    public Date getTimestamp();
}
