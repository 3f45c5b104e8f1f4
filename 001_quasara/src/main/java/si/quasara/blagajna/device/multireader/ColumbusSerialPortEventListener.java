/*
 * Reads lines from a serial iButton reader: "OUT" is reported as removal, and any other line as
 * insertion of the UID it carries.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;

import java.io.IOException;

import org.apache.log4j.Logger;

class ColumbusSerialPortEventListener extends ExternalDeviceSerialPortEventListener {

	private static final Logger LOG = Logger.getLogger(ColumbusSerialPortEventListener.class);
	private SerialCardAndIButtonDevice serialCardAndIButtonReader;
	
	public ColumbusSerialPortEventListener(SerialCardAndIButtonDevice serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
		super(serialPort);
		this.serialCardAndIButtonReader = serialCardAndIButtonReader;
	}

	@Override
	protected void processLine(String line) {
		if ("OUT".equals(line)) {
			serialCardAndIButtonReader.fireIButtonRemoved(); // remove
		} else {
			serialCardAndIButtonReader.fireIButtonInserted(extractUid(line)); // insert
		}		
	}

	private String extractUid(String line) {
		// Takes the 12 characters at positions 2 to 13, so the line needs at least 14 characters;
		// e.g. a 16-character line loses two at each end.
		return line.substring(2, 14);
	}
}
