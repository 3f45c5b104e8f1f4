/*
 * Holds the registry that wedge implementations share: three parallel lists where position i pairs
 * an activation key sequence with its plugin and with how far that sequence has matched so far,
 * plus a lazily created singleton whose concrete class comes from configuration. KeyboardWedge1
 * reads and updates these lists while it matches incoming keystrokes. The main method is a manual
 * demo that registers two plugins whose sequences differ only in the order of their last two keys,
 * and shows each plugin's received data in a label.
 */
package si.quasara.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;

/**
 * Listens for special keystroke sequences
 */
public abstract class KeyboardWedge {

	public static final Logger LOG = Logger.getLogger(KeyboardWedge1.class);

	/**
	 * Elements i of activationSequences, plugins and indexes belong together; registerPlugin
	 * appends to all three, so the lists keep equal sizes.
	 */
	protected List<List<KeyEvent>> activationSequences = new ArrayList<List<KeyEvent>>();
	protected List<KeyboardWedgePlugin> plugins = new ArrayList<KeyboardWedgePlugin>();
	/**
	 * -1 means no event of sequence i has matched yet; otherwise it is the position in the
	 * sequence of the last matched event.
	 */
	protected List<Integer> indexes = new ArrayList<Integer>();

	/**
	 * Used both as the data-reading timeout and as the window after which held-back keystrokes are
	 * released again.
	 */
	protected static final long INTER_CHARACTER_DELAY = 100; // maximum delay
																// in millis
																// between two
																// successive
																// keystrokes

	public void registerPlugin(final KeyEvent[] activationSequence,
			final KeyboardWedgePlugin plugin) {

		// Arrays.asList gives a fixed-size list backed by the array, so later writes to the array
		// show up in the registered sequence.
		registerPlugin(Arrays.asList(activationSequence), plugin);
	}

	public void registerPlugin(final List<KeyEvent> activationSequence,
			final KeyboardWedgePlugin plugin) {

		activationSequences.add(activationSequence);
		plugins.add(plugin);
		// Each new sequence starts out unmatched.
		indexes.add(-1);
	}

	// Singleton

	private static KeyboardWedge instance;

	/**
	 * On first call, reflectively loads the class named by the KeyboardWedgeClass property,
	 * defaulting to KeyboardWedge1, which therefore needs a public no-argument constructor;
	 * reflection failures are rethrown unchecked.
	 */
	public static KeyboardWedge getInstance() {
		if (instance == null) {
			try {
				instance = (KeyboardWedge) Class.forName(
						Configuration.getProperty("KeyboardWedgeClass",
								KeyboardWedge1.class.getName())).newInstance();

				LOG.info("Using KeyboardWedge implementation class "
						+ instance.getClass().getName());
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		return instance;
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame();
		JPanel panel = new JPanel(new BorderLayout());
		JTextArea textarea = new JTextArea();
		textarea.setColumns(50);
		textarea.setRows(10);
		panel.add(textarea);

		final JLabel lastEventLabel = new JLabel();
		panel.add(lastEventLabel, BorderLayout.SOUTH);

		frame.setContentPane(panel);
		frame.pack();

		// Needed only because a KeyEvent requires a source; matching compares only event ID and
		// key code.
		Component DUMMY_SOURCE = new JTextField();
		// With the default class, construction installs the global key dispatcher.
		KeyboardWedge wedge = KeyboardWedge.getInstance();
		// Each key appears as its pressed, typed and released events, so escape-m-g is nine events
		// that must arrive in this order.
		wedge.registerPlugin(Arrays.asList(new KeyEvent[] {
				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0,
						0, KeyEvent.VK_ESCAPE, '\u001b',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0,
						0, KeyEvent.VK_UNDEFINED, '\u001b',
						KeyEvent.KEY_LOCATION_UNKNOWN),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED,
						0, 0, KeyEvent.VK_ESCAPE, '\u001b',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0,
						0, KeyEvent.VK_M, 'm',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0,
						0, KeyEvent.VK_UNDEFINED, 'm',
						KeyEvent.KEY_LOCATION_UNKNOWN),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED,
						0, 0, KeyEvent.VK_M, 'm',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0,
						0, KeyEvent.VK_G, 'g',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0,
						0, KeyEvent.VK_UNDEFINED, 'g',
						KeyEvent.KEY_LOCATION_UNKNOWN),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED,
						0, 0, KeyEvent.VK_G, 'g',
						KeyEvent.KEY_LOCATION_STANDARD), }),

				new KeyboardWedgePlugin() {
					@Override
					public void process(String data) {
						lastEventLabel.setText("MG: " + data);
					}

					@Override
					public boolean processSpecial(KeyEvent e) {
						// Returning false leaves the event to sequence matching.
						return false;
					}
				});

		// Shares its first six events with the first sequence; both advance together until the
		// seventh event, G versus M, decides which one keeps matching.
		wedge.registerPlugin(Arrays.asList(new KeyEvent[] {
				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0,
						0, KeyEvent.VK_ESCAPE, '\u001b',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0,
						0, KeyEvent.VK_UNDEFINED, '\u001b',
						KeyEvent.KEY_LOCATION_UNKNOWN),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED,
						0, 0, KeyEvent.VK_ESCAPE, '\u001b',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0,
						0, KeyEvent.VK_G, 'g',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0,
						0, KeyEvent.VK_UNDEFINED, 'g',
						KeyEvent.KEY_LOCATION_UNKNOWN),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED,
						0, 0, KeyEvent.VK_G, 'g',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0,
						0, KeyEvent.VK_M, 'm',
						KeyEvent.KEY_LOCATION_STANDARD),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0,
						0, KeyEvent.VK_UNDEFINED, 'm',
						KeyEvent.KEY_LOCATION_UNKNOWN),

				new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED,
						0, 0, KeyEvent.VK_M, 'm',
						KeyEvent.KEY_LOCATION_STANDARD), }),

				new KeyboardWedgePlugin() {
					@Override
					public void process(String data) {
						lastEventLabel.setText("MH: " + data);
					}

					@Override
					public boolean processSpecial(KeyEvent e) {
						return false;
					}
				});

		frame.setVisible(true);

	}

}
