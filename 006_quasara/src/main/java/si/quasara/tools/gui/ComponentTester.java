/*
 * Shows any Swing component alone in a packed, centred frame; closing the frame exits the JVM.
 */
package si.quasara.tools.gui;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class ComponentTester extends JFrame {

	public ComponentTester(JComponent component) {
		setContentPane(component);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}
}
