/*
 * Turns barcode input into events that reach listeners in priority order. getInstance creates the
 * single instance on its first call, and that instance registers itself with the KeyboardWedge
 * singleton under five key-event activation sequences. Scanned text then arrives through process
 * and goes to fireBarcodeScanned, which posts delivery onto the AWT event thread. Listeners sit in
 * one list that is sorted by priority when each is added, and dispatch walks a copy of that list
 * until a listener consumes the event. In development mode a Ctrl+Shift+F10 key press opens a
 * dialog that fires a typed barcode along the same path.
 */
package si.quasara.blagajna.device.barcode;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.common.KeyboardWedge;
import si.quasara.common.KeyboardWedgePlugin;

/**
 * Barcode scanner handling class. Receives barcode scan events from keyboard wedge and fires them to all registered 
 * event listeners.
 */
public class BarcodeScanner implements KeyboardWedgePlugin {

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fields

    public static final Logger LOG = Logger.getLogger(BarcodeScanner.class);

    /**
     * Created by getInstance on its first call; the constructor does the wedge registrations, so
     * they run once for this instance.
     */
    private static BarcodeScanner instance;

    /**
     * Kept sorted by addBarcodeScannerListener: listeners with a priority come first in ascending
     * order, and listeners with a null priority follow them; dispatch reads the list in this
     * order.
     */
    private List<BarcodeScannerListener> listenerList = new ArrayList<BarcodeScannerListener>();

    /**
     * Serves only as the source of the template KeyEvents below, because a KeyEvent cannot be
     * built with a null source.
     */
    private static final Component DUMMY_SOURCE = new JTextField();

    /**
     * Activation sequence of press, type and release events: an Escape stroke, then Alt and Ctrl
     * held with V typing '@', then a 2 stroke, all with zero timestamps.
     */
    private static final KeyEvent[] OLD_WEDGE_ACTIVATION_SEQUENCE = new KeyEvent[] {
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_UNKNOWN),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 8, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 10, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 10, KeyEvent.VK_V, '\u0016', KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 32, KeyEvent.VK_UNDEFINED, '@', KeyEvent.KEY_LOCATION_UNKNOWN),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 10, KeyEvent.VK_V, '\u0016', KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 8, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_2, (char) KeyEvent.VK_2, KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char) KeyEvent.VK_2, KeyEvent.KEY_LOCATION_UNKNOWN),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_2, (char) KeyEvent.VK_2, KeyEvent.KEY_LOCATION_STANDARD)
    };

    /**
     * Sequence of a full Escape stroke followed by a full lowercase b stroke, each given as
     * pressed, typed and released events.
     */
    private static final KeyEvent[] STANDARD_WEDGE_ACTIVATION_SEQUENCE = new KeyEvent[] {
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_UNKNOWN),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'b', KeyEvent.KEY_LOCATION_UNKNOWN),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD)
    };

    /**
     * Variant that opens with a Ctrl press and release, then only an Escape release, before the
     * same b stroke as the standard sequence.
     */
    private static final KeyEvent[] CTRL_PLUS_STANDARD_WEDGE_ACTIVATION_SEQUENCE = new KeyEvent[] {
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 2, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 2, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'b', KeyEvent.KEY_LOCATION_UNKNOWN),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD)
};

    /**
     * Variant of the standard sequence in which Shift is pressed before b and released after it,
     * while the typed character stays 'b'.
     */
    private static final KeyEvent[] CAPSLOCK_WEDGE_ACTIVATION_SEQUENCE = new KeyEvent[] {
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_UNKNOWN),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 1, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 1, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'b', KeyEvent.KEY_LOCATION_UNKNOWN),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 1, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 1, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT)
    };

    /**
     * Variant in which the Escape stroke has only press and release events and no typed event,
     * followed by the usual b stroke.
     */
    private static final KeyEvent[] MAC_OS_WEDGE_ACTIVATION_SEQUENCE = new KeyEvent[] {
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'b', KeyEvent.KEY_LOCATION_UNKNOWN),
            new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD)
    };

    private static final KeyEvent[] EMULATE_WITH_KEYBOARD_ACTIVATION_SEQUENCE = new KeyEvent[] {
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'b', KeyEvent.KEY_LOCATION_UNKNOWN),
        new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b', KeyEvent.KEY_LOCATION_STANDARD),
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Object initialization methods

    private BarcodeScanner() {
        // Each call registers this same plugin under a different sequence; the five calls differ
        // only in the sequence passed.
        KeyboardWedge.getInstance().registerPlugin(OLD_WEDGE_ACTIVATION_SEQUENCE, this);
        KeyboardWedge.getInstance().registerPlugin(STANDARD_WEDGE_ACTIVATION_SEQUENCE, this);
        KeyboardWedge.getInstance().registerPlugin(CTRL_PLUS_STANDARD_WEDGE_ACTIVATION_SEQUENCE, this);
        KeyboardWedge.getInstance().registerPlugin(CAPSLOCK_WEDGE_ACTIVATION_SEQUENCE, this);
        KeyboardWedge.getInstance().registerPlugin(MAC_OS_WEDGE_ACTIVATION_SEQUENCE, this);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    @Override
    public void process(String data) {
        // Forwards the data unchanged; nothing is trimmed or validated here, and the listener
        // calls are deferred to the event thread.
        fireBarcodeScanned(data);
    }

    @Override
    public boolean processSpecial(KeyEvent e) {
        // Matches only when development mode is on and the event is a KEY_PRESSED of F10 with both
        // Shift and Ctrl set in its modifiers; every other event, and every event outside
        // development mode, falls through to return false.
        if ( Application.isDevelopmentMode() && (e.getKeyCode() == KeyEvent.VK_F10 && (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0 && e.getID() == KeyEvent.KEY_PRESSED && (e.getModifiers() & KeyEvent.CTRL_MASK) != 0 )) {
            // The dialog opens later on the event thread rather than inside this key handler, so
            // the handler returns straight away.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Fills the dialog with the last simulated barcode saved under
                    // SimulatedBarcode, so the same code can be fired again quickly.
                    String simulatedBarcode = Configuration.getProperty("SimulatedBarcode", "");
                    String barcode = (String) JOptionPane.showInputDialog(null, "Enter barcode:", "Simulate barcode scan", JOptionPane.INFORMATION_MESSAGE, null, null, simulatedBarcode);
                    // showInputDialog returns null when the dialog is cancelled or closed, and
                    // then nothing is saved or fired; an empty entry is still saved and fired.
                    if (barcode != null) {
                        Configuration.setProperty("SimulatedBarcode", barcode);
                        fireBarcodeScanned(barcode);
                    }
                }
            });
            // True reports that this key event was taken by the barcode simulation.
            return true;
        }
        return false;
    }

    /**
     * Posts delivery with invokeLater even when already on the event thread, so listeners run
     * after the current event finishes, in list order.
     */
    private void fireBarcodeScanned(final String barcode) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {                        
                LOG.info("Firing Barcode scanned event: " + barcode);
                BarcodeScannedEvent event = new BarcodeScannedEvent(barcode);
                // Iterates a snapshot, so a listener that adds or removes listeners during
                // dispatch cannot cause a ConcurrentModificationException or change who receives
                // this event.
                List<BarcodeScannerListener> listeners = new ArrayList<BarcodeScannerListener>(listenerList);
                for (BarcodeScannerListener listener : listeners) {
                    listener.barcodeScanned(event);
                    // Once a listener consumes the event, the listeners after it in the list do
                    // not see it.
                    if (event.isConsumed()) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Inserts by priority: the loop stops at the first existing listener whose priority is null,
     * or, when the new priority is not null, at the first one whose priority is greater than or
     * equal to it. Example with priorities [1, 5, null]: adding 5 stops at index 1, giving [1,
     * 5new, 5, null]; adding null passes 1 and 5 and stops at index 2, ahead of the older null
     * listener. An empty list gets the listener at index 0.
     */
    public void addBarcodeScannerListener(BarcodeScannerListener listener) {
        int i;
        for (i = 0; i < listenerList.size(); ++i) {
            BarcodeScannerListener otherListener = listenerList.get(i);
            if (otherListener.getPriority() == null) {
                break;
            }
            if (listener.getPriority() != null && listener.getPriority() <= otherListener.getPriority()) {
                break;
            }
        }
        // i equals the list size when no stop condition matched, which appends the listener;
        // adding the same listener twice puts it in the list twice.
        listenerList.add(i, listener);
    }

    /**
     * Removes only the first entry that is equal to the listener; a listener that was never added
     * is ignored.
     */
    public void removeBarcodeScannerListener(BarcodeScannerListener listener) {
        listenerList.remove(listener);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Getters and setters

    public static BarcodeScanner getInstance() {
        // The first call builds the instance and so registers it with KeyboardWedge; later calls
        // return the same object.
        if (instance == null) {
            instance = new BarcodeScanner();
        }
        return instance;
    }

    public static void main(String[] args) {
        System.out.println('b');
        System.out.println('4');
        System.out.println('0');
        System.out.println('1');
        System.out.println('1');
        System.out.println('3');
        System.out.println('9');

    }


}
