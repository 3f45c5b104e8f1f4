/*
 * Opens a small window with a counter label at the bottom. Its Data instance runs its own thread,
 * which raises the count once a second until the count passes 100, and calls the registered
 * listener after each change; the listener writes "count = N" into the label.
 */
package si.quasara.blagajna.temp;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class EventTest extends JFrame {

    Data data;
    JLabel label;

    public EventTest() {
        label = getLabel();
        data = new Data();
        data.addDataUpdateListener(new DataUpdateListener() {
            public void dataUpdateOccured(DataUpdateEvent event) {
                System.out.println("Event Received!");
                label.setText("count = " + event.getValue());
            }
        });

        getContentPane().add(label, BorderLayout.SOUTH);

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(300, 200);
        setLocation(200, 200);
        setVisible(true);
    }

    private JLabel getLabel() {
        label = new JLabel("  ", SwingConstants.CENTER);
        Dimension d = label.getPreferredSize();
        // Keeps the preferred width of the blank text but fixes the height at 25 pixels.
        d.height = 25;
        label.setPreferredSize(d);
        return label;
    }

    public static void main(String[] args) {
        new EventTest();
    }
}
