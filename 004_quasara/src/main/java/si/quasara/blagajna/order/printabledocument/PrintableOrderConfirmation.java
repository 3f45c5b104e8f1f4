/*
 * Adds a timestamp to the common printable-document contract for order confirmations.
 */
package si.quasara.blagajna.order.printabledocument;

import java.util.Date;

public interface PrintableOrderConfirmation extends PrintableDocument{

    public Date getTimestamp();
}
