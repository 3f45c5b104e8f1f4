package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Base class for serial port event listeners handling a known external device.
 */
public abstract class ExternalDeviceSerialPortEventListener implements SerialPortEventListener {

	private boolean logEveryReceivedLine = true;

	public final static Logger LOG = Logger.getLogger(ExternalDeviceSerialPortEventListener.class);

	private BufferedReader in;

	public ExternalDeviceSerialPortEventListener(SerialPort serialPort) throws IOException {
		if (serialPort != null) {
			in = new BufferedReader(new InputStreamReader(new BufferedInputStream(serialPort.getInputStream())));
		}
	}

	@Override
	public void serialEvent(SerialPortEvent serialPortEvent) {
		if (serialPortEvent.getEventType() != SerialPortEvent.DATA_AVAILABLE) return;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (logEveryReceivedLine) {
					LOG.info("Read: " + line);
				}
				MgWidgetUtils.stopScreensaver(); // card reader started working - aborting screensaver
				if (line.contains("\u0000")) {
					LOG.warn("Line received from serial port contained a 0x00 character.");
				}
				else {
					processLine(line);
				}
			}
		}
		catch (IOException e) {
			LOG.warn(e);
		}
	}

	protected abstract void processLine(String line);

	public void setLogEveryReceivedLine(boolean logEveryReceivedLine) {
		this.logEveryReceivedLine = logEveryReceivedLine;
	}

}
