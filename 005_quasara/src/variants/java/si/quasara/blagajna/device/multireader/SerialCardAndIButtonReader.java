/*
 * Opens the card and iButton reader on the configured serial port, picks a device-specific
 * listener that turns incoming data into events, and delivers those events to registered
 * SerialCardAndIButtonReaderListener objects. getInstance builds the one shared instance on its
 * first call. The constructor does all the port setup, so a failure is only logged and leaves a
 * reader that never fires. The per-device listeners call the protected fire methods here, each of
 * which loops over a fresh listener array.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

/**
 * Reads magnetic stripe cards, smart cards and iButton keys.
 * IMI300 is a device which has a serial port interface.
 */
public class SerialCardAndIButtonReader {

	private static final Logger LOG = Logger.getLogger(SerialCardAndIButtonReader.class);

	private static SerialCardAndIButtonReader instance;

	private EventListenerList listenerList = new EventListenerList();

	public SerialCardAndIButtonReader() {
		initComPort();
	}

	private void initComPort() {
		String comPort = Configuration.getProperty("SerialCardAndIButtonReader.ComPort");
		if (comPort == null) {
			LOG.info("No COM port specified in conf file. SerialCardAndIButtonReader will NOT be initialized!");
		}
		else {
			try {
				// Device and line settings come from configuration, with defaults of IMI300, 9600
				// baud, 8 data bits, 1 stop bit, parity 2 (gnu.io's PARITY_EVEN) and a 10000 ms
				// open timeout.
				String device = Configuration.getProperty("SerialCardAndIButtonReader.Device", "IMI300");
				int baudRate = Configuration.getIntProperty("SerialCardAndIButtonReader.BaudRate", 9600);
				int dataBits = Configuration.getIntProperty("SerialCardAndIButtonReader.DataBits", 8);
				int stopBits = Configuration.getIntProperty("SerialCardAndIButtonReader.StopBits", 1);
				int parity = Configuration.getIntProperty("SerialCardAndIButtonReader.Parity", 2);
				int timeout = Configuration.getIntProperty("SerialCardAndIButtonReader.Timeout", 10000);
				LOG.info("Initializing: device=" + device + "; comPort=" + comPort + "; baudRate=" + baudRate +
					"; dataBits=" + dataBits + "; stopBits=" + stopBits + "; parity=" + parity + "; timeout=" + timeout);
				SerialPort serialPort = openSerialPort(comPort, baudRate, dataBits, stopBits, parity, timeout);
				// If the listener cannot be built or attached, the port that is already open is
				// closed before the error is rethrown and logged, so the port is not left held.
				try {
					SerialPortEventListener serialPortEventListener = createSerialPortEventListener(device, serialPort);
					serialPort.addEventListener(serialPortEventListener);
				}
				catch (Exception ex) {
					serialPort.close();
					throw ex;
				}
			}
			catch (Exception ex) {
				LOG.error("Could not initialize SerialCardAndIButtonReader", ex);
			}
		}
	}

	private SerialPort openSerialPort(String comPort, int baudRate, int dataBits, int stopBits, int parity, int timeout)
			throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException {
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);
		SerialPort serialPort = (SerialPort)portId.open("CardReader", timeout);
		// Closing the port when a setting is rejected releases the port that open has just
		// claimed.
		try {
			serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			serialPort.enableReceiveThreshold(1);
			serialPort.notifyOnDataAvailable(true);
		}
		catch (UnsupportedCommOperationException ex) {
			serialPort.close();
			throw ex;
		}
		return serialPort;
	}

	/**
	 * Matching is exact and case-sensitive. Columbus and Addimat share one listener, and any other
	 * name, including a misspelled one, falls back to the generic listener, which forwards raw
	 * data as an RFID read.
	 */
	private SerialPortEventListener createSerialPortEventListener(String device, SerialPort serialPort) throws IOException {
		if ("IMI300".equals(device)) {
			return new Imi300SerialPortEventListener(this, serialPort);
		}
		else if ("Columbus".equals(device) || "Addimat".equals(device)) {
			return new ColumbusSerialPortEventListener(this, serialPort);
		}
		else if ("TWN4".equals(device)) {
			return new Twn4SerialPortEventListener(this, serialPort);
		}
		else if ("PCR300".equals(device)) {
			return new Pcr300SerialPortEventListener(this, serialPort);
		}
		else {
			return new GenericSerialPortEventListener(this, serialPort);
		}
	}

	public void addSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener listener) {
		listenerList.add(SerialCardAndIButtonReaderListener.class, listener);
	}

	public void removeSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener listener) {
		listenerList.remove(SerialCardAndIButtonReaderListener.class, listener);
	}

	protected void fireMagneticStripeCardRead(String data) {
		for (SerialCardAndIButtonReaderListener listener : getSerialCardAndIButtonReaderListeners()) {
			listener.magneticStripeCardRead(data);
		}
	}

	protected void fireSmartCardRead(String data) {
		for (SerialCardAndIButtonReaderListener listener : getSerialCardAndIButtonReaderListeners()) {
			listener.smartCardRead(data);
		}
	}

	private SerialCardAndIButtonReaderListener[] getSerialCardAndIButtonReaderListeners() {
		return listenerList.getListeners(SerialCardAndIButtonReaderListener.class);
	}

	/**
	 * The card data is worked out again from the original for each listener. When the default
	 * party is Klub300 it goes through StringUtils.cutAtStart(data, 2); otherwise it is passed on
	 * unchanged.
	 */
	protected void fireRfidCardSwiped(String data) {
		for (SerialCardAndIButtonReaderListener listener : getSerialCardAndIButtonReaderListeners()) {
			String cardData = data;
			if (Party.defaultParty().isKlub300()) cardData = StringUtils.cutAtStart(data, 2);
			listener.rfidCardRead(cardData);
		}
	}

	protected void fireIButtonInserted(String uid) {
		for (SerialCardAndIButtonReaderListener listener : getSerialCardAndIButtonReaderListeners()) {
			listener.iButtonInserted(uid);
		}
	}

	protected void fireIButtonRemoved() {
		for (SerialCardAndIButtonReaderListener listener : getSerialCardAndIButtonReaderListeners()) {
			listener.iButtonRemoved();
		}
	}

	/**
	 * The first call runs the whole port setup in the constructor, and later calls return the same
	 * object even if that setup failed.
	 */
	public static SerialCardAndIButtonReader getInstance() {
		if (instance == null) {
			instance = new SerialCardAndIButtonReader();
		}
		return instance;
	}

}
