package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;

import java.io.IOException;

/**
 * Event listener that handles an IMI-300 based reader.
 */
class Imi300SerialPortEventListener extends ExternalDeviceSerialPortEventListener {
	
	private SerialCardAndIButtonDevice serialCardAndIButtonReader;
	
	public Imi300SerialPortEventListener(SerialCardAndIButtonDevice serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
		super(serialPort);
		this.serialCardAndIButtonReader = serialCardAndIButtonReader;
	}
	
	/**
	 * Parses the data from multi reader and fires corresponding events.
	 */
	@Override
	protected void processLine(String line) {
		if (isMagneticStripeCard(line)) {
			serialCardAndIButtonReader.fireMagneticStripeCardRead(line);
		} else {
			fireIButtonRead(line);
		}
	}
	
	private void fireIButtonRead(String line) {
		if (isRemoval(line)) {
			serialCardAndIButtonReader.fireIButtonRemoved(); // remove
		} else {
			serialCardAndIButtonReader.fireIButtonInserted(removeChecksumAndFamilyCode(line)); // insert
		}
	}
	
	/**
	 * Cut off the checksum and family code from the I-button UID code.
	 */
	private String removeChecksumAndFamilyCode(String line) {
		// Drops the first two and last two characters, e.g. 16 characters give a 12-character UID.
		return line.substring(2, line.length() - 2);
	}

	/**
	 * Lines starting with '%' or ';' are card track data; everything else is taken as iButton
	 * data.
	 */
	private boolean isMagneticStripeCard(String line) {
		return line.startsWith("%") || line.startsWith(";");
	}

	/**
	 * Tries to determine whether the data is button removal event (all zeros).
	 */
	private boolean isRemoval(String data) {
		// Needs one or more characters, all zeros; an empty line is not a removal.
		return data.matches("0+");
	}
}
