/*
 * Turns iButton insertions and removals into IButtonEvents for registered listeners; they come
 * from the keyboard wedge, the serial card and iButton reader, and a development-mode dialog.
 * lastButtonCode links the two halves: each insertion path stores the code. Removal events carry
 * whatever was stored last, since the serial removal callback and the Ctrl+F12 key supply no code
 * of their own. Events are queued onto the AWT event thread and stop at the first listener that
 * consumes them. The singleton hooks into the wedge and the serial reader when getInstance first
 * builds it.
 */
package si.quasara.blagajna.device.ibutton;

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
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReader;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReaderListener;
import si.quasara.common.KeyboardWedge;
import si.quasara.common.KeyboardWedgePlugin;

public class IButtonReader implements KeyboardWedgePlugin {

	private static final Logger LOG = Logger.getLogger(IButtonReader.class);

	private static IButtonReader instance;

	private boolean enabled = true;
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Shared by the insertion and removal paths; it stays null until first set, so a removal
	 * before any insertion fires an event with a null code.
	 */
	private String lastButtonCode;

	private static final Component DUMMY_SOURCE = new JTextField();

	/**
	 * Indexed by IButtonWedgeActivationSequenceVersion (default 0). Version 0 is Escape, then
	 * Ctrl+Alt+V producing a typed '@', then '3'; version 1 is Escape followed by 'i'. A value
	 * outside 0 and 1 makes the constructor throw ArrayIndexOutOfBoundsException.
	 */
	public static final KeyEvent[][] WEDGE_ACTIVATION_SEQUENCES = {
		// Version 0
		{
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0l, 0, KeyEvent.VK_ESCAPE, '\u001B', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0l, 0, KeyEvent.VK_UNDEFINED, '\u001B', KeyEvent.KEY_LOCATION_UNKNOWN),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0l, 0, KeyEvent.VK_ESCAPE, '\u001B', KeyEvent.KEY_LOCATION_STANDARD),

			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0l, KeyEvent.ALT_MASK, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0l, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0l, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK, KeyEvent.VK_V, '\u0016', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0l, KeyEvent.ALT_GRAPH_MASK, KeyEvent.VK_UNDEFINED, '@', KeyEvent.KEY_LOCATION_UNKNOWN),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0l, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK, KeyEvent.VK_V, '\u0016', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0l, KeyEvent.ALT_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0l, 0, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT),

			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0l, 0, KeyEvent.VK_3, '3', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0l, 0, KeyEvent.VK_UNDEFINED, '3', KeyEvent.KEY_LOCATION_UNKNOWN),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0l, 0, KeyEvent.VK_3, '3', KeyEvent.KEY_LOCATION_STANDARD),
		},

		// Version 1
		new KeyEvent[] {
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0l, 0, KeyEvent.VK_ESCAPE, '\u001B', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0l, 0, KeyEvent.VK_UNDEFINED, '\u001B', KeyEvent.KEY_LOCATION_UNKNOWN),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0l, 0, KeyEvent.VK_ESCAPE, '\u001B', KeyEvent.KEY_LOCATION_STANDARD),

			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0l, 0, KeyEvent.VK_I, 'i', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0l, 0, KeyEvent.VK_UNDEFINED, 'i', KeyEvent.KEY_LOCATION_UNKNOWN),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0l, 0, KeyEvent.VK_I, 'i', KeyEvent.KEY_LOCATION_STANDARD),
		}
	};

	private IButtonReader() {
		KeyboardWedge.getInstance().registerPlugin(Arrays.asList(WEDGE_ACTIVATION_SEQUENCES[Configuration.getIntProperty("IButtonWedgeActivationSequenceVersion", 0)]), this);

		SerialCardAndIButtonReader.getInstance().addSerialCardAndIButtonReaderListener(new SerialCardAndIButtonReaderListener() {
			@Override
			public void magneticStripeCardRead(String data) {
			}

			@Override
			public void smartCardRead(String data) {
			}

			@Override
			public void rfidCardRead(String data) {
			}

			@Override
			public void iButtonInserted(String uid) {
				// While disabled the code is not recorded either, so lastButtonCode keeps its
				// previous value.
				if (isEnabled()) {
					lastButtonCode = uid;
					fireButtonInserted(lastButtonCode);
				}
			}

			@Override
			public void iButtonRemoved() {
				if (isEnabled()) {
					fireButtonRemoved(lastButtonCode);
				}
			}
		});
	}

	@Override
	public void process(String data) {
		if (isEnabled()) {
			// The version is read again on each call, so it must match the one used at
			// registration for the prefix strip to be right. With version 0, wedge data "x0a1b"
			// becomes "0A1B". Empty data under version 0 makes substring(1) throw.
			String buttonCode = (Configuration.getIntProperty("IButtonWedgeActivationSequenceVersion", 0) == 0)
										? data.substring(1).toUpperCase()
										: data.toUpperCase();	// v0 delivers one extra leading character
			lastButtonCode = buttonCode;
			LOG.info("Captured iButton insertion (" + buttonCode + ")");
			fireButtonInserted(buttonCode);
		}
	}

	@Override
	public boolean processSpecial(final KeyEvent e) {
		// Only Ctrl+F12 is claimed; any other key, or any key while disabled, returns false. For
		// Ctrl+F12 only the press acts, and its other event types still return true without doing
		// anything.
		if (!isEnabled() || e.getKeyCode() != KeyEvent.VK_F12 || (e.getModifiers() & KeyEvent.CTRL_MASK) == 0) {
			return false;
		} else if (e.getID() == KeyEvent.KEY_PRESSED) {
			// Ctrl+Shift+F12 in development mode opens the simulation dialog; otherwise Ctrl+F12
			// fires a removal for the last stored code.
			if (Application.isDevelopmentMode() && (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						String simulatedButtonCode = Configuration.getProperty("SimulatedButtonCode", "");
						String buttonCode = (String)JOptionPane.showInputDialog(null, "Enter iButton code:", "Simulate iButton insertion (leave empty to simulate removal)", JOptionPane.INFORMATION_MESSAGE, null, null, simulatedButtonCode);
						if (buttonCode != null) {
							Configuration.setProperty("SimulatedButtonCode", buttonCode);
							// An empty entry simulates removal of the previous code, after which
							// lastButtonCode becomes the empty string.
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
				return true;
			}
		} else {
			return true;
		}
	}

	private void fireButtonInserted(final String buttonCode) {
		// Queued onto the AWT event thread; listeners are called in EventListenerList order until
		// one consumes the event.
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
	 * Same delivery rule as insertion; the code is captured when the removal is requested, not
	 * when it is delivered.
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
	 * Built on first call, which is when the wedge and serial reader registrations happen.
	 */
	public static IButtonReader getInstance() {
		if (instance == null) {
			instance = new IButtonReader();
		}
		return instance;
	}

}
