/*
 * Intercepts every key event application-wide through a KeyEventDispatcher installed by the
 * constructor, and watches the stream for registered activation sequences. Events that may start a
 * sequence are held in a buffer; when the sequence breaks, or the delay thread's timer runs out,
 * they are sent to the focus manager again so ordinary typing still reaches components. After a
 * full match, following typed characters are collected until Enter is released, and the collected
 * string goes to that plugin's process method. Outside data reading, every plugin's processSpecial
 * gets a first look at each event and can consume it.
 */
package si.quasara.common;

import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;

/**
 * This class is used to listen to keyboard events if data is coming in on
 * another device operating as a standard keyboard input.
 */
public class KeyboardWedge1 extends KeyboardWedge {

	public static final Logger LOG = Logger.getLogger(KeyboardWedge1.class);

	/**
	 * When true, a gap longer than INTER_CHARACTER_DELAY between two keys while reading data
	 * discards the partial data and leaves reading mode.
	 */
	private static boolean TIMEOUT_DURING_DATA_ENABLED = Configuration.getBooleanProperty(
			"KeyboardWedge.TimeoutDuringDataEnabled", true); // This can be
																// disabled in
																// the
																// configuration

	public KeyboardWedge1() {

		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(new MyKeyEventDispatcher());
	}

	private class MyKeyEventDispatcher implements KeyEventDispatcher {

		/**
		 * True from a completed activation sequence until Enter is released or a timeout occurs;
		 * meanwhile every event is consumed as device data.
		 */
		private boolean wedgeActivated;
		private KeyboardWedgePlugin activatedPlugin;
		private final List<KeyEvent> keyEventBuffer = new ArrayList<KeyEvent>(
				100);
		/**
		 * Set while dispatchBufferedKeyEvents re-sends buffered events, so events handed straight
		 * to the focus manager pass through here instead of being matched again.
		 */
		private boolean keyboardWedgeIsDispatching;
		private StringBuilder sbuf = new StringBuilder(20);
		private DelayedDispatchThread delayedDispatch = new DelayedDispatchThread();

		private boolean logEvents = Configuration.getBooleanProperty(
				"LogKeyboardEvents", false);

		private long lastKeyEventTimestamp;

		public synchronized boolean dispatchKeyEvent(KeyEvent e) {

			// Returning false lets the focus manager deliver the event normally.
			if (keyboardWedgeIsDispatching)
				return false;

			if (logEvents) {
				LOG.info("dispatchKeyEvent: " + e.getWhen() + ", "
						+ e.paramString());
			}

			if (wedgeActivated) {

				if (TIMEOUT_DURING_DATA_ENABLED) {

					long now = System.currentTimeMillis();
					// Example: last key at 1000 ms and this one at 1150 ms gives 1100 < 1150, so
					// reading ends and this event is passed on unconsumed.
					if (lastKeyEventTimestamp + INTER_CHARACTER_DELAY < now) {
						LOG.warn("Timeout when reading external device data. Plugin: "
								+ activatedPlugin.getClass().getSimpleName()
								+ "  Read: "
								+ sbuf.toString());

						sbuf.setLength(0);
						wedgeActivated = false;

						return false;
					}

					lastKeyEventTimestamp = now;
				}

				// Reading device data
				if (e.getID() == KeyEvent.KEY_TYPED) {
					// The newline is left out because Enter terminates the data.
					if (e.getKeyChar() != '\n') {
						sbuf.append(e.getKeyChar());
					}
				} else if (e.getID() == KeyEvent.KEY_RELEASED) {
					// Example: typed 1, 2, 3 and then the Enter release calls process("123").
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						if (activatedPlugin != null) {
							activatedPlugin.process(sbuf.toString());
						}

						sbuf.setLength(0);
						wedgeActivated = false;
					}
				}

				// Pressed and released events are swallowed too, so no device keystroke reaches
				// components.
				return true;
			}

			// Dummy condition for testing purposes
			if (e.getID() == KeyEvent.KEY_PRESSED
					&& e.getKeyCode() == KeyEvent.VK_F12
					&& (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0
					&& (e.getModifiers() & KeyEvent.ALT_MASK) != 0
					&& (e.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
				throw new RuntimeException("Test exception!");
			}

			// The first plugin that returns true consumes the event, and later plugins are not
			// asked.
			for (KeyboardWedgePlugin plugin : plugins) {
				if (plugin.processSpecial(e))
					return true;
			}

			synchronized (keyEventBuffer) {

				// Highest sequence position this event matched across all sequences; it tells how
				// many of the newest buffered events can still be a sequence prefix.
				int maxMatchIndex = -1;
				for (int i = 0; i < activationSequences.size(); i++) {
					List<KeyEvent> sequence = activationSequences.get(i);
					Integer currIndex = indexes.get(i) + 1;

					// FIXME doesn't take into account keys that generate more than 1 char.
					if (keyEventsMatch(e, sequence.get(currIndex))) {

						maxMatchIndex = Math.max(maxMatchIndex, currIndex);

						// The last event of the sequence matched, so the held events are dropped
						// rather than delivered and data reading begins.
						if (currIndex == sequence.size() - 1) {
							keyEventBuffer.clear();
							wedgeActivated = true;
							lastKeyEventTimestamp = System.currentTimeMillis();
							activatedPlugin = plugins.get(i);

							indexes.set(i, -1);
						} else {
							indexes.set(i, currIndex);
						}
					} else {
						// A mismatch restarts the sequence; the current event is not tried again
						// as its first element.
						indexes.set(i, -1);
					}
				}

				if (!wedgeActivated) {
					if (maxMatchIndex == -1) {
						// Nothing matched, so all held events are flushed and every position is
						// reset before this event is passed on unconsumed.
						dispatchBufferedKeyEvents();
						return false;
					} else {
						keyEventBuffer.add(e);
						// Example: a buffer of 4 with maxMatchIndex 1 dispatches the oldest 4 - 2
						// = 2 events and keeps 2.
						if (maxMatchIndex + 1 < keyEventBuffer.size()) {
							dispatchBufferedKeyEvents(keyEventBuffer.size()
									- maxMatchIndex - 1);
						}

						// Restarts the release timer; without another matching event within 100
						// ms, the delay thread flushes the buffer.
						delayedDispatch.schedule(INTER_CHARACTER_DELAY);
					}
				}

				return true;
			}
		}

		private void dispatchBufferedKeyEvents() {
			synchronized (keyEventBuffer) {
				resetIndexes();
				dispatchBufferedKeyEvents(keyEventBuffer.size());
			}
		}

		private void resetIndexes() {
			for (int j = 0; j < indexes.size(); j++) {
				indexes.set(j, -1);
			}
		}

		/**
		 * Re-sends the oldest number events. Off the event dispatch thread it queues them with
		 * invokeLater; then it removes them from the buffer.
		 */
		private void dispatchBufferedKeyEvents(int number) {
			synchronized (keyEventBuffer) {
				keyboardWedgeIsDispatching = true;
				int i = 0;
				for (final KeyEvent event : keyEventBuffer) {
					if (EventQueue.isDispatchThread()) {
						KeyboardFocusManager.getCurrentKeyboardFocusManager()
								.dispatchKeyEvent(event);
					} else {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								KeyboardFocusManager
										.getCurrentKeyboardFocusManager()
										.dispatchKeyEvent(event);
							}
						});
					}

					i++;
					if (i == number) {
						break;
					}
				}
				keyboardWedgeIsDispatching = false;

				if (number == keyEventBuffer.size()) {
					keyEventBuffer.clear();
				} else {
					for (int j = 0; j < number; j++) {
						keyEventBuffer.remove(0);
					}
				}
			}
		}

		/**
		 * Modifiers and key characters are ignored; non-typed events need the same ID and key
		 * code.
		 */
		private boolean keyEventsMatch(KeyEvent e1, KeyEvent e2) {

			if (e1.getID() == KeyEvent.KEY_TYPED
					&& e2.getID() == KeyEvent.KEY_TYPED) {
				return true;
			}

			return e1.getID() == e2.getID()
					&& e1.getKeyCode() == e2.getKeyCode();
		}

		/**
		 * Polls every 10 ms, so a scheduled flush happens roughly 100 to 110 ms after the last
		 * schedule call.
		 */
		private class DelayedDispatchThread extends Thread {

			/**
			 * Long.MAX_VALUE means nothing is scheduled.
			 */
			private volatile long dispatchAt = Long.MAX_VALUE;

			public DelayedDispatchThread() {
				super("KeyboardWedge.DelayedDispatchThread");
				this.start();
			}

			@Override
			public void run() {
				while (true) {
					long now = System.currentTimeMillis();
					if (now > dispatchAt) {
						synchronized (keyEventBuffer) {
							// Checked again under the buffer lock, because dispatchKeyEvent
							// reschedules while holding that lock.
							if (now > dispatchAt) {
								dispatchAt = Long.MAX_VALUE;
								dispatchBufferedKeyEvents();
							}
						}
					}

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}

			public void schedule(long delay) {
				dispatchAt = System.currentTimeMillis() + delay;
			}

			public void cancel() {
				dispatchAt = Long.MAX_VALUE;
			}
		}
	}
}
