/*
 * Parses the Columbus RFID reader's text replies and logs whether the start command was accepted.
 * Each EVT_OC_READ line becomes a card number, which is checked against its checksum before the
 * owning ColumbusRfidReader fires it to listeners. Any other line is ignored.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;

import java.awt.Toolkit;
import java.io.IOException;

/**
 * Handles incoming events from Columbus RFID reader
 */
class ColumbusRfidReaderSerialPortEventListener extends ExternalDeviceSerialPortEventListener {

	private ColumbusRfidReader columbusRfidReader;

	public ColumbusRfidReaderSerialPortEventListener(ColumbusRfidReader columbusRfidReader, SerialPort serialPort) throws IOException {
		super(serialPort);
		this.columbusRfidReader = columbusRfidReader;
	}

	@Override
	protected void processLine(String line) {
		if ("ACK_CMD_OC_ON".equals(line)) {
			LOG.info("Columbus RFID reader has started listening for RFID tags.");
		}
		else if ("NAK_CMD_OC_ON".equals(line)) {
			LOG.warn("Columbus RFID reader will not listen for RFID tags. It's response was: " + line);
		}
		else if (line.startsWith("EVT_OC_READ")) {
			Toolkit.getDefaultToolkit().beep();
			// A read event has the form EVT_OC_READ_<hex number>_<hex checksum>, and the last
			// underscore separates the number from the checksum.
			int endIndex = line.lastIndexOf('_');
			String number = line.substring("EVT_OC_READ_".length(), endIndex);
			String checksum = line.substring(endIndex + 1);
			LOG.info("Columbus RFID reader has read a card: " + number + " (checksum " + checksum + ")");
			if (checksumValid(number, checksum)) {
				LOG.info("Checksum is valid. Card: " + number);
				columbusRfidReader.fireRfidCardSwiped(number);
			}
			else {
				LOG.warn("Invalid checksum. Ignoring...");
			}
		}
	}

	/**
	 * Adds up the number's hex byte pairs, keeps the low byte and swaps its nibbles. For
	 * 6F004D5CE1 the bytes sum to 505, 505 % 256 is 0xF9, and swapping gives 0x9F, which matches
	 * the sample line in main. The number needs an even count of hex digits.
	 */
	private static boolean checksumValid(String number, String checksum) {
		int sum = 0;
		for (int i = 0; i < number.length(); i += 2) {
			sum += Integer.parseInt(number.substring(i, i + 2), 16);
		}
		int modulo = sum % 256;
		// checksum is the byte sum with its nibbles swapped
		int actualChecksum = ((modulo & 0x0F) << 4 & 0xF0) + ((modulo & 0xF0) >> 4 & 0x0F);
		return actualChecksum == Integer.parseInt(checksum, 16);
	}

	public static void main(String[] args) throws IOException {

		processLine2("EVT_OC_READ_6F004D5CE1_9F");

	}

	/**
	 * Repeats processLine's parsing and checksum check for one line but only logs the result, with
	 * no beep and no firing, so it needs no reader instance.
	 */
	protected static void processLine2(String line) {
		if ("ACK_CMD_OC_ON".equals(line)) {
			LOG.info("Columbus RFID reader has started listening for RFID tags.");
		}
		else if ("NAK_CMD_OC_ON".equals(line)) {
			LOG.warn("Columbus RFID reader will not listen for RFID tags. It's response was: " + line);
		}
		else if (line.startsWith("EVT_OC_READ")) {
			int endIndex = line.lastIndexOf('_');
			String number = line.substring("EVT_OC_READ_".length(), endIndex);
			String checksum = line.substring(endIndex + 1);
			LOG.info("Columbus RFID reader has read a card: " + number + " (checksum " + checksum + ")");
			if (checksumValid(number, checksum)) {
				LOG.info("Checksum is valid. Card: " + number);
			}
			else {
				LOG.warn("Invalid checksum. Ignoring...");
			}
		}
	}

}
