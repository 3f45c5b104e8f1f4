/*
 * Delivers card and iButton readings from serial readers to registered application listeners. The
 * two create methods pick a reader-specific SerialPortEventListener by device type, falling back
 * to GenericSerialPortEventListener, and attach it to the port. That listener then calls the
 * protected fire methods, and each fire method passes the data to every
 * SerialCardAndIButtonReaderListener in listenerList. getInstance creates one shared object on its
 * first call, so all reader types feed the same listener list.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.util.TooManyListenersException;

import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.workstation.data.CardReaderType;
import si.quasara.blagajna.common.workstation.data.IButtonReaderType;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

public class SerialCardAndIButtonDevice {

    /**
     * Holds listeners keyed by SerialCardAndIButtonReaderListener.class. getListeners returns a
     * new array, so listeners added or removed while an event is being fired do not change the
     * array being iterated.
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     *
     * @param device
     * @param serialPort
     * @throws IOException
     * @throws java.util.TooManyListenersException
     */
    public void createCardReaderEventListener(CardReaderType device, SerialPort serialPort) throws IOException, TooManyListenersException {
        // The selected listener keeps a reference to this device so that parsed lines come back
        // through the fire methods below. device must be non-null because equals is called on it.
        SerialPortEventListener  serialPortEventListener = null;
        if(device.equals(CardReaderType.PCR300)) {
            serialPortEventListener = new Pcr300SerialPortEventListener(this, serialPort);
        }
        else if(device.equals(CardReaderType.TWN4)) {
            serialPortEventListener = new Twn4SerialPortEventListener(this, serialPort);
        }
        else if(device.equals(CardReaderType.SALTO)) {
            serialPortEventListener = new SaltoSerialPortEventListener(this, serialPort);
        }
        else {
            // Any CardReaderType other than the three listed gets the generic listener, so a new
            // type works without a branch but without model-specific parsing.
            serialPortEventListener = new GenericSerialPortEventListener(this, serialPort);
        }
        // A gnu.io SerialPort accepts only one event listener. Attaching a second one to the same
        // port throws TooManyListenersException, so a port can serve either card reading or
        // iButton reading, not both.
        serialPort.addEventListener(serialPortEventListener);
    }

    /**
     *
     * @param device
     * @param serialPort
     * @throws IOException
     * @throws java.util.TooManyListenersException
     */
    public void createIButtonEventListener(IButtonReaderType device, SerialPort serialPort) throws IOException, TooManyListenersException {
        SerialPortEventListener  serialPortEventListener = null;
        if(device.equals(IButtonReaderType.IMI300)) {
            serialPortEventListener = new Imi300SerialPortEventListener(this, serialPort);
        }
        else if(device.equals(IButtonReaderType.COLUMBUS)) {
            serialPortEventListener = new ColumbusSerialPortEventListener(this, serialPort);
        }
        else {
            // As with card readers, any IButtonReaderType not listed falls back to the generic
            // listener.
            serialPortEventListener = new GenericSerialPortEventListener(this, serialPort);
        }
        serialPort.addEventListener(serialPortEventListener);
    }

    /**
     *
     * @param l
     */
    public void addSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener l) {
        listenerList.add(SerialCardAndIButtonReaderListener.class, l);
    }

    /**
     *
     * @param l
     */
    public void removeSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener l) {
        listenerList.remove(SerialCardAndIButtonReaderListener.class, l);
    }
    
    /**
     * 
     * @param data
     */
    protected void fireMagneticStripeCardRead(String data) {
        for(SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            l.magneticStripeCardRead(data);
        }
    }

    /**
     *
     * @param data
     */
    protected void fireSmartCardRead(String data) {
        for(SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            l.smartCardRead(data);
        }
    }
    
    private SerialCardAndIButtonReaderListener[] getSerialCardAndIButtonReaderListeners() {
        return listenerList.getListeners(SerialCardAndIButtonReaderListener.class);        
    }

    /**
     *
     * @param data
     */
    protected void fireRfidCardSwiped(String data) {
        // The data is reassigned from the original on every pass, so the trimming is never applied
        // twice. Each listener receives the same value.
        for(SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            String cardData = data;
            // Some installations need the first two characters of the card ID stripped
            if(Party.defaultParty().isKlub300() || Party.defaultParty().isVivo() || Party.defaultParty().isMenzaADK()) {
                cardData = StringUtils.cutAtStart(data, 2);
            }
            l.rfidCardRead(cardData, CardSwipedEvent.Source.IBUTTON);
        }
    }

    /**
     * 
     * @param uid 
     */
    protected void fireIButtonInserted(String uid) {
        for(SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            l.iButtonInserted(uid);
        }
    }

    protected void fireIButtonRemoved() {
        for(SerialCardAndIButtonReaderListener l : getSerialCardAndIButtonReaderListeners()) {
            l.iButtonRemoved();
        }
    }
    
    /**
     * Created lazily by getInstance and never reset, so every caller shares one listener list.
     */
    private static SerialCardAndIButtonDevice instance = null;

    /**
     * The first call creates the instance and every later call returns that same object. The
     * declared exceptions are not thrown by this body.
     */
    public static SerialCardAndIButtonDevice getInstance() throws IOException, TooManyListenersException  {
        if(instance == null) {
            instance = new SerialCardAndIButtonDevice();
        }
        return instance;
    }
}
