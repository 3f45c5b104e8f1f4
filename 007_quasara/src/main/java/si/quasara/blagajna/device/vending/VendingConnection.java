/*
 * Request-reply link to a vending device: send a request, get the reply length back, then close.
 */
package si.quasara.blagajna.device.vending;

import java.io.IOException;

public interface VendingConnection {
	
	public int sendAndReceive(byte[] buffer, int size, byte[] outputBuffer) throws IOException;
	public void close();

}
