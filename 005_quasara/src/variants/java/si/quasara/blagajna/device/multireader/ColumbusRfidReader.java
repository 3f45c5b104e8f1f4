/*
 * Opens a Columbus RFID reader on the serial port named in configuration, switches it into
 * tag-reading mode and relays each validated card number to registered listeners. getInstance
 * creates the one shared reader on its first call, and the constructor does all the port setup, so
 * a missing or failing port is only logged and leaves a reader that never fires. The device's
 * replies are parsed by ColumbusRfidReaderSerialPortEventListener, which calls back into
 * fireRfidCardSwiped.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;

/**
 * Reads RFID cards with a Columbus reader connected over a serial port interface.
 */
public class ColumbusRfidReader {

	private static final Logger LOG = Logger.getLogger(ColumbusRfidReader.class);

	private static ColumbusRfidReader instance;

	private EventListenerList listenerList = new EventListenerList();

	public ColumbusRfidReader() {
		initComPort();
	}

	private void initComPort() {
		String comPort = Configuration.getProperty("ColumbusRfidReader.ComPort");
		// A missing key disables the reader entirely: no port is opened, and listeners added later
		// are kept but never called.
		if (comPort == null) {
			LOG.info("No COM port specified in conf file. ColumbusRfidReader will NOT be initialized!");
		}
		else {
			try {
				// Unlike SerialCardAndIButtonReader, these line settings are fixed rather than
				// read from configuration. Parity 0 is gnu.io's PARITY_NONE, and the timeout is
				// how many milliseconds open waits for the port.
				int baudRate = 115200;
				int dataBits = 8;
				int stopBits = 1;
				int parity = 0;
				int timeout = 10000;
				LOG.info("Initializing ColumbusRfidReader comPort=" + comPort + "; baudRate=" + baudRate + "; dataBits=" + dataBits + "; stopBits=" + stopBits + "; parity=" + parity + "; timeout=" + timeout);
				SerialPort serialPort = openSerialPort(comPort, baudRate, dataBits, stopBits, parity, timeout);
				SerialPortEventListener serialPortEventListener = new ColumbusRfidReaderSerialPortEventListener(this, serialPort);
				// The listener is attached before the start command is written, so the reader's
				// ACK or NAK reply is already caught.
				serialPort.addEventListener(serialPortEventListener);
				// Asks the reader to start reporting tags. Its answers arrive as ACK_CMD_OC_ON or
				// NAK_CMD_OC_ON, and later as EVT_OC_READ lines.
				serialPort.getOutputStream().write("CMD_OC_ON\n".getBytes());
			}
			catch (Exception ex) {
				LOG.error("Could not initialize ColumbusRfidReader", ex);
			}
		}
	}

	private SerialPort openSerialPort(String comPort, int baudRate, int dataBits, int stopBits, int parity, int timeout) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException {
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);
		SerialPort serialPort = (SerialPort)portId.open("CardReader", timeout);
		serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		serialPort.enableReceiveThreshold(1);
		// Data-available notification must be on, otherwise serialEvent never sees DATA_AVAILABLE
		// and no line is read.
		serialPort.notifyOnDataAvailable(true);
		return serialPort;
	}

	public void addSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener listener) {
		listenerList.add(SerialCardAndIButtonReaderListener.class, listener);
	}

	public void removeSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener listener) {
		listenerList.remove(SerialCardAndIButtonReaderListener.class, listener);
	}

	private SerialCardAndIButtonReaderListener[] getSerialCardAndIButtonReaderListeners() {
		return listenerList.getListeners(SerialCardAndIButtonReaderListener.class);
	}

	/**
	 * Loops over a fresh array from EventListenerList, so adding or removing a listener during
	 * delivery does not change the current loop.
	 */
	protected void fireRfidCardSwiped(String data) {
		for (SerialCardAndIButtonReaderListener listener : getSerialCardAndIButtonReaderListeners()) {
			listener.rfidCardRead(data);
		}
	}

	public static ColumbusRfidReader getInstance() {
		if (instance == null) {
			instance = new ColumbusRfidReader();
		}
		return instance;
	}

}
