/*
 * Turns scanner keystrokes into barcode events for the application. A single instance registers
 * itself with KeyboardWedge under four activation key sequences, and the wedge hands the scanned
 * text to process. Each barcode is then delivered on the AWT event thread to the registered
 * listeners in priority order, and delivery stops at the first listener that consumes the event.
 * In development mode, Ctrl+Shift+F10 opens a dialog that feeds a typed value through the same
 * delivery path, so scans can be simulated without hardware.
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
 * A barcode scanner acts like a keyboard, so it does not require any drivers.
 * The keyboard wedge recognises the scanner by one of the activation sequences
 * below, which mostly start with an "ESC" character (27 dec, 1B hex), and
 * passes the scanned data on to {@link #process(String)}.
 */
public class BarcodeScanner implements KeyboardWedgePlugin {
  /**
   * Logs each barcode at info level just before it is delivered to listeners.
   */
  public static final Logger LOG = Logger.getLogger(BarcodeScanner.class);

  /**
   * Created lazily by getInstance; it stays null until the first call.
   */
  private static BarcodeScanner instance;
  /**
   * Kept sorted by addBarcodeScannerListener: ascending priority, with null-priority listeners at
   * the end. Delivery reads a copy of it, never the live list.
   */
  private List<BarcodeScannerListener> listenerList = new ArrayList<BarcodeScannerListener>();

  /**
   * KeyEvent needs a non-null source component, so every event in the activation sequences is
   * built against this one shared field. It is never added to any window.
   */
  private static final Component DUMMY_SOURCE = new JTextField();

  // ESC @ 2, where @ is typed with Ctrl + Alt + V
  private static final KeyEvent[] OLD_WEDGE_ACTIVATION_SEQUENCE = new KeyEvent[] {
      // ESC press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, '\u001b',
          KeyEvent.KEY_LOCATION_STANDARD),
      // ESC type
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, 0, '\u001b', KeyEvent.KEY_LOCATION_UNKNOWN),
      // ESC release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, '\u001b',
          KeyEvent.KEY_LOCATION_STANDARD),

      // Alt press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, KeyEvent.ALT_MASK, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED,
          KeyEvent.KEY_LOCATION_LEFT),
      // Ctrl press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK, KeyEvent.VK_CONTROL,
          KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
      // V press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK, KeyEvent.VK_V,
          '\u0016', KeyEvent.KEY_LOCATION_STANDARD),
      // @ type
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, KeyEvent.ALT_GRAPH_MASK, 0, '@',
          KeyEvent.KEY_LOCATION_UNKNOWN),
      // V release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK, KeyEvent.VK_V,
          '\u0016', KeyEvent.KEY_LOCATION_STANDARD),
      // Ctrl release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, KeyEvent.ALT_MASK, KeyEvent.VK_CONTROL,
          KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
      // Alt release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED,
          KeyEvent.KEY_LOCATION_LEFT),

      // 2 press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_2, '2',
          KeyEvent.KEY_LOCATION_STANDARD),
      // 2 type
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, 0, '2', KeyEvent.KEY_LOCATION_UNKNOWN),
      // 2 release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_2, '2',
          KeyEvent.KEY_LOCATION_STANDARD), };

  // ESC b
  private static final KeyEvent[] STANDARD_WEDGE_ACTIVATION_SEQUENCE = new KeyEvent[] {
      // ESC press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, '\u001b',
          KeyEvent.KEY_LOCATION_STANDARD),
      // ESC type
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, 0, '\u001b', KeyEvent.KEY_LOCATION_UNKNOWN),
      // ESC release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, '\u001b',
          KeyEvent.KEY_LOCATION_STANDARD),

      // b press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b',
          KeyEvent.KEY_LOCATION_STANDARD),
      // b type
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, 0, 'b', KeyEvent.KEY_LOCATION_UNKNOWN),
      // b release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b',
          KeyEvent.KEY_LOCATION_STANDARD), };

  // ESC b, sent with Shift held while Caps Lock is on
  private static final KeyEvent[] CAPSLOCK_WEDGE_ACTIVATION_SEQUENCE = new KeyEvent[] {
      // ESC press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, '\u001b',
          KeyEvent.KEY_LOCATION_STANDARD),
      // ESC type
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, 0, '\u001b', KeyEvent.KEY_LOCATION_UNKNOWN),
      // ESC release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, '\u001b',
          KeyEvent.KEY_LOCATION_STANDARD),

      // Shift press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_MASK, KeyEvent.VK_SHIFT,
          KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),

      // b press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_MASK, KeyEvent.VK_B, 'b',
          KeyEvent.KEY_LOCATION_STANDARD),
      // b type
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, 0, 'b', KeyEvent.KEY_LOCATION_UNKNOWN),
      // b release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, KeyEvent.SHIFT_MASK, KeyEvent.VK_B, 'b',
          KeyEvent.KEY_LOCATION_STANDARD),

      // Shift release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, KeyEvent.SHIFT_MASK, KeyEvent.VK_SHIFT,
          KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),

  };

  // ESC b, without a typed ESC
  private static final KeyEvent[] MAC_OS_WEDGE_ACTIVATION_SEQUENCE = new KeyEvent[] {
      // ESC press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, '\u001b',
          KeyEvent.KEY_LOCATION_STANDARD),
      // ESC release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, '\u001b',
          KeyEvent.KEY_LOCATION_STANDARD),

      // b press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b',
          KeyEvent.KEY_LOCATION_STANDARD),
      // b type
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, 0, 'b', KeyEvent.KEY_LOCATION_UNKNOWN),
      // b release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b',
          KeyEvent.KEY_LOCATION_STANDARD), };

  // b only
  private static final KeyEvent[] EMULATE_WITH_KEYBOARD_ACTIVATION_SEQUENCE = new KeyEvent[] {
      // b press
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b',
          KeyEvent.KEY_LOCATION_STANDARD),
      // b type
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, 0, 'b', KeyEvent.KEY_LOCATION_UNKNOWN),
      // b release
      new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b',
          KeyEvent.KEY_LOCATION_STANDARD), };

  /**
   * Private, so only getInstance builds it. The wedge therefore learns of these sequences on the
   * first getInstance call, not when the class is loaded. The same plugin is registered once for
   * each sequence, so any of them routes data to process.
   */
  private BarcodeScanner() {
    KeyboardWedge.getInstance().registerPlugin(OLD_WEDGE_ACTIVATION_SEQUENCE, this);
    KeyboardWedge.getInstance().registerPlugin(STANDARD_WEDGE_ACTIVATION_SEQUENCE, this);
    KeyboardWedge.getInstance().registerPlugin(CAPSLOCK_WEDGE_ACTIVATION_SEQUENCE, this);
    KeyboardWedge.getInstance().registerPlugin(MAC_OS_WEDGE_ACTIVATION_SEQUENCE, this);
  }

  @Override
  public void process(final String data) {
    // Only queues the delivery, so process returns before any listener has run.
    fireBarcodeScanned(data);
  }

  /**
   * Matches only the KEY_PRESSED event of F10 with both Ctrl and Shift held, and only in
   * development mode. Released and typed events for the same key do not reopen the dialog. Extra
   * modifiers such as Alt do not block the match. Returns true for that one event and false for
   * every other event.
   */
  @Override
  public boolean processSpecial(KeyEvent e) {
    // Ctrl + Shift + F10
    if(Application.isDevelopmentMode() && e.getKeyCode() == KeyEvent.VK_F10 &&
        (e.getModifiers() & KeyEvent.CTRL_MASK) != 0 && e.getID() == KeyEvent.KEY_PRESSED &&
        (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0) {
      // The modal dialog is deferred to the event thread, so this key handler returns at once
      // instead of blocking until the dialog closes.
      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          // Pre-fills the dialog with the last simulated value. On first use there is none, so the
          // field starts empty.
          String barcode = Configuration.getProperty("SimulatedBarcode", "");
          barcode = (String) JOptionPane.showInputDialog(null, "Enter barcode:", "Simulate barcode scan",
              JOptionPane.INFORMATION_MESSAGE, null, null, barcode);
          // showInputDialog returns null when the dialog is cancelled. In that case nothing is
          // stored and no event is fired.
          if(barcode != null) {
            // Saves the value so the next Ctrl+Shift+F10 offers it again.
            Configuration.setProperty("SimulatedBarcode", barcode);
            fireBarcodeScanned(barcode);
          }
        }
      });

      return true;
    }
    return false;
  }

  private void fireBarcodeScanned(final String barcode) {
    // Every delivery, real or simulated, runs on the AWT event thread, so listeners may update
    // Swing components directly.
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        LOG.info("Firing Barcode scanned event: " + barcode);
        // A new event is made for each scan, so a consumed flag never carries over to the next
        // barcode.
        BarcodeScannedEvent event = new BarcodeScannedEvent(barcode);
        // Iterates over a copy, so a listener that adds or removes listeners during delivery does
        // not change this loop and cannot cause a ConcurrentModificationException.
        List<BarcodeScannerListener> list = new ArrayList<BarcodeScannerListener>(listenerList);
        for(BarcodeScannerListener l: list) {
          l.barcodeScanned(event);
          // Listeners later in the order, meaning lower priority or null priority, never see a
          // consumed barcode.
          if(event.isConsumed()) {
            break;
          }
        }
      }
    });
  }

  /**
   * Finds the insertion index by walking the list until it reaches an entry with null priority, or
   * an entry whose priority is not below the new listener's. For example, adding priority 5 to [1,
   * 5, null] gives index 1: the new 5 goes ahead of the existing 5, so among equal priorities the
   * newest listener is served first. Adding a null-priority listener to the same list gives index
   * 2, the start of the null block.
   */
  public void addBarcodeScannerListener(BarcodeScannerListener l) {
    int i = 0;
    for(; i < listenerList.size(); i++) {
      BarcodeScannerListener reference = listenerList.get(i);
      if(reference.getPriority() == null) {
        break;
      }
      // A null-priority listener skips past every prioritized entry and stops only at the first
      // existing null or at the end.
      if(l.getPriority() == null) {
        continue;
      }
      if(l.getPriority() <= reference.getPriority()) {
        break;
      }
    }
    // Does not check for duplicates. Adding the same listener twice stores it twice, and it is
    // then called twice per scan unless it consumes the event.
    listenerList.add(i, l);
  }

  public void removeBarcodeScannerListener(BarcodeScannerListener l) {
    // Removes only the first matching entry, so a listener added twice needs two calls to be fully
    // removed.
    listenerList.remove(l);
  }

  public static BarcodeScanner getInstance() {
    // The first call also triggers registration with the keyboard wedge, through the constructor.
    if(instance == null) {
      instance = new BarcodeScanner();
    }
    return instance;
  }

  /**
   * Prints the characters b, 4, 0, 1, 1, 3, 9 to standard output, one per line. It does not create
   * the scanner or touch the wedge.
   */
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
