package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.io.IOException;

import org.apache.log4j.Logger;

import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * This implementation was specifically made for PCR300 card readers.
 */
class Pcr300SerialPortEventListener extends GenericSerialPortEventListener {

	private static final Logger LOG = Logger.getLogger(Pcr300SerialPortEventListener.class);

	public Pcr300SerialPortEventListener(SerialCardAndIButtonReader serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
		super(serialCardAndIButtonReader, serialPort);
	}

	@Override
	public void serialEvent(SerialPortEvent serialPortEvent) {
		if (serialPortEvent.getEventType() != SerialPortEvent.DATA_AVAILABLE) return;
		try {
			String line = readLineFromStream();
			if (line.length() == 1 && line.charAt(0) == '\u001b') return; // ignore a lone ESC character
			if (!line.isEmpty() && line.charAt(0) == '\u0002') line = line.substring(1);
			line = line.replaceAll("\n", "");
			line = line.replaceAll("\r", "");
			LOG.info("Read: " + line);
			MgWidgetUtils.stopScreensaver(); // card reader started working - aborting screensaver
			processLine(line);
		}
		catch (IOException e) {
			LOG.warn(e);
		}
	}

}
