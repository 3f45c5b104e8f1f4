/*
 * Turns iButton readings from two sources into insertion and removal events for IButtonListener
 * objects. Keystrokes from a keyboard-wedge reader reach process after KeyboardWedge matches the
 * activation sequence chosen by the IButtonWedgeActivationSequenceVersion setting; a serial reader
 * reports through SerialCardAndIButtonReader callbacks. Ctrl+F12 signals a removal, and in
 * development mode Ctrl+Shift+F12 opens a dialog that simulates either event. lastButtonCode holds
 * the latest inserted code so that removal events can carry it. Events go out on the AWT event
 * thread, in listener order, until one listener consumes them.
 */
package si.quasara.blagajna.device.ibutton;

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
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReader;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReaderListener;
import si.quasara.common.KeyboardWedge;
import si.quasara.common.KeyboardWedgePlugin;

/**
 * Berilec iButtonov
 */
public class IButtonReader implements KeyboardWedgePlugin {

	private static final Logger LOG = Logger.getLogger(IButtonReader.class);

	private static IButtonReader instance;

	/**
	 * When false, process, the serial callbacks and processSpecial all do nothing, and
	 * processSpecial returns false so the keys go elsewhere.
	 */
	private boolean enabled = true;

	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Null until the first insertion, so a removal before that carries a null code.
	 */
	private String lastButtonCode;

	/**
	 * KeyEvent needs a non-null source component; this text field serves only as that source for
	 * the template events below.
	 */
	private static final Component DUMMY_SOURCE = new JTextField();
	/**
	 * Indexed by the IButtonWedgeActivationSequenceVersion setting. Each entry lists the full
	 * pressed, typed and released events of its keystrokes, and version 0 also includes the
	 * modifier key events. A setting other than 0 or 1 makes the constructor throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final KeyEvent[][] WEDGE_ACTIVATION_SEQUENCES = {
			// verzija 0: ESC, Alt+Ctrl+V (@), 3
			{
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ESCAPE, '\u001b', KeyEvent.KEY_LOCATION_STANDARD),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, 0, 0, '\u001b', KeyEvent.KEY_LOCATION_UNKNOWN),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_ESCAPE, '\u001b', KeyEvent.KEY_LOCATION_STANDARD),

					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, InputEvent.ALT_MASK, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, InputEvent.CTRL_MASK | InputEvent.ALT_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),

					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, InputEvent.CTRL_MASK | InputEvent.ALT_MASK, KeyEvent.VK_V, '\u0016', KeyEvent.KEY_LOCATION_STANDARD),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, InputEvent.ALT_GRAPH_MASK, 0, '@', KeyEvent.KEY_LOCATION_UNKNOWN),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, InputEvent.CTRL_MASK | InputEvent.ALT_MASK, KeyEvent.VK_V, '\u0016', KeyEvent.KEY_LOCATION_STANDARD),

					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, InputEvent.ALT_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),

					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_3, '3', KeyEvent.KEY_LOCATION_STANDARD),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, 0, 0, '3', KeyEvent.KEY_LOCATION_UNKNOWN),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_3, '3', KeyEvent.KEY_LOCATION_STANDARD),
			},
			// verzija 1: ESC, i
			{
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ESCAPE, '\u001b', KeyEvent.KEY_LOCATION_STANDARD),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, 0, 0, '\u001b', KeyEvent.KEY_LOCATION_UNKNOWN),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_ESCAPE, '\u001b', KeyEvent.KEY_LOCATION_STANDARD),

					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_I, 'i', KeyEvent.KEY_LOCATION_STANDARD),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0L, 0, 0, 'i', KeyEvent.KEY_LOCATION_UNKNOWN),
					new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_I, 'i', KeyEvent.KEY_LOCATION_STANDARD),
			},
			};

	private IButtonReader() {
		int activationSequenceVersion = Configuration.getIntProperty("IButtonWedgeActivationSequenceVersion", 0);
		KeyboardWedge.getInstance().registerPlugin(Arrays.asList(WEDGE_ACTIVATION_SEQUENCES[activationSequenceVersion]), this);

		// Only the iButton callbacks are handled; card reads reported by the same serial reader
		// are ignored here.
		SerialCardAndIButtonReader.getInstance().addSerialCardAndIButtonReaderListener(new SerialCardAndIButtonReaderListener() {
			@Override
			public void magneticStripeCardRead(String data) {
			}

			@Override
			public void smartCardRead(String data) {
			}

			@Override
			public void rfidCardRead(String data, CardSwipedEvent.Source source) {
			}

			@Override
			public void iButtonInserted(String uid) {
				if (IButtonReader.this.isEnabled()) {
					lastButtonCode = uid;
					fireButtonInserted(lastButtonCode);
				}
			}

			@Override
			public void iButtonRemoved() {
				if (IButtonReader.this.isEnabled()) {
					// Removal reuses the stored code, since this callback receives none.
					fireButtonRemoved(lastButtonCode);
				}
			}
		});
	}

	@Override
	public void process(String data) {
		if (isEnabled()) {
			int activationSequenceVersion = Configuration.getIntProperty("IButtonWedgeActivationSequenceVersion", 0);
			// The setting is read again on each call. With version 0 the first character of the
			// captured text is dropped before upper-casing, so "x1a2b" gives "1A2B"; with version
			// 1 the same text gives "X1A2B".
			String buttonCode = activationSequenceVersion == 0 ? data.substring(1).toUpperCase() : data.toUpperCase();
			lastButtonCode = buttonCode;
			LOG.info("Captured iButton insertion (" + buttonCode + ")");
			fireButtonInserted(buttonCode);
		}
	}

	@Override
	public boolean processSpecial(final KeyEvent e) {
		if (isEnabled() && e.getKeyCode() == KeyEvent.VK_F12 && (e.getModifiers() & InputEvent.CTRL_MASK) != 0) { // ce je keyevent namenjen ibutton pluginu, pozresemo tudi fokus ostalih plugginov
			// While enabled, every Ctrl+F12 event type is claimed, but only KEY_PRESSED acts, so
			// each keystroke fires at most once.
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				if (Application.isDevelopmentMode() && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
					// The dialog is deferred to the event thread and prefilled with the last
					// simulated code stored in the configuration. Cancel returns null and changes
					// nothing, an empty entry fires a removal with the previous code, and anything
					// else fires an insertion. The entry is then saved both as the simulated code
					// and as lastButtonCode.
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							String simulatedButtonCode = Configuration.getProperty("SimulatedButtonCode", "");
							String buttonCode = (String)JOptionPane.showInputDialog(null, "Enter iButton code:", "Simulate iButton insertion (leave empty to simulate removal)", JOptionPane.INFORMATION_MESSAGE, null, null, simulatedButtonCode);
							if (buttonCode != null) {
								Configuration.setProperty("SimulatedButtonCode", buttonCode);
								if (buttonCode.isEmpty()) {
									fireButtonRemoved(lastButtonCode);
								} else {
									fireButtonInserted(buttonCode);
								}
								lastButtonCode = buttonCode;
							}
						}
					});
					return true;
				} else {
					LOG.info("Captured special iButton removal");
					fireButtonRemoved(lastButtonCode);
				}
			}
			return true;
		}
		return false;
	}

	private void fireButtonInserted(final String buttonCode) {
		// Listeners are taken as an array snapshot when the task runs. The loop stops at the first
		// listener that consumes the event, so listeners earlier in that array take priority.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				LOG.info("Firing iButton event: insertion (" + buttonCode + ")");
				IButtonEvent event = new IButtonEvent(buttonCode);
				for (IButtonListener listener : listenerList.getListeners(IButtonListener.class)) {
					LOG.debug("Firing button inserted on " + listener);
					listener.buttonInserted(event);
					if (event.isConsumed()) {
						LOG.debug("IButton event was consumed");
						break;
					}
				}
			}
		});
	}

	/**
	 * Same dispatch as insertion, calling buttonRemoved with the code passed in, which may be null
	 * or the code of an earlier insertion.
	 */
	private void fireButtonRemoved(final String buttonCode) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				LOG.info("Firing iButton event: removal");
				IButtonEvent event = new IButtonEvent(buttonCode);
				for (IButtonListener listener : listenerList.getListeners(IButtonListener.class)) {
					LOG.debug("Firing button removed on " + listener);
					listener.buttonRemoved(event);
					if (event.isConsumed()) {
						LOG.debug("IButton event was consumed");
						break;
					}
				}
			}
		});
	}

	public void addButtonListener(IButtonListener listener) {
		LOG.debug("Added button listener " + listener);
		listenerList.add(IButtonListener.class, listener);
	}

	public void removeButtonListener(IButtonListener listener) {
		LOG.debug("Removed button listener " + listener);
		listenerList.remove(IButtonListener.class, listener);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Creating the instance registers the wedge plugin and the serial listener, so no iButton
	 * input is handled before the first call.
	 */
	public static IButtonReader getInstance() {
		if (instance == null) {
			instance = new IButtonReader();
		}
		return instance;
	}
}
