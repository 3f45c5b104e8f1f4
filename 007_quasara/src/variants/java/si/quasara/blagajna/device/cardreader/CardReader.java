/*
 * Gathers card codes from a keyboard wedge and from the serial, RFID and NFC reader singletons,
 * and delivers them as CardSwipedEvents to registered listeners on the AWT event thread. The
 * single instance, built by getInstance, registers with KeyboardWedge under one activation
 * sequence chosen by configuration. It also attaches one shared inner listener to the three
 * readers. The enabled flag gates wedge input and the development-mode Ctrl+Shift+F11 simulation,
 * but reader callbacks call fireCardSwiped directly. Dispatch stops at the first listener that
 * consumes the event.
 */
package si.quasara.blagajna.device.cardreader;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.device.multireader.Acr122NfcReader;
import si.quasara.blagajna.device.multireader.ColumbusRfidReader;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReader;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReaderListener;
import si.quasara.common.KeyboardWedge;
import si.quasara.common.KeyboardWedgePlugin;

/**
 * Card reader handling class. Receives captured card codes from serial, RFID and NFC card readers and from
 * keyboard wedges, fires card swiped events for all captured card codes to all registered event listeners.
 */
public class CardReader implements KeyboardWedgePlugin {

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fields

    private static final Logger LOG = Logger.getLogger(CardReader.class);

    private static CardReader instance;

    /**
     * Starts true and is checked only by process and processSpecial; reader callbacks fire
     * whatever its value.
     */
    private boolean enabled = true;

    /**
     * Holds the CardReaderListener entries; fireCardSwiped reads them through getListeners.
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Serves only as the source of the template KeyEvents in the sequence table.
     */
    private static final Component DUMMY_SOURCE = new JTextField();
    /**
     * Indexed by the CardReaderWedgeActivationSequenceVersion setting, which defaults to 1. Index
     * 0 is an empty sequence, and index 1 is an Escape stroke followed by a lowercase c stroke. An
     * index outside 0..1 makes the constructor throw ArrayIndexOutOfBoundsException.
     */
    public static final KeyEvent[][] WEDGE_ACTIVATION_SEQUENCES = new KeyEvent[][] {
            /* Sequence 0 */
            {},
            /* Sequence 1 */
            {
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_UNKNOWN),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_C, 'c', KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'c', KeyEvent.KEY_LOCATION_UNKNOWN),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_C, 'c', KeyEvent.KEY_LOCATION_STANDARD)
            }
        };

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Object initialization methods

    private CardReader() {
        // Arrays.asList wraps the chosen array as a fixed-size list for registration; the setting
        // is read only here, so changing it later does not affect this instance.
        KeyboardWedge.getInstance().registerPlugin(Arrays.asList(WEDGE_ACTIVATION_SEQUENCES[Configuration.getIntProperty("CardReaderWedgeActivationSequenceVersion", 1)]), this);
        // One listener instance serves all three readers, so their reads all reach fireCardSwiped
        // through the same callbacks.
        MySerialCardAndIButtonReaderListener listener = new MySerialCardAndIButtonReaderListener();
        SerialCardAndIButtonReader.getInstance().addSerialCardAndIButtonReaderListener(listener);
        ColumbusRfidReader.getInstance().addSerialCardAndIButtonReaderListener(listener);
        Acr122NfcReader.getInstance().addSerialCardAndIButtonReaderListener(listener);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    @Override
    public void process(String data) {
        // While disabled, wedge data is dropped without logging or firing.
        if (isEnabled()) {
            LOG.info("Captured card swiped (" + data + ")");
            // Wedge input is always tagged KEYBOARD_WEDGE, whichever device produced it.
            fireCardSwiped(data, CardSwipedEvent.Source.KEYBOARD_WEDGE);
        }
    }

    @Override
    public boolean processSpecial(KeyEvent e) {
        // Returning false while disabled means the simulation shortcut is not taken.
        if (!isEnabled()) {
            return false;
        }
        // Matches only a KEY_RELEASED of F11 with Shift and Ctrl in its modifiers, and only in
        // development mode; the barcode shortcut reacts to F10 on press instead.
        if ( Application.isDevelopmentMode() && (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_F11 && (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0 && (e.getModifiers() & KeyEvent.CTRL_MASK) != 0 )) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Offers the last simulated code saved under SimulatedCardCode as the default;
                    // a cancelled dialog returns null, and then nothing is saved or fired.
                    String simulatedCardCode = Configuration.getProperty("SimulatedCardCode", "");
                    String cardCode = (String) JOptionPane.showInputDialog(null, "Enter card code:", "Simulate card swipe", JOptionPane.INFORMATION_MESSAGE, null, null, simulatedCardCode);
                    if (cardCode != null) {
                        Configuration.setProperty("SimulatedCardCode", cardCode);
                        // Simulated swipes are tagged UNKNOWN, which sets them apart from wedge
                        // and reader input.
                        fireCardSwiped(cardCode, CardSwipedEvent.Source.UNKNOWN);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Posts every delivery with invokeLater, so listeners run on the event thread whichever thread
     * calls this.
     */
    private void fireCardSwiped(final String code, final CardSwipedEvent.Source source) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {                        
                LOG.info("Firing card swiped: " + code);
                CardSwipedEvent event = new CardSwipedEvent(code, source);
                // getListeners returns a new array, so listeners added or removed during dispatch
                // do not change this pass.
                for (CardReaderListener listener : listenerList.getListeners(CardReaderListener.class)) {
                    LOG.debug("Firing card swiped on " + listener);
                    listener.cardSwiped(event);
                    // Once the event is consumed, the remaining listeners are skipped.
                    if (event.isConsumed()) {
                        LOG.debug("CardSwiped event was consumed");
                        break;
                    }
                }
            }
        });
    }

    public void addCardReaderListener(CardReaderListener listener) {
        LOG.debug("Added CardReaderListener " + listener);
        listenerList.add(CardReaderListener.class, listener);
    }

    public void removeCardReaderListener(CardReaderListener listener) {
        LOG.debug("Removed CardReaderListener " + listener);
        listenerList.remove(CardReaderListener.class, listener);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Getters and setters

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Affects only wedge input and the simulation shortcut, not the serial, RFID and NFC reader
     * callbacks.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static CardReader getInstance() {
        // The first call builds the instance, which reads configuration and hooks into the wedge
        // and the three readers.
        if (instance == null) {
            instance = new CardReader();
        }
        return instance;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes

    private class MySerialCardAndIButtonReaderListener implements SerialCardAndIButtonReaderListener {

        @Override
        public void magneticStripeCardRead(String data) {
            // Magnetic stripe reads are tagged MAGNETIC here, since this callback carries no
            // source.
            fireCardSwiped(data, CardSwipedEvent.Source.MAGNETIC);
        }

        @Override
        public void rfidCardRead(String data, CardSwipedEvent.Source source) {
            // RFID reads keep whatever source the reader passes in.
            fireCardSwiped(data, source);
        }

        /**
         * Smart card reads produce no card swipe event.
         */
        @Override
        public void smartCardRead(String data) {
            // do nothing
        }

        @Override
        public void iButtonInserted(String uid) {
            // do nothing
        }

        @Override
        public void iButtonRemoved() {
            // do nothing
        }

    }

}
