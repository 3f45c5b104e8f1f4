/*
 * Strips framing from reader messages before passing them to the inherited processLine as RFID
 * reads. A lone ESC is dropped; otherwise a leading STX, every CR and LF, then a trailing ETX are
 * removed. E.g. STX "ABC" ETX CR LF becomes "ABC", because CR and LF are removed before the ETX
 * check.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.io.IOException;

import org.apache.log4j.Logger;

import si.quasara.common.gui.mgwidget.MgWidgetUtils;

class Pcr300SerialPortEventListener extends GenericSerialPortEventListener {
	
	private static final Logger LOG = Logger.getLogger(Pcr300SerialPortEventListener.class);
	
	public Pcr300SerialPortEventListener(SerialCardAndIButtonDevice serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
		super(serialCardAndIButtonReader, serialPort);
	}
	
	@Override
	public void serialEvent(SerialPortEvent serialPortEvent) {
		if (serialPortEvent.getEventType() != SerialPortEvent.DATA_AVAILABLE) {
			return;
		}
		
		try {
			// Read the data from the serial port
			String line = readLineFromStream();
			
			// a lone ESC character is ignored
			if (line.length() == 1 && line.charAt(0) == (char) 27) {
				// No logging or screensaver wake-up for this case.
				return;
			}
			
			// STX
			if (!line.isEmpty() && line.charAt(0) == (char) 2) {
				line = line.substring(1);
			}
			// <CR><LF>
			line = line.replaceAll("\n", "").replaceAll("\r", "");
			// ETX
			if (!line.isEmpty() && line.charAt(line.length() - 1) == (char) 3) {
				line = line.substring(0, line.length() - 1);
			}
			LOG.info("Read: " + line);
			MgWidgetUtils.stopScreensaver();
			
			processLine(line);

		} catch (IOException e) {
			LOG.warn(e);
		}
	}
}
