/*
 * Builds a tab header for a JTabbedPane from a title label and a close button. Neither piece
 * stores its tab's index. Both ask the pane with indexOfTabComponent each time, so the header
 * stays right after tabs before it are added or removed. A click calls closeTabAndFrame when the
 * pane is a DesktopTabPanel.DesktopTabbedPane, and otherwise calls plain remove.
 */
package si.quasara.blagajna.common.gui;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A tab header with the tab's title and a small button that closes the tab, and on the desktop
 * the tab's internal frame with it.
 */
public class ButtonTabComponent extends JPanel {

    public ButtonTabComponent(final JTabbedPane tabbedPane) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);

        JLabel label = new JLabel() {
            @Override
            public String getText() {
                // The title is read from the pane on every paint rather than copied, so setTitleAt
                // shows at once. Until this panel is installed as a tab component the index is -1,
                // and the label shows no text.
                int index = tabbedPane.indexOfTabComponent(ButtonTabComponent.this);
                return index == -1 ? null : tabbedPane.getTitleAt(index);
            }
        };
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        add(label);

        JButton closeButton = new JButton("\u00D7");
        closeButton.setMargin(new Insets(0, 2, 0, 2));
        closeButton.setFocusable(false);
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = tabbedPane.indexOfTabComponent(ButtonTabComponent.this);
                // An index of -1 means this header is no longer in the pane, so a late click does
                // nothing.
                if (index != -1 && tabbedPane instanceof DesktopTabPanel.DesktopTabbedPane) {
                    ((DesktopTabPanel.DesktopTabbedPane) tabbedPane).closeTabAndFrame(index);
                }
                else if (index != -1) {
                    tabbedPane.remove(index);
                }
            }
        });
        add(closeButton);
    }
}
