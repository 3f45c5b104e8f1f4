/*
 * Singleton that turns card reads from a keyboard wedge or a serial reader into CardSwipedEvents,
 * which are delivered on the AWT event thread to registered CardReaderListeners. The constructor
 * registers with the KeyboardWedge under the ESC, C key sequence. Then, if the workstation has a
 * card reader type and device initialisation is on, it opens the port through initComPort and
 * attaches an inner listener to the matching reader singleton. Wedge data arrives through process
 * and serial reads through the inner listener; both end in fireCardSwiped, which stops at the
 * first listener that consumes the event. The enabled flag gates only wedge input and the
 * development-mode simulation shortcut.
 */
package si.quasara.blagajna.device.cardreader;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.SerialPortDevice;
import si.quasara.blagajna.device.multireader.Acr122NfcReader;
import si.quasara.blagajna.device.multireader.ColumbusRfidDevice;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonDevice;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReaderListener;
import si.quasara.common.KeyboardWedge;
import si.quasara.common.KeyboardWedgePlugin;

public class CardReader extends SerialPortDevice implements KeyboardWedgePlugin {

    private static final Logger LOG = Logger.getLogger(CardReader.class);

    /**
     * Created by getInstance on its first call; every later call returns the same object.
     */
    private static CardReader instance;

    /**
     * Checked only by process and processSpecial, so reads from the serial reader are still fired
     * while this is false.
     */
    private boolean enabled = true;

    private EventListenerList listenerList = new EventListenerList();

    /**
     * The KeyEvent constructor needs a non-null source component, because a null source makes the
     * event constructor throw IllegalArgumentException.
     */
    private static final Component DUMMY_SOURCE = new JTextField();

    /**
     * Each key is modelled as a pressed, typed and released triple, with the typed event carrying
     * VK_UNDEFINED and an unknown location as AWT does for KEY_TYPED. This list is registered with
     * the KeyboardWedge as this plugin's activation sequence.
     */
    public static final KeyEvent[] WEDGE_ACTIVATION_SEQUENCES = {
            // ESC
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0,
                    KeyEvent.VK_ESCAPE, (char)KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0,
                    KeyEvent.VK_UNDEFINED, (char)KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_UNKNOWN),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0,
                    KeyEvent.VK_ESCAPE, (char)KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
            // C
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0,
                    KeyEvent.VK_C, 'c', KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0,
                    KeyEvent.VK_UNDEFINED, 'c', KeyEvent.KEY_LOCATION_UNKNOWN),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0,
                    KeyEvent.VK_C, 'c', KeyEvent.KEY_LOCATION_STANDARD)
        };

    private CardReader() {

        // Registration comes before the reader type check, so wedge input is handled even on
        // workstations with no serial card reader configured.
        KeyboardWedge.getInstance().registerPlugin(Arrays.asList(WEDGE_ACTIVATION_SEQUENCES), this);

        if (Workstation.currentWorkstation().getCardReaderType() == null) {
            return;
        }

        try {

            if (Application.isInitDevices()) {

                // initComPort logs its own errors instead of throwing them, so serialPort may
                // still be null when the switch below passes it on.
                initComPort("CardReader", Workstation.currentWorkstation().getCardReaderPort(),
                        Workstation.currentWorkstation().getCardReaderType().getComPortSetting(),
                        Workstation.currentWorkstation().getCardReaderType().getType());

                // register serial port listener
                MySerialCardAndIButtonReaderListener listener = new MySerialCardAndIButtonReaderListener();

                // The ACR122 reader is not given serialPort, while Columbus and every other type
                // receive it.
                switch (Workstation.currentWorkstation().getCardReaderType()) {

                    case ACR122:
                        Acr122NfcReader.getInstance().addSerialCardAndIButtonReaderListener(listener);
                        break;

                    case COLUMBUS:
                        ColumbusRfidDevice.getInstance(serialPort).addSerialCardAndIButtonReaderListener(listener);
                        break;

                    default:
                        // For generic types the device first builds a port listener for this
                        // reader type, and only then is our listener added to it.
                        SerialCardAndIButtonDevice.getInstance().createCardReaderEventListener(
                                Workstation.currentWorkstation().getCardReaderType(), serialPort);
                        SerialCardAndIButtonDevice.getInstance().addSerialCardAndIButtonReaderListener(listener);
                        break;
                }

            } else {
                LOG.info("Card reader not initialized due to init.devices setting.");
            }
        } catch (Exception ex) {
            LOG.error("Could not initialize Card reader", ex);
        }
    }

    /**
     * Called by the KeyboardWedge with the captured characters; the data is dropped while the
     * reader is disabled.
     */
    @Override
    public void process(String data) {

        if (isEnabled()) {
            LOG.info("Captured card swiped (" + data + ")");
            fireCardSwiped(data, CardSwipedEvent.Source.KEYBOARD_WEDGE);
        }
    }

    /**
     * Returns true only for the development-mode CTRL+SHIFT+F11 release, after scheduling the
     * simulation dialog; any other key, or any key while disabled, gives false.
     */
    @Override
    public boolean processSpecial(KeyEvent e) {

        if (!isEnabled()) {
            return false;
        }

        // only if development mode
        // only if CTRL + SHIFT + F11 released
        if (Application.isDevelopmentMode()
                && e.getID() == KeyEvent.KEY_RELEASED
                && e.getKeyCode() == KeyEvent.VK_F11
                && (e.getModifiers() & InputEvent.CTRL_MASK) != 0
                && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {

            // input dialog
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {

                    // The dialog is pre-filled with the last simulated code, which is saved back
                    // below so the next simulation offers it again.
                    String simulatedCardCode = Configuration.getProperty("SimulatedCardCode", "");

                    String cardCode = (String) JOptionPane.showInputDialog(null,
                            "Enter card code:",
                            "Simulate card swipe",
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            null,
                            simulatedCardCode);

                    // The dialog returns null when cancelled, in which case nothing is fired and
                    // the saved code is unchanged.
                    if (cardCode != null) {
                        Configuration.setProperty("SimulatedCardCode", cardCode);
                        fireCardSwiped(cardCode, CardSwipedEvent.Source.UNKNOWN);
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Posting to the event queue means listeners always run on the AWT event thread, even when a
     * serial reader calls this from its own thread. The event is built there, so the
     * party-specific code transformation also runs on that thread, and its UserException is thrown
     * there.
     */
    private void fireCardSwiped(final String code, final CardSwipedEvent.Source source) {

        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                LOG.info("Firing card swiped: " + code);
                CardSwipedEvent event = new CardSwipedEvent(code, source);
                // EventListenerList.getListeners returns the most recently added listener first,
                // so later registrations get the first chance to consume the event.
                for (CardReaderListener listener : listenerList.getListeners(CardReaderListener.class)) {
                    LOG.debug("Firing card swiped on " + listener);
                    listener.cardSwiped(event);

                    // Once a listener consumes the event, the remaining listeners never see it.
                    if (event.isConsumed()) {
                        LOG.debug("CardSwiped event was consumed");
                        break;
                    }
                }
            }
        });
    }

    /**
     * EventListenerList keeps duplicates, so adding the same listener twice makes it receive each
     * event twice until it is removed twice.
     */
    public void addCardReaderListener(CardReaderListener listener) {
        LOG.debug("Added CardReaderListener " + listener);
        listenerList.add(CardReaderListener.class, listener);
    }

    public void removeCardReaderListener(CardReaderListener listener) {
        LOG.debug("Removed CardReaderListener " + listener);
        listenerList.remove(CardReaderListener.class, listener);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static CardReader getInstance() {

        if (instance == null) {
            instance = new CardReader();
        }

        return instance;
    }

    /**
     * Magnetic stripe reads are fired with source MAGNETIC, and RFID reads keep the source given
     * by the reader. Smart card and iButton callbacks are empty, so they produce no event.
     */
    private class MySerialCardAndIButtonReaderListener implements SerialCardAndIButtonReaderListener {

        @Override
        public void magneticStripeCardRead(String data) {
            fireCardSwiped(data, CardSwipedEvent.Source.MAGNETIC);
        }

        @Override
        public void smartCardRead(String data) {
        }

        @Override
        public void iButtonInserted(String uid) {
        }

        @Override
        public void iButtonRemoved() {
        }

        @Override
        public void rfidCardRead(String data, CardSwipedEvent.Source source) {
            fireCardSwiped(data, source);
        }
    }
}
