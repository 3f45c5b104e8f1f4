/*
 * Reads cards and iButtons from one serial port and forwards each read to registered listeners.
 * Construction reads the port settings from Configuration, opens the port and attaches a
 * device-specific SerialPortEventListener chosen by the Device property. That listener is handed
 * this object and reports reads back through the protected fire methods, each of which loops over
 * a snapshot of the listeners. getInstance keeps one shared reader, created on first use. Port
 * failures are logged rather than thrown, so a reader that failed to open never fires.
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
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

public class SerialCardAndIButtonReader {

    private static final Logger LOG = Logger.getLogger(SerialCardAndIButtonReader.class);

    private EventListenerList listenerList = new EventListenerList();

    private static SerialCardAndIButtonReader instance;

    /**
     * Opens the port immediately, and initComPort logs any failure, so construction itself does
     * not fail on port errors.
     */
    public SerialCardAndIButtonReader() {
            initComPort();
    }

    private void initComPort() {
        String comPort = Configuration.getProperty("SerialCardAndIButtonReader.ComPort");
        // Without a ComPort entry, no port is opened and no listener is attached, so registered
        // listeners never receive events.
        if (comPort == null) {
            LOG.info("No COM port specified in conf file. SerialCardAndIButtonReader will NOT be initialized!");
            return;
        }
        try {
            // Each missing property takes its own default: IMI300 at 9600 baud, 8 data bits, one
            // stop bit, even parity, and a 10000 ms open timeout.
            String device = Configuration.getProperty("SerialCardAndIButtonReader.Device", "IMI300");
            int baudRate = Configuration.getIntProperty("SerialCardAndIButtonReader.BaudRate", 9600);
            int dataBits = Configuration.getIntProperty("SerialCardAndIButtonReader.DataBits", 8);
            int stopBits = Configuration.getIntProperty("SerialCardAndIButtonReader.StopBits", SerialPort.STOPBITS_1);
            int parity = Configuration.getIntProperty("SerialCardAndIButtonReader.Parity", SerialPort.PARITY_EVEN);
            int timeout = Configuration.getIntProperty("SerialCardAndIButtonReader.Timeout", 10000);
            LOG.info("Initializing: device=" + device + "; comPort=" + comPort + "; baudRate=" + baudRate
                     + "; dataBits=" + dataBits + "; stopBits=" + stopBits + "; parity=" + parity
                     + "; timeout=" + timeout);
            SerialPort serialPort = openSerialPort(comPort, baudRate, dataBits, stopBits, parity, timeout);
            // If the listener cannot be built or attached, the already opened port is closed
            // before rethrowing, so it is not left held.
            try {
                SerialPortEventListener serialPortEventListener = createSerialPortEventListener(device, serialPort);        
                serialPort.addEventListener(serialPortEventListener);
            } catch (Exception ex) {
                serialPort.close();
                throw ex;
            }
        } catch (Exception ex) {
            LOG.error("Could not initialize SerialCardAndIButtonReader", ex);
        }
    }

    /**
     * Rethrowing the caught Exception compiles because Java's precise rethrow narrows it to the
     * checked exceptions this method declares.
     */
    private SerialPort openSerialPort(String comPort, int baudRate, int dataBits, int stopBits, int parity, int timeout) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException {
        CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);
        SerialPort serialPort = (SerialPort) portId.open("CardReader", timeout);
        try {
            serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            // A threshold of one byte together with data-available notification makes the attached
            // listener run as soon as any byte arrives.
            serialPort.enableReceiveThreshold(1);
            serialPort.notifyOnDataAvailable(true);        
        } catch (Exception ex) {
            serialPort.close();
            throw ex;
        }
        return serialPort;
    }

    private SerialPortEventListener createSerialPortEventListener(String device, SerialPort serialPort) throws IOException {
        // Columbus and Addimat share a handler, as do PCR300 and TWN4_DOMEL. Any other value,
        // including a misspelled name, falls to the generic handler.
        if ("IMI300".equals(device)) {
            return new Imi300SerialPortEventListener(this, serialPort);
        } else if ("Columbus".equals(device) || "Addimat".equals(device)) {
             return new ColumbusSerialPortEventListener(this, serialPort);
        } else if ("TWN4".equals(device)) {
            return new Twn4SerialPortEventListener(this, serialPort);
        } else if ("PCR300".equals(device) || "TWN4_DOMEL".equals(device)) {
            return new Pcr300SerialPortEventListener(this, serialPort);
        } else {
            return new GenericSerialPortEventListener(this, serialPort);
        }
    }

    public void addSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener l) {
        listenerList.add(SerialCardAndIButtonReaderListener.class, l);
    }

    public void removeSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener l) {
        listenerList.remove(SerialCardAndIButtonReaderListener.class, l);
    }

    protected void fireMagneticStripeCardRead(String data) {
        for (SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            l.magneticStripeCardRead(data);
        }
    }

    protected void fireSmartCardRead(String data) {
        for (SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            l.smartCardRead(data);
        }
    }

    /**
     * EventListenerList returns a new array, so a listener added or removed during a fire loop
     * takes effect only on the next event.
     */
    private SerialCardAndIButtonReaderListener[] getSerialCardAndIButtonReaderListeners() {
        return listenerList.getListeners(SerialCardAndIButtonReaderListener.class);
    }

    protected void fireRfidCardSwiped(String data) {
        for (SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            String cardData = data;
            // For a Klub300 or Vivo default party, the data is passed through
            // StringUtils.cutAtStart with 2 before delivery. Every RFID read is tagged with the
            // IBUTTON source whatever device produced it.
            if (Party.defaultParty().isKlub300() || Party.defaultParty().isVivo()) {
                cardData = StringUtils.cutAtStart(data, 2);
            }
            l.rfidCardRead(cardData, CardSwipedEvent.Source.IBUTTON);
        }
    }

    protected void fireIButtonInserted(String uid) {
        for (SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            l.iButtonInserted(uid);
        }
    }

    protected void fireIButtonRemoved() {
        for (SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            l.iButtonRemoved();
        }
    }

    /**
     * Creates the reader, and so opens the port, on the first call only; later calls return that
     * same object.
     */
    public static SerialCardAndIButtonReader getInstance() {
        if (instance == null) {
            instance = new SerialCardAndIButtonReader();
        }
        return instance;
    }
}
