package si.quasara.common.gui;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * A panel used to right align a component. Empty space is dynamicaly grown to fill the difference.
 * <br><br>
 * Normaly there is no need to use this class as it is recommended to use Layout Managers instead.
 * Use this only when in need to alter a third party panel by adding a component to a specific
 * alignment, therefore its component has to be put into the RightAlignPanel.
 *
 * @see si.quasara.common.gui.BorderAlignedPanel
 */
public class RightAlignedPanel extends BorderAlignedPanel {

    /**
     * Creates a new RightAlignedPanel with given component installed.
     *
     * @param component - a component to align
     * @see java.awt.BorderLayout
     */
    public RightAlignedPanel(JComponent component) {
        // EAST keeps the component at its preferred width on the right edge. The remaining width
        // goes to the empty side.
        super(component, BorderLayout.EAST);
    }
}
