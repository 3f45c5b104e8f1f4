/*
 * Holds the registry behind keyboard-wedge input: each plugin is registered with a sequence of key
 * events that, once typed, hands the following keyboard input to that plugin. Three parallel lists
 * hold, at the same position, a sequence, its plugin and how far that sequence has matched so far,
 * so registration appends to all three together. The first request creates one shared
 * KeyboardWedge1 instance. main opens a small window for trying two sequences by hand.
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

public abstract class KeyboardWedge {
    public static final Logger LOG = Logger.getLogger(KeyboardWedge1.class);

    private static KeyboardWedge instance;

    /**
     * Milliseconds: the longest gap between key events that still counts as one burst, used by the
     * subclass both for flushing held keys and for the data timeout.
     */
    protected static final long INTER_CHARACTER_DELAY = 100;

    protected List<List<KeyEvent>> activationSequences = new ArrayList<List<KeyEvent>>();
    protected List<KeyboardWedgePlugin> plugins = new ArrayList<KeyboardWedgePlugin>();
    /**
     * -1 means no event of that sequence has matched yet; after a partial match it holds the
     * position of the last matched event.
     */
    protected List<Integer> indexes = new ArrayList<Integer>();

    public void registerPlugin(KeyEvent[] activationSequence, KeyboardWedgePlugin plugin) {
        registerPlugin(Arrays.asList(activationSequence), plugin);
    }

    /**
     * Registration order decides which plugin wins when two sequences complete on the same event,
     * because the subclass keeps the last one it finds.
     */
    public void registerPlugin(List<KeyEvent> activationSequence, KeyboardWedgePlugin plugin) {
        activationSequences.add(activationSequence);
        plugins.add(plugin);
        indexes.add(-1);
    }

    /**
     * The first call creates the subclass, which installs its dispatcher on the current keyboard
     * focus manager; later calls return that same object.
     */
    public static KeyboardWedge getInstance() {
        if (instance == null)
            instance = new KeyboardWedge1();
        return instance;
    }

    /**
     * Opens a frame with a text area to type into and a label that shows the data each plugin
     * receives.
     */
    public static void main(String[] args) {
        final JFrame frame = new JFrame();
        final JPanel panel = new JPanel(new BorderLayout());

        final JTextArea textarea = new JTextArea();
        textarea.setColumns(50);
        textarea.setRows(10);
        panel.add(textarea);

        final JLabel lastEventLabel = new JLabel();
        panel.add(lastEventLabel, BorderLayout.SOUTH);

        frame.setContentPane(panel);
        frame.pack();

        // Matching compares only event ID and key code, so the source component and the zero
        // timestamps and modifiers in these events have no effect.
        Component DUMMY_SOURCE = new JTextField();

        KeyboardWedge wedge = KeyboardWedge.getInstance();
        // Each key appears as pressed, typed and released, in the order the events arrive; typed
        // entries match any typed event, so their characters are never checked. This sequence is
        // Escape, m, g.
        wedge.registerPlugin(Arrays.asList(
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) 0x1b, KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char) 0x1b),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, (char) 0x1b, KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_M, 'm', KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'm'),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_M, 'm', KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_G, 'g', KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'g'),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_G, 'g', KeyEvent.KEY_LOCATION_STANDARD)
                ),
                new KeyboardWedgePlugin() {
                    @Override
                    public void process(String data) {
                        lastEventLabel.setText("MG: " + data);
                    }

                    // Returning false means this plugin never claims a key on its own, so it acts
                    // only after its sequence has completed.
                    @Override
                    public boolean processSpecial(KeyEvent e) {
                        return false;
                    }
                });

        // Same Escape prefix with g and m swapped, so both sequences advance together over the
        // first three events and part at the fourth.
        wedge.registerPlugin(Arrays.asList(
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) 0x1b, KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char) 0x1b),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, (char) 0x1b, KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_G, 'g', KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'g'),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_G, 'g', KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_M, 'm', KeyEvent.KEY_LOCATION_STANDARD),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'm'),
                new KeyEvent(DUMMY_SOURCE, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_M, 'm', KeyEvent.KEY_LOCATION_STANDARD)
                ),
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
