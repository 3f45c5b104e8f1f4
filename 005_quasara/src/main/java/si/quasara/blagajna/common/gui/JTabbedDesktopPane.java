/*
 * Puts a JSuperDesktopPane in the center of a border layout, with its tab panel in a strip above
 * it.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class JTabbedDesktopPane extends JPanel {

    private JSuperDesktopPane superDesktopPane = new JSuperDesktopPane();

    public JTabbedDesktopPane() {
        super(new BorderLayout());
        add(superDesktopPane, BorderLayout.CENTER);
        add(superDesktopPane.getDesktopTabPanel(), BorderLayout.NORTH);
    }

    public JSuperDesktopPane getSuperDesktopPane() {
        return superDesktopPane;
    }
}
