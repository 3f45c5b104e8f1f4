/*
 * Receives data from a programmable keyboard that reaches the application through KeyboardWedge
 * and passes it to registered listeners. The lazily created single instance registers itself with
 * KeyboardWedge once. It uses the activation key-event sequence selected by configuration and, in
 * addition, always the version 1 sequence. KeyboardWedge then hands captured strings to process.
 * process queues delivery on the AWT event thread, where each ProgrammableKeyboardReaderListener
 * receives the string through keyPressed. Listeners are added and removed through a shared
 * EventListenerList.
 */
package si.quasara.blagajna.device.programmablekeyboard;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.KeyboardWedge;
import si.quasara.common.KeyboardWedgePlugin;

/**
 * Programabilna tipkovnica.
 *
 */
public class ProgrammableKeyboardReader implements KeyboardWedgePlugin {

    private static final Logger LOG = Logger.getLogger(
            ProgrammableKeyboardReader.class);

    /**
     * Created on the first getInstance call. Until then the plugin is not registered with
     * KeyboardWedge.
     */
    private static ProgrammableKeyboardReader instance;
    /**
     * Holds ProgrammableKeyboardReaderListener entries. Iterated on the AWT event thread each time
     * data is delivered.
     */
    private EventListenerList listenerList = new EventListenerList();


    /**
     * KeyEvent requires a non-null source component. This text field serves only as that source
     * for the template events below.
     */
    private static final Component DUMMY_SOURCE = new JTextField();
    /**
     * Each version is a list of key events, with a pressed/typed/released triple for each plain
     * key. Version 0 is Esc, then Ctrl+Alt+V typing '@' with the AltGr modifier, then '1'. Version
     * 1 is Esc, then 'k'. All timestamps are 0.
     */
    private static final KeyEvent[][] WEDGE_ACTIVATION_SEQUENCES =
     {
       // version 0
       {
        // ESC
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, 0,
                KeyEvent.VK_ESCAPE,
                '\u001b', KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, 0,
                KeyEvent.VK_UNDEFINED,
                '\u001b', KeyEvent.KEY_LOCATION_UNKNOWN),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0,
                KeyEvent.VK_ESCAPE,
                '\u001b', KeyEvent.KEY_LOCATION_STANDARD),

        // Ctrl+Alt+V, ki da '@'
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, KeyEvent.ALT_MASK,
                KeyEvent.VK_ALT,
                KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK,
                KeyEvent.VK_CONTROL,
                KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK,
                KeyEvent.VK_V,
                (char) 0x16, KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, KeyEvent.ALT_GRAPH_MASK,
                KeyEvent.VK_UNDEFINED,
                '@', KeyEvent.KEY_LOCATION_UNKNOWN),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK,
                KeyEvent.VK_V,
                (char) 0x16, KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, KeyEvent.ALT_MASK,
                KeyEvent.VK_CONTROL,
                KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0,
                KeyEvent.VK_ALT,
                KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),

        // 1
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, 0,
                KeyEvent.VK_1,
                '1', KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, 0,
                KeyEvent.VK_UNDEFINED,
                '1', KeyEvent.KEY_LOCATION_UNKNOWN),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0,
                KeyEvent.VK_1,
                '1', KeyEvent.KEY_LOCATION_STANDARD),
        },
       // version 1
       {
        // ESC
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, 0,
                KeyEvent.VK_ESCAPE,
                '\u001b', KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, 0,
                KeyEvent.VK_UNDEFINED,
                '\u001b', KeyEvent.KEY_LOCATION_UNKNOWN),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0,
                KeyEvent.VK_ESCAPE,
                '\u001b', KeyEvent.KEY_LOCATION_STANDARD),

        // k
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, 0,
                KeyEvent.VK_K,
                'k', KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, 0,
                KeyEvent.VK_UNDEFINED,
                'k', KeyEvent.KEY_LOCATION_UNKNOWN),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0,
                KeyEvent.VK_K,
                'k', KeyEvent.KEY_LOCATION_STANDARD),
        }
    };

    /** Private konstruktor. */
    private ProgrammableKeyboardReader() {
        // Chooses the index into WEDGE_ACTIVATION_SEQUENCES, defaulting to 0. Only 0 and 1 exist;
        // any other value throws ArrayIndexOutOfBoundsException here.
        int version = Configuration.getIntProperty(
                "ProgrammableKeyboardWedgeActivationSequenceVersion", 0);
        KeyboardWedge.getInstance().registerPlugin(
                Arrays.asList(WEDGE_ACTIVATION_SEQUENCES[version]), this);

        // v vsakem primeru registriraj plugin tudi za verzijo 1
        if (version != 1) {
            // Registering version 1 separately when version 0 is configured means both sequences
            // activate this plugin. When version 1 is configured it is registered only once.
            KeyboardWedge.getInstance().registerPlugin(
                    Arrays.asList(WEDGE_ACTIVATION_SEQUENCES[1]), this);
        }
    }

    @Override
    public void process(final String data) {
        // Delivery is asynchronous: this returns before any listener has run.
        fireKeyPressed(data);
    }

    @Override
    public boolean  processSpecial(final KeyEvent e) {
        // Always false, so every special key event goes back to normal handling.
        return false; // we haven't consumed the event
    }

    /** Vrži event za nove podatke. */
    private void fireKeyPressed(final String key) {

        // invokeLater runs listeners on the AWT event dispatch thread, so they can update Swing
        // components directly.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                LOG.info("Firing programmable key pressed event: " + key);
                // getListeners returns the listeners registered when run executes. A listener
                // added after process but before run still receives this key.
                for (ProgrammableKeyboardReaderListener listener :
                        listenerList.getListeners(
                                ProgrammableKeyboardReaderListener.class)) {

                    listener.keyPressed(key);
                }
            }
        });
    }

    /**
     * Dodaj listener za programabilne tipke.
     * @param listener the listener
     */
    public void addListener(final ProgrammableKeyboardReaderListener listener) {
        listenerList.add(ProgrammableKeyboardReaderListener.class, listener);
    }

    /**
     * Odstrani listener za programabilne tipke.
     * @param listener the listener
     */
    public void removeListener(
            final ProgrammableKeyboardReaderListener listener) {

        listenerList.remove(ProgrammableKeyboardReaderListener.class, listener);
    }

    /**
     * Dobi instanco.
     * @return instanca
     */
    public static ProgrammableKeyboardReader getInstance() {
        // The first call runs the constructor and its KeyboardWedge registration. Later calls
        // return the same object.
        if (instance == null) {
            instance = new ProgrammableKeyboardReader();
        }
        return instance;
    }

}
