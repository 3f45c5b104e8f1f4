/*
 * Sees every key event through a dispatcher on the keyboard focus manager and turns a burst that
 * matches a registered activation sequence into one string for that sequence's plugin. While a
 * sequence is only partly matched, its events are held back. They are sent on once no sequence can
 * still match, or once 100 ms pass without a further match. After a full match the held keys are
 * dropped and typed characters are collected until Enter is released, with all events in between
 * consumed. The dispatcher, its buffer and the delayed-dispatch thread share state under locks on
 * the dispatcher and the buffer.
 */
package si.quasara.common;

import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;

public class KeyboardWedge1 extends KeyboardWedge {

    public static final Logger LOG = Logger.getLogger(KeyboardWedge1.class);

    /**
     * When true, a gap longer than INTER_CHARACTER_DELAY during data capture aborts the capture.
     */
    private static boolean TIMEOUT_DURING_DATA_ENABLED = true;

    public KeyboardWedge1() {
        // The dispatcher receives key events before the focused component does, which lets it hold
        // back or consume them.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new MyKeyEventDispatcher());
    }

    private class MyKeyEventDispatcher implements KeyEventDispatcher {

        /**
         * True from a full sequence match until Enter is released or the data times out.
         */
        private boolean wedgeActivated;
        private KeyboardWedgePlugin activatedPlugin;
        /**
         * Events held back while some sequence is partly matched, oldest first.
         */
        private final List<KeyEvent> keyEventBuffer = new ArrayList<KeyEvent>(100);
        /**
         * Set while held events are being dispatched, so their synchronous re-entry into
         * dispatchKeyEvent lets them through unexamined.
         */
        private boolean keyboardWedgeIsDispatching;
        private StringBuilder sbuf = new StringBuilder(20);
        private DelayedDispatchThread delayedDispatch = new DelayedDispatchThread();
        private boolean logEvents = Configuration.getBooleanProperty("LogKeyboardEvents", false);
        private long lastKeyEventTimestamp;

        /**
         * Returning true consumes the event; returning false lets it continue to the focused
         * component.
         */
        @Override
        public synchronized boolean dispatchKeyEvent(KeyEvent e) {

            // ignore this key events if it was dispatched by KeyboardWedge, not the keyboard
            if (keyboardWedgeIsDispatching)
                return false;

            if (logEvents)
                LOG.info("dispatchKeyEvent: " + e.getWhen() + ", " + e.paramString());

            if (wedgeActivated) {
                if (TIMEOUT_DURING_DATA_ENABLED) {
                    long now = System.currentTimeMillis();
                    // Example: previous event at 1000 ms and this one at 1101 ms gives 1100 <
                    // 1101, so capture is aborted and this event passes on normally; at 1100 ms it
                    // is still accepted.
                    if (lastKeyEventTimestamp + INTER_CHARACTER_DELAY < now) {
                        LOG.warn("Timeout when reading external device data. Plugin: "
                                + activatedPlugin.getClass().getSimpleName()
                                + "  Read: " + sbuf.toString());
                        sbuf.setLength(0);
                        wedgeActivated = false;
                        return false;
                    }
                    lastKeyEventTimestamp = now;
                }

                // Only typed events carry characters, and the newline typed by Enter is left out;
                // pressed and released events are ignored, except Enter's release, which ends the
                // data.
                if (e.getID() == KeyEvent.KEY_TYPED) {
                    if (e.getKeyChar() != '\n')
                        sbuf.append(e.getKeyChar());
                } else if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (activatedPlugin != null)
                        activatedPlugin.process(sbuf.toString());
                    sbuf.setLength(0);
                    wedgeActivated = false;
                }
                // let's consume all events, so other components have no chance to accept wrong data
                return true;
            }
            else {
                // Pressing Ctrl+Shift+Alt+F12 throws a RuntimeException with a test message out of
                // the dispatcher.
                if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F12
                        && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0
                        && (e.getModifiers() & InputEvent.CTRL_MASK) != 0
                        && (e.getModifiers() & InputEvent.ALT_MASK) != 0) {
                    throw new RuntimeException("Test exception!");
                }

                // A plugin may claim a single event before sequence matching; the first that
                // returns true consumes it, and matching is skipped for that event.
                for (KeyboardWedgePlugin plugin : plugins) {
                    if (plugin.processSpecial(e))
                        return true;
                }
            }

            synchronized (keyEventBuffer) {
                // Ends as the highest position matched by this event across all sequences, or -1
                // when it matches none.
                int maxMatchIndex = -1;
                for (int i = 0; i < activationSequences.size(); i++) {
                    List<KeyEvent> sequence = activationSequences.get(i);
                    Integer currIndex = indexes.get(i)+1;

                    if (keyEventsMatch(e, sequence.get(currIndex))) {
                        maxMatchIndex = Math.max(maxMatchIndex, currIndex);
                        // On completion the held activation keys are dropped rather than
                        // delivered, and the capture timer starts from now.
                        if (currIndex == sequence.size() - 1) {
                            keyEventBuffer.clear();
                            wedgeActivated = true;
                            lastKeyEventTimestamp = System.currentTimeMillis();
                            activatedPlugin = plugins.get(i);
                            indexes.set(i, -1);
                        }
                        else {
                            indexes.set(i, currIndex);
                        }
                    }
                    else {
                        indexes.set(i, -1);
                    }
                }
                if (!wedgeActivated) {
                    // No sequence matches: flush everything held back, which also resets every
                    // index, and let this event through.
                    if (maxMatchIndex == -1) {
                        dispatchBufferedKeyEvents();
                        return false;
                    }
                    keyEventBuffer.add(e);
                    // Keeps only the last maxMatchIndex+1 events, the ones the longest partial
                    // match can consist of. For example, with 3 held events and a new one that
                    // matches only position 0, the buffer reaches 4 and the 3 oldest are
                    // dispatched.
                    if (maxMatchIndex+1 < keyEventBuffer.size())
                        dispatchBufferedKeyEvents(keyEventBuffer.size() - maxMatchIndex - 1);
                    // Each new partial match pushes the flush deadline 100 ms ahead, so a lone
                    // Escape typed by hand is delivered after about that delay.
                    delayedDispatch.schedule(INTER_CHARACTER_DELAY);
                }
                // When activation has just completed, the final event of the sequence is consumed
                // as well.
                return true;
            }
        }

        /**
         * Resets every sequence's progress before flushing, since the held events no longer form a
         * prefix of anything.
         */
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
         * Dispatches the oldest number events in order, then removes exactly those from the front.
         */
        private void dispatchBufferedKeyEvents(int number) {
            synchronized (keyEventBuffer) {
                keyboardWedgeIsDispatching = true;
                int i = 0;
                for (final KeyEvent event : keyEventBuffer) {
                    // Off the event dispatch thread, as when the delayed thread flushes, events
                    // are queued with invokeLater, which keeps their order.
                    if (EventQueue.isDispatchThread())
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(event);
                    else {
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(event);
                        }});
                    }
                    i++;
                    if (i == number)
                        break;
                }
                keyboardWedgeIsDispatching = false;
                // If all were sent, the buffer is cleared in one go; otherwise the sent ones are
                // removed from the front one at a time.
                if (number == keyEventBuffer.size())
                    keyEventBuffer.clear();
                else {
                    for (int j = 0; j < number; j++)
                        keyEventBuffer.remove(0);
                }
            }
        }

        /**
         * Any two typed events match whatever their characters; other events must agree on event
         * ID and key code, with modifiers and key location ignored.
         */
        private boolean keyEventsMatch(KeyEvent e1, KeyEvent e2) {
            if (e1.getID() == KeyEvent.KEY_TYPED && e2.getID() == KeyEvent.KEY_TYPED)
                return true;

            return e1.getID() == e2.getID() && e1.getKeyCode() == e2.getKeyCode();
        }

        /**
         * Polls every 10 ms and flushes the held events once dispatchAt has passed; Long.MAX_VALUE
         * means no flush is scheduled.
         */
        private class DelayedDispatchThread extends Thread {

            private volatile long dispatchAt = Long.MAX_VALUE;

            public DelayedDispatchThread() {
                super("KeyboardWedge.DelayedDispatchThread");
                start();
            }

            @Override
            public void run() {
                while (true) {
                    long now = System.currentTimeMillis();
                    if (now > dispatchAt) {
                        synchronized (keyEventBuffer) {
                            // The deadline is checked again under the buffer lock, because a new
                            // partial match may have pushed it forward between the first check and
                            // taking the lock.
                            if (now > dispatchAt) {
                                dispatchAt = Long.MAX_VALUE;
                                dispatchBufferedKeyEvents();
                            }
                        }
                    }
                    // An interrupt ends this thread by throwing out of run.
                    try {
                        sleep(10);
                    }
                    catch (InterruptedException e) { throw new RuntimeException(e); }
                }
            }

            /**
             * Sets the deadline relative to now, replacing any earlier one.
             */
            public void schedule(long delay) {
                dispatchAt = System.currentTimeMillis() + delay;
            }

            public void cancel() {
                dispatchAt = Long.MAX_VALUE;
            }
        }

    }

}
