/*
 * Parses lines from a serial RFID reader: acknowledgement or refusal of the start-listening
 * command, and card reads of the form EVT_OC_READ_<hex number>_<hex checksum>. A read beeps, and
 * its number goes to ColumbusRfidDevice only if the checksum matches. main and processLine2 run
 * the same parsing on a fixed line without beeping or firing, so it can be checked with no port.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;

import java.awt.Toolkit;
import java.io.IOException;

class ColumbusRfidReaderSerialPortEventListener extends ExternalDeviceSerialPortEventListener {

	private ColumbusRfidDevice columbusRfidReader;

	public ColumbusRfidReaderSerialPortEventListener(ColumbusRfidDevice columbusRfidReader, SerialPort serialPort) throws IOException {
		super(serialPort);
		this.columbusRfidReader = columbusRfidReader;
	}
	
	@Override
	protected void processLine(String line) {
		if ("ACK_CMD_OC_ON".equals(line)) {
			LOG.info("Columbus RFID reader has started listening for RFID tags.");
		} else if ("NAK_CMD_OC_ON".equals(line)) {
			LOG.warn("Columbus RFID reader will not listen for RFID tags. It's response was: " + line);
		} else if (line.startsWith("EVT_OC_READ")) {
			Toolkit.getDefaultToolkit().beep();
			// remove prefix
			int endIndex = line.lastIndexOf('_');
			// The number runs from after the prefix to the last underscore; for
			// "EVT_OC_READ_0102_30" it is "0102" with checksum "30".
			String number = line.substring("EVT_OC_READ_".length(), endIndex);
			String checksum = line.substring(endIndex + 1);
			LOG.info("Columbus RFID reader has read a card: " + number + " (checksum " + checksum + ")");
			if (checksumValid(number, checksum)) {
				LOG.info("Checksum is valid. Card: " + number);
				columbusRfidReader.fireRfidCardSwiped(number);
			} else {
				LOG.warn("Invalid checksum. Ignoring...");
			}
		}
	}
	
	// calculates whether provided checksum matches the number received from the RFID card reader
	private static boolean checksumValid(String number, String checksum) {
		// Sums the number as hex byte pairs, so it needs an even count of hex digits; otherwise
		// substring or parseInt throws.
		int sum = 0;
		for (int i = 0; i < number.length(); i += 2) {
			sum += Integer.parseInt(number.substring(i, i + 2), 16); // hex
		}
		
		// E.g. "0102" sums to 3, giving 3; a sum of 0x1A4 gives 0xA4.
		int modulo = sum % 256;
		// first swap the nibbles, next use masks to leave only useful nibbles on the right places
		int actualChecksum = ((modulo & 0x0000000F) << 4 & 0x000000F0) + ((modulo & 0x000000F0) >> 4 & 0x0000000F);
		return actualChecksum == Integer.parseInt(checksum, 16);
	}
	
	/**
	 * Runs the parser on one sample line.
	 */
	public static void main(String[] args) throws IOException {
		processLine2("EVT_OC_READ_6F004D5CE1_9F");
	}

	/**
	 * Static so main can call it without a port or device; it only logs.
	 */
	protected static void processLine2(String line) {
		if ("ACK_CMD_OC_ON".equals(line)) {
			LOG.info("Columbus RFID reader has started listening for RFID tags.");
		} else if ("NAK_CMD_OC_ON".equals(line)) {
			LOG.warn("Columbus RFID reader will not listen for RFID tags. It's response was: " + line);
		} else if (line.startsWith("EVT_OC_READ")) {
			// remove prefix
			int endIndex = line.lastIndexOf('_');
			String number = line.substring("EVT_OC_READ_".length(), endIndex);
			String checksum = line.substring(endIndex + 1);
			LOG.info("Columbus RFID reader has read a card: " + number + " (checksum " + checksum + ")");
			if (checksumValid(number, checksum)) {
				LOG.info("Checksum is valid. Card: " + number);
			} else {
				LOG.warn("Invalid checksum. Ignoring...");
			}
		}
	}
}
