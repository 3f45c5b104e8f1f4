/*
 * Adds a timestamp to the common printable-document contract for consignments.
 */
package si.quasara.blagajna.order.printabledocument;

import java.util.Date;

public interface PrintableConsignment extends PrintableDocument {

    public Date getTimestamp();
}
