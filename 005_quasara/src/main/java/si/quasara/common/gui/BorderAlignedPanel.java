/*
 * Panel that holds a single component at the given BorderLayout constraint, such as
 * BorderLayout.NORTH.
 */
package si.quasara.common.gui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class BorderAlignedPanel extends JPanel {
	public BorderAlignedPanel(JComponent component, String border) {
		super(new BorderLayout());
		add(component, border);
	}
}
