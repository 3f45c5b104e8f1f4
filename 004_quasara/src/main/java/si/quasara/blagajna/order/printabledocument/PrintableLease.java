/*
 * Adds a timestamp to the common printable-document contract for leases.
 */
package si.quasara.blagajna.order.printabledocument;

import java.util.Date;

public interface PrintableLease extends PrintableDocument {

    public Date getTimestamp();
}
