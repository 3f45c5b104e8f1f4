/*
 * Callbacks the readers invoke for each kind of event, receiving decoded card data or an iButton
 * UID.
 */
package si.quasara.blagajna.device.multireader;

import java.util.EventListener;

public interface SerialCardAndIButtonReaderListener extends EventListener {

	void magneticStripeCardRead(String data);
	void smartCardRead(String data);
	void iButtonInserted(String uid);
	void iButtonRemoved();
	void rfidCardRead(String data);

}
