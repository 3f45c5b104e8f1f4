/*
 * Turns iButton input from two sources into insertion and removal notifications for registered
 * IButtonListeners: text captured by the keyboard wedge (process, with Ctrl+F12 in processSpecial
 * meaning removal) and, when a reader type is configured, serial reader callbacks relayed through
 * SerialCardAndIButtonDevice. Every source checks the shared enabled flag and records
 * lastButtonCode, so a removal carries the code of the button last inserted. Delivery is queued
 * onto the AWT event queue and stops at the first listener that consumes the event. A single
 * lazily created instance does all device setup in its constructor.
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

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.SerialPortDevice;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonDevice;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReaderListener;
import si.quasara.common.KeyboardWedge;
import si.quasara.common.KeyboardWedgePlugin;

public class IButtonReader extends SerialPortDevice implements KeyboardWedgePlugin {
	
	private static final Logger LOG = Logger.getLogger(IButtonReader.class);
	
	private static IButtonReader instance;
	
	/**
	 * Checked only when input arrives; events already queued on the event queue are still
	 * delivered after it is set to false.
	 */
	private boolean enabled = true; // true = listeners are notified of iButton events
	
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Remembered because a serial removal reports no code; removal events reuse this value, which
	 * is null until the first insertion.
	 */
	private String lastButtonCode;
	
	/**
	 * KeyEvent requires a non-null source component, so the activation events are built against
	 * this otherwise unused text field.
	 */
	private static final Component DUMMY_SOURCE = new JTextField();
	/**
	 * Escape followed by 'i', each written as the pressed, typed and released events the keyboard
	 * produces, handed to the wedge as the sequence this plugin answers to.
	 */
	public static final KeyEvent[] WEDGE_ACTIVATION_SEQUENCES = new KeyEvent[] {
			// escape key press, typed, release
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0,
					0, KeyEvent.VK_ESCAPE, '\u001b', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0,
					0, KeyEvent.VK_UNDEFINED, '\u001b', KeyEvent.KEY_LOCATION_UNKNOWN),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0,
					0, KeyEvent.VK_ESCAPE, '\u001b', KeyEvent.KEY_LOCATION_STANDARD),
			
			// 'i' key press, typed, release
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0,
					0, KeyEvent.VK_I, 'i', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0,
					0, KeyEvent.VK_UNDEFINED, 'i', KeyEvent.KEY_LOCATION_UNKNOWN),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0,
					0, KeyEvent.VK_I, 'i', KeyEvent.KEY_LOCATION_STANDARD),
	};
	
	private IButtonReader() {
		// With the module off the instance stays inert: no wedge registration and no serial
		// listener, though listeners can still be added.
		if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IBUTTON)) {
			return;
		}

		// register as a keyboard wedge plugin
		KeyboardWedge.getInstance().registerPlugin(Arrays.asList(WEDGE_ACTIVATION_SEQUENCES), this);
		
		// Without a configured reader type only the keyboard path is active.
		if (Workstation.currentWorkstation().getIButtonReaderType() != null) {
			try {
				if (Application.isInitDevices()) {
					initComPort("IButtonReader", 
							Workstation.currentWorkstation().getIButtonReaderPort(),
							Workstation.currentWorkstation().getIButtonReaderType().getComPortSetting(),
							Workstation.currentWorkstation().getIButtonReaderType().getType());
					// The serialPort passed here is the inherited port field, so this must follow
					// initComPort.
					SerialCardAndIButtonDevice.getInstance().createIButtonEventListener(Workstation.currentWorkstation().getIButtonReaderType(), serialPort);
					// Only the two iButton callbacks do anything; card reads arriving through the
					// same device are ignored.
					SerialCardAndIButtonDevice.getInstance().addSerialCardAndIButtonReaderListener(new SerialCardAndIButtonReaderListener() {
						@Override public void magneticStripeCardRead(String data) {}
						@Override public void smartCardRead(String data) {}
						@Override public void rfidCardRead(String data, CardSwipedEvent.Source source) {}
						
						@Override
						public void iButtonInserted(String uid) {
							LOG.info("IButton inserted event.");
							if (isEnabled()) {
								// Stored before firing so the next removal reports this code.
								lastButtonCode = uid;
								fireButtonInserted(lastButtonCode);
							}
						}
						
						@Override
						public void iButtonRemoved() {
							LOG.info("IButton removed event.");
							if (isEnabled()) {
								fireButtonRemoved(lastButtonCode);
							}
						}
					});
					LOG.info("IButton reader is initialized.");
				} else {
					LOG.info("iButton reader not initialized due to init.devices setting.");
				}
			} catch (Exception ex) {
				LOG.error("Could not initialize IButton reader", ex);
			}
		} else {
			LOG.info("IButton reader type is NOT set.");
		}
	}
	
	@Override
	public void process(String data) {
		// Entering data from keyboard
		if (isEnabled()) {
			// Uppercased so keyboard-entered codes match, e.g. "0a1b" becomes "0A1B".
			final String buttonCode = data.toUpperCase();
			lastButtonCode = buttonCode;
			LOG.info("Captured iButton insertion (" + buttonCode + ")");
			fireButtonInserted(buttonCode);
		}
	}

	@Override
	public boolean processSpecial(KeyEvent e) {
		// Performing special action
		if (isEnabled() && e.getKeyCode() == KeyEvent.VK_F12 && (e.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				if (Application.isDevelopmentMode() && (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0) {
					// In development mode Ctrl+Shift+F12 opens a dialog later on the event queue:
					// Cancel does nothing, an empty code fires removal of the last code, any other
					// code fires insertion; the entry is saved as the next default.
					EventQueue.invokeLater(new Runnable() {
						@Override public void run() {
							String simulatedButtonCode = Configuration.getProperty("SimulatedButtonCode", "");
							String buttonCode = (String)JOptionPane.showInputDialog(null, "Enter iButton code:", "Simulate iButton insertion (leave empty to simulate removal)", JOptionPane.INFORMATION_MESSAGE, null, null, simulatedButtonCode);
							if (buttonCode != null) {
								Configuration.setProperty("SimulatedButtonCode", buttonCode);
								if (buttonCode.isEmpty()) {
									fireButtonRemoved(lastButtonCode);
								} else {
									fireButtonInserted(buttonCode);
								}
								// Updated after firing, which is harmless because the fire methods
								// capture their argument when called.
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
	
	/**
	 * Queued with invokeLater so listeners always run on the event dispatch thread, whichever
	 * thread captured the input; the event, and any trimming in its constructor, is also made
	 * there.
	 */
	private void fireButtonInserted(final String buttonCode) {
		// listeners are notified on the EventQueue
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				LOG.info("Firing iButton event: insertion (" + buttonCode + ")");
				IButtonEvent event = new IButtonEvent(buttonCode);
				// here we notify all the listeners that subscribed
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
	 * Mirrors fireButtonInserted but calls buttonRemoved; buttonCode is the code last inserted, or
	 * null if none was.
	 */
	private void fireButtonRemoved(final String buttonCode) {
		// listeners are notified on the EventQueue
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				LOG.info("Firing iButton event: removal");
				IButtonEvent event = new IButtonEvent(buttonCode);
				// here we notify all the listeners that subscribed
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
		// EventListenerList does not reject duplicates, so adding the same listener twice makes it
		// notified twice.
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
	 * The constructor, with its module check and port setup, runs once on the first call and is
	 * not retried later.
	 */
	public static IButtonReader getInstance() {
		if (instance == null) {
			instance = new IButtonReader();
		}
		return instance;
	}
}
