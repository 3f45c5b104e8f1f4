/*
 * Relays card numbers from a serial RFID reader to SerialCardAndIButtonReaderListeners as RFID
 * reads. The first getInstance call creates the single instance, attaches a
 * ColumbusRfidReaderSerialPortEventListener to the given port and sends the command that starts
 * card listening; that listener calls back into fireRfidCardSwiped.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.device.cardreader.CardSwipedEvent;

public class ColumbusRfidDevice {

	private static final Logger LOG = Logger.getLogger(ColumbusRfidDevice.class); 
	
	private EventListenerList listenerList = new EventListenerList();
	
	private static ColumbusRfidDevice instance;

	private void createSerialPortEventListener(SerialPort serialPort) {
		try {
			SerialPortEventListener serialPortEventListener = new ColumbusRfidReaderSerialPortEventListener(this, serialPort);
			// Attached before the start command is written so the reader's acknowledgement line is
			// caught.
			serialPort.addEventListener(serialPortEventListener);
			// listening to RFID cards
			serialPort.getOutputStream().write("CMD_OC_ON\n".getBytes());
		} catch (Exception ex) {
			// The instance is kept even after a failure, but it then never receives card data.
			LOG.error("Could not initialize ColumbusRfidReader!", ex);
		}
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
	 * Listeners are called directly on the thread delivering the line, with no hop to the event
	 * queue.
	 */
	protected void fireRfidCardSwiped(String data) {
		for (SerialCardAndIButtonReaderListener listener : getSerialCardAndIButtonReaderListeners()) {
			listener.rfidCardRead(data, CardSwipedEvent.Source.RFID);
		}
	}
	
	/**
	 * The port is used only on the first call; later calls ignore their argument.
	 */
	public static ColumbusRfidDevice getInstance(SerialPort serialPort) {
		if (instance == null) {
			instance = new ColumbusRfidDevice();
			instance.createSerialPortEventListener(serialPort);
		}
		return instance;
	}
}
