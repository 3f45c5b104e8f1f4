/*
 * Places the given component against the west edge of a BorderAlignedPanel.
 */
package si.quasara.common.gui;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class LeftAlignedPanel extends BorderAlignedPanel {
   public LeftAlignedPanel(JComponent component) {
      super(component, BorderLayout.WEST);
   }
}
