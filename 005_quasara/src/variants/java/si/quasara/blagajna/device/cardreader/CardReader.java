/*
 * Gathers card reads from the keyboard wedge, the serial card and iButton reader and the RFID
 * reader, and rebroadcasts each one as a CardSwipedEvent to registered listeners. Every path ends
 * in fireCardSwiped, which queues delivery on the AWT event thread and stops at the first listener
 * that consumes the event. The singleton registers itself with all three sources in its
 * constructor. The enabled flag gates wedge input and the development-mode simulation, but not the
 * serial or RFID callbacks.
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
import si.quasara.blagajna.device.multireader.ColumbusRfidReader;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReader;
import si.quasara.blagajna.device.multireader.SerialCardAndIButtonReaderListener;
import si.quasara.common.KeyboardWedge;
import si.quasara.common.KeyboardWedgePlugin;

public class CardReader implements KeyboardWedgePlugin {

	private static final Logger LOG = Logger.getLogger(CardReader.class);

	private static CardReader instance;

	private boolean enabled = true;
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Placeholder component used only as the source of the template key events below.
	 */
	private static final Component DUMMY_SOURCE = new JTextField();

	/**
	 * Indexed by the CardReaderWedgeActivationSequenceVersion setting (default 1): entry 0 is
	 * empty and entry 1 is Escape followed by 'c', each as pressed, typed and released events. Any
	 * other setting value makes the constructor throw ArrayIndexOutOfBoundsException.
	 */
	public static final KeyEvent[][] WEDGE_ACTIVATION_SEQUENCES = {
		new KeyEvent[] {},
		new KeyEvent[] {
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0l, 0, KeyEvent.VK_ESCAPE, '\u001B', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0l, 0, KeyEvent.VK_UNDEFINED, '\u001B', KeyEvent.KEY_LOCATION_UNKNOWN),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0l, 0, KeyEvent.VK_ESCAPE, '\u001B', KeyEvent.KEY_LOCATION_STANDARD),

			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0l, 0, KeyEvent.VK_C, 'c', KeyEvent.KEY_LOCATION_STANDARD),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0l, 0, KeyEvent.VK_UNDEFINED, 'c', KeyEvent.KEY_LOCATION_UNKNOWN),
			new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0l, 0, KeyEvent.VK_C, 'c', KeyEvent.KEY_LOCATION_STANDARD),
		}
	};

	private CardReader() {
		KeyboardWedge.getInstance().registerPlugin(Arrays.asList(WEDGE_ACTIVATION_SEQUENCES[Configuration.getIntProperty("CardReaderWedgeActivationSequenceVersion", 1)]), this);

		// One listener instance serves both serial sources, so magnetic stripe and RFID reads take
		// the same path.
		MySerialCardAndIButtonReaderListener listener = new MySerialCardAndIButtonReaderListener();
		SerialCardAndIButtonReader.getInstance().addSerialCardAndIButtonReaderListener(listener);
		ColumbusRfidReader.getInstance().addSerialCardAndIButtonReaderListener(listener);
	}

	@Override
	public void process(String data) {
		// Wedge data is dropped while disabled, not buffered.
		if (isEnabled()) {
			LOG.info("Captured card swiped (" + data + ")");
			fireCardSwiped(data);
		}
	}

	@Override
	public boolean processSpecial(final KeyEvent e) {
		if (!isEnabled()) {
			return false;
		} else if (Application.isDevelopmentMode() && e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_F11 && (e.getModifiers() & KeyEvent.CTRL_MASK) != 0 && (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The last entered code is stored in the configuration and offered as the
					// default next time; cancelling yields null and fires nothing.
					String simulatedCardCode = Configuration.getProperty("SimulatedCardCode", "");
					String cardCode = (String)JOptionPane.showInputDialog(null, "Enter card code:", "Simulate card swipe", JOptionPane.INFORMATION_MESSAGE, null, null, simulatedCardCode);
					if (cardCode != null) {
						Configuration.setProperty("SimulatedCardCode", cardCode);
						fireCardSwiped(cardCode);
					}
				}
			});
			return true;
		} else {
			return false;
		}
	}

	private void fireCardSwiped(final String code) {
		// Delivery is queued onto the AWT event thread, so listeners run there whichever thread
		// reported the read.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				LOG.info("Firing card swiped: " + code);

				CardSwipedEvent event = new CardSwipedEvent(code);
				// Listeners are called in EventListenerList order; the first to consume the event
				// stops delivery to the rest.
				for (CardReaderListener listener : listenerList.getListeners(CardReaderListener.class)) {
					LOG.debug("Firing card swiped on " + listener);
					listener.cardSwiped(event);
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

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Created on first call; the constructor then registers with the wedge and both serial
	 * readers.
	 */
	public static CardReader getInstance() {
		if (instance == null) {
			instance = new CardReader();
		}
		return instance;
	}

	private class MySerialCardAndIButtonReaderListener implements SerialCardAndIButtonReaderListener {
		@Override
		public void magneticStripeCardRead(String data) {
			fireCardSwiped(data);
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
		public void rfidCardRead(String data) {
			fireCardSwiped(data);
		}
	}

}
