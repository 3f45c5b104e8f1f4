/*
 * Turns Columbus or Addimat iButton reader lines into events on SerialCardAndIButtonReader: the
 * exact line OUT means the key was removed, and any other line means one was inserted.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;

import java.io.IOException;

/**
 * Handles incoming events from Columbus and Addimat iButton readers.
 */
class ColumbusSerialPortEventListener extends ExternalDeviceSerialPortEventListener {

	private SerialCardAndIButtonReader serialCardAndIButtonReader;

	public ColumbusSerialPortEventListener(SerialCardAndIButtonReader serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
		super(serialPort);
		this.serialCardAndIButtonReader = serialCardAndIButtonReader;
	}

	@Override
	protected void processLine(String line) {
		if ("OUT".equals(line)) {
			serialCardAndIButtonReader.fireIButtonRemoved();
		}
		else {
			serialCardAndIButtonReader.fireIButtonInserted(extractUid(line));
		}
	}

	/**
	 * Takes the twelve characters after the first two, so the line must be at least 14 characters
	 * long.
	 */
	private String extractUid(String line) {
		return line.substring(2, 14);
	}

}
