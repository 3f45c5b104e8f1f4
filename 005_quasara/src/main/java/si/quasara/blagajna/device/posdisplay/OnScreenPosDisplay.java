/*
 * Emulates the two-row display in an always-on-top Swing window, with green text on black in two
 * stacked labels. setText replaces the chosen label's text and sets its alignment; clear empties
 * both labels. The window cannot be disposed, and close does nothing, so the emulator stays
 * visible.
 */
package si.quasara.blagajna.device.posdisplay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import si.quasara.common.data.ComPortParameters;

public class OnScreenPosDisplay
        extends PosDisplay
{
    private JLabel firstRow = new JLabel();
    private JLabel secondRow = new JLabel();

    private JFrame dialog = new JFrame("POS display emulator")
    {
        @Override
        public void dispose()
        {
            // Ignored, so the emulator window stays open.
        }
    };

    /**
     * The ComPortParameters argument is not read. It only gives PosDisplayFactory the constructor
     * signature it looks up. The window is built and shown right here.
     */
    public OnScreenPosDisplay(ComPortParameters comPortParameters)
    {
        dialog.setAlwaysOnTop(true);

        JPanel panel = new JPanel(new GridLayout(2, 1, 0, 5));
        panel.setBackground(Color.BLACK);
        panel.setPreferredSize(new Dimension(400, 80));

        firstRow.setForeground(Color.GREEN);

        secondRow.setForeground(Color.GREEN);

        panel.add(firstRow);
        panel.add(secondRow);

        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setVisible(true);

        panel.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                // The font follows the label height: in the initial 80-pixel panel with a 5-pixel
                // gap, each label is about 37 pixels high, giving a font of about 29.6 points.
                firstRow.setFont(firstRow.getFont().deriveFont(firstRow.getHeight() * 0.8f));
                secondRow.setFont(secondRow.getFont().deriveFont(secondRow.getHeight() * 0.8f));
            }
        });
    }

    @Override
    public void clear()
    {
        firstRow.setText("");
        secondRow.setText("");
    }

    @Override
    public void setText(int row, String text)
    {
        setText(row, text, false);
    }

    @Override
    public void setText(int row, String text, boolean alignRight)
    {
        // Only rows 0 and 1 map to a label, and any other row is ignored. Unlike the serial
        // displays, there is no caching, truncation or character substitution.
        JLabel label;
        if (row == 0)
            label = firstRow;
        else if (row == 1)
            label = secondRow;
        else return;

        label.setText(text);
        label.setHorizontalAlignment(alignRight ? SwingConstants.RIGHT : SwingConstants.LEFT);
    }

    @Override
    public void close()
    {
    }
}
