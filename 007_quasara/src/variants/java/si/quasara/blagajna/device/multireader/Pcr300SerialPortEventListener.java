/*
 * Turns each line from a PCR300 reader into plain text for processLine of the generic serial
 * listener it extends. For each data-available event it reads one line, ignores a lone ESC, and
 * strips a leading STX, all CR and LF characters and a trailing ETX. It then logs the result,
 * stops the screensaver and passes the text on.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.io.IOException;

import org.apache.log4j.Logger;

import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Poslusalec serijskih dogodkov za bralnik PCR300
 */
class Pcr300SerialPortEventListener extends GenericSerialPortEventListener {

	private static final Logger LOG = Logger.getLogger(Pcr300SerialPortEventListener.class);

	public Pcr300SerialPortEventListener(SerialCardAndIButtonReader serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
		super(serialCardAndIButtonReader, serialPort);
	}

	@Override
	public void serialEvent(SerialPortEvent serialPortEvent) {
		if (serialPortEvent.getEventType() != SerialPortEvent.DATA_AVAILABLE) {
			return;
		}

		try {
			String line = readLineFromStream();
			if (line.length() == 1 && line.charAt(0) == 27) { // ESCAPE koda
				return;
			}
			if (!line.isEmpty() && line.charAt(0) == 2) { // STX
				line = line.substring(1);
			}
			// Line ends are removed before the ETX check, so STX "1234" ETX CR LF ends up as
			// "1234".
			line = line.replaceAll("\n", "").replaceAll("\r", "");
			if (!line.isEmpty() && line.charAt(line.length()-1) == 3) { // ETX
				line = line.substring(0, line.length()-1);
			}

			LOG.info("Read: " + line);

			MgWidgetUtils.stopScreensaver();
			processLine(line);

		} catch (IOException e) {
			// A read failure is logged and the line is dropped.
			LOG.warn(e);
		}

	}

}
