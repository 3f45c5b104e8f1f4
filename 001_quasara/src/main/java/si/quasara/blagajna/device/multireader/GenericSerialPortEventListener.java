/*
 * Base serial listener for card and iButton readers. On each data-available event it reads the
 * bytes waiting on the port as one string, logs it, stops the screensaver and passes it to
 * processLine. By default that reports the whole text as an RFID card read. Subclasses override
 * processLine, or serialEvent as well, to parse other formats.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import si.quasara.common.gui.mgwidget.MgWidgetUtils;

class GenericSerialPortEventListener implements SerialPortEventListener {

	private static final Logger LOG = Logger.getLogger(GenericSerialPortEventListener.class); 
	
	private InputStream in;
	
	protected SerialCardAndIButtonDevice serialCardAndIButtonReader;
	
	public GenericSerialPortEventListener(SerialCardAndIButtonDevice serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
		this.serialCardAndIButtonReader = serialCardAndIButtonReader;
	    in = serialPort.getInputStream();
	}
	
	@Override
	public void serialEvent(SerialPortEvent serialPortEvent) {
		// Other serial events, such as line-state changes, are ignored.
		if (serialPortEvent.getEventType() != SerialPortEvent.DATA_AVAILABLE) {
			return;
		}
		
		try {
			// Read the data from the serial port
			String line = readLineFromStream();
			
			LOG.info("Read: " + line);
			MgWidgetUtils.stopScreensaver();
			processLine(line);

		} catch (IOException e) {
			// A read failure drops this event; the next data-available event starts a fresh read.
			LOG.warn(e);
		}
	}
	
	/**
	 * Ends a line at a pause in transmission rather than at a newline: when nothing is waiting it
	 * sleeps 50 ms, and returns if still nothing. A message with a longer gap is split in two, and
	 * each byte becomes one char.
	 */
	protected String readLineFromStream() throws IOException {
		StringBuilder sbuf = new StringBuilder();
		while (true) {
			if (in.available() == 0) {
				// wait a little for more data to arrive
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					// ignored
				}
			}
			
			int ch;
			// Also stops at end of stream.
			if (in.available() == 0 || (ch = in.read()) == -1) {
				return sbuf.toString();
			}
			sbuf.append((char) ch);
		}
	}
	
	/**
	 * Parses the data from multi reader and fires corresponding events.
	 */
	protected void processLine(String line) {
		serialCardAndIButtonReader.fireRfidCardSwiped(line);
	}
}
