/*
 * Callback contract for a combined serial reader, with one method for each kind of read it
 * reports: magnetic stripe, smart card, RFID, and iButton insertion and removal.
 */
package si.quasara.blagajna.device.multireader;

import java.util.EventListener;

import si.quasara.blagajna.device.cardreader.CardSwipedEvent;

public interface SerialCardAndIButtonReaderListener extends EventListener {

    public void magneticStripeCardRead(String data);

    public void smartCardRead(String data);

    public void iButtonInserted(String uid);

    public void iButtonRemoved();

    public void rfidCardRead(String data, CardSwipedEvent.Source source);
}
