package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Generic serial port event listener. Only informs {@link SerialCardAndIButtonReader instance}
 * that a card was read, leaving out any processing of stream contents.
 */
class GenericSerialPortEventListener implements SerialPortEventListener {

	private static final Logger LOG = Logger.getLogger(GenericSerialPortEventListener.class);

	private InputStream in;

	private SerialCardAndIButtonReader serialCardAndIButtonReader;

	public GenericSerialPortEventListener(SerialCardAndIButtonReader serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
		this.serialCardAndIButtonReader = serialCardAndIButtonReader;
		this.in = serialPort.getInputStream();
	}

	/**
	 * Everything available is read as one string with no line splitting. An empty string is still
	 * passed to processLine.
	 */
	@Override
	public void serialEvent(SerialPortEvent serialPortEvent) {
		if (serialPortEvent.getEventType() != SerialPortEvent.DATA_AVAILABLE) return;
		try {
			String line = readLineFromStream();
			LOG.info("Read: " + line);
			MgWidgetUtils.stopScreensaver(); // card reader started working - aborting screensaver
			processLine(line);
		}
		catch (IOException e) {
			LOG.warn(e);
		}
	}

	/**
	 * Reads everything currently available from the InputStream, waiting briefly whenever
	 * no data is available yet (0x0A and 0x0D are NOT treated as line terminators).
	 * If nothing is read at all, returns a String with a length of 0.
	 * @throws IOException when stream can't be read
	 */
	protected String readLineFromStream() throws IOException {
		StringBuilder sbuf = new StringBuilder();
		while (true) {
			// The 50 ms pause lets the rest of a burst arrive. A longer gap splits the data across
			// separate events. An interrupt is swallowed, which clears the thread's interrupt
			// flag.
			if (in.available() == 0) {
				try {
					Thread.sleep(50);
				}
				catch (InterruptedException e) {
					// ignore
				}
			}
			int ch;
			if (in.available() == 0 || (ch = in.read()) == -1) break;
			// Each byte becomes a char with the same code (0-255), without charset decoding.
			sbuf.append((char)ch);
		}
		return sbuf.toString();
	}

	/**
	 * Subclasses can override this method to implement special processing logic.
	 */
	protected void processLine(String line) {
		// By default the whole string counts as an RFID read.
		serialCardAndIButtonReader.fireRfidCardSwiped(line);
	}

}
