/*
 * Sorts IMI300 reader lines into magnetic-stripe reads, which are passed on whole, and iButton
 * insert or remove events, all delivered through SerialCardAndIButtonReader.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;

import java.io.IOException;

class Imi300SerialPortEventListener extends ExternalDeviceSerialPortEventListener {

	private SerialCardAndIButtonReader serialCardAndIButtonReader;

	public Imi300SerialPortEventListener(SerialCardAndIButtonReader serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
		super(serialPort);
		this.serialCardAndIButtonReader = serialCardAndIButtonReader;
	}

	@Override
	protected void processLine(String line) {
		if (isMagneticStripeCard(line)) {
			serialCardAndIButtonReader.fireMagneticStripeCardRead(line);
		}
		else {
			fireIButtonRead(line);
		}
	}

	private void fireIButtonRead(String line) {
		if (isRemoval(line)) {
			serialCardAndIButtonReader.fireIButtonRemoved();
		}
		else {
			serialCardAndIButtonReader.fireIButtonInserted(removeChecksumAndFamilyCode(line));
		}
	}

	private String removeChecksumAndFamilyCode(String line) {
		// Drops two characters from each end, so a 16-character line yields its middle 12.
		return line.substring(2, line.length() - 2);
	}

	private boolean isMagneticStripeCard(String line) {
		return line.startsWith("%") || line.startsWith(";");
	}

	private boolean isRemoval(String data) {
		// A line made only of zeros, at least one of them, signals that the key was removed.
		return data.matches("0+");
	}

}
