/*
 * Counts 0 to 255 and wraps to 0; asByte returns 128-255 as negative bytes.
 */
package si.quasara.mobile.orderman.driver.internal;

public class TelegramNumber {

	private int number;

	public void increase() {
		number = (number + 1) % 256;
	}
	
	public byte asByte() {
		return (byte)number;
	}

	public void reset() {
		number = 0;
	}
}
