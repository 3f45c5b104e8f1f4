/*
 * Opens the serial port named by the ColumbusRfidReader.ComPort setting, attaches a
 * ColumbusRfidReaderSerialPortEventListener that receives this reader and the port, and writes a
 * command to the device. fireRfidCardSwiped passes a read to each registered listener, tagged as
 * an RFID source. getInstance creates one shared instance on first use, although the constructor
 * is also public. If the setting is missing, no port is opened; if opening fails, the error is
 * logged. Either way listeners never receive a read.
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
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;

/**
 * Proxy rfid bralnik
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
		if (comPort == null) {
			LOG.info("No COM port specified in conf file. ColumbusRfidReader will NOT be initialized!");
			return;
		}
		try {
			// Line settings are fixed in code: 115200 baud, 8 data bits, 1 stop bit, no parity.
			// The 10000 ms timeout is how long open waits for another owner to release the port.
			int baudRate = 115200;
			int dataBits = SerialPort.DATABITS_8;
			int stopBits = SerialPort.STOPBITS_1;
			int parity = SerialPort.PARITY_NONE;
			int timeout = 10000;
			LOG.info("Initializing ColumbusRfidReader comPort=" + comPort + "; baudRate=" + baudRate + "; dataBits=" + dataBits + "; stopBits=" + stopBits + "; parity=" + parity + "; timeout=" + timeout);
			SerialPort serialPort = openSerialPort(comPort, baudRate, dataBits, stopBits, parity, timeout);
			SerialPortEventListener serialPortEventListener = new ColumbusRfidReaderSerialPortEventListener(this, serialPort);
			// The event listener is attached before the command is written, so a reply that
			// arrives at once still raises an event.
			serialPort.addEventListener(serialPortEventListener);
			serialPort.getOutputStream().write("CMD_OC_ON\n".getBytes());
		} catch (Exception ex) {
			// Any failure, including a missing or busy port, is only logged, and the constructor
			// still returns normally.
			LOG.error("Could not initialize ColumbusRfidReader", ex);
		}
	}

	private SerialPort openSerialPort(String comPort, int baudRate, int dataBits, int stopBits, int parity, int timeout) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException {
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);
		// "CardReader" is the owner name the port is registered under while it is open.
		SerialPort serialPort = (SerialPort)portId.open("CardReader", timeout);
		serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		// A receive threshold of 1 lets reads return as soon as one byte arrives, and
		// data-available notification makes the port call the listener when input is waiting.
		serialPort.enableReceiveThreshold(1);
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
		SerialCardAndIButtonReaderListener[] listeners = listenerList.getListeners(SerialCardAndIButtonReaderListener.class);
		return listeners;
	}

	protected void fireRfidCardSwiped(String data) {
		for (SerialCardAndIButtonReaderListener listener : getSerialCardAndIButtonReaderListeners()) {
			listener.rfidCardRead(data, CardSwipedEvent.Source.RFID);
		}
	}

	public static ColumbusRfidReader getInstance() {
		if (instance == null) {
			instance = new ColumbusRfidReader();
		}
		return instance;
	}
}
