/*
 * Pairs a component with the tooltip text meant for it; both are set in the constructor, and the
 * component is also a public field.
 */
package si.quasara.blagajna.common.mainwindow;

import javax.swing.JComponent;

public class JComponentAndToolTipText {

	public JComponent component;
	private String tooltipText;

	public JComponentAndToolTipText(JComponent component, String tooltipText) {
		this.component = component;
		this.tooltipText = tooltipText;
	}

	public JComponent getComponent() {
		return component;
	}

	public String getTooltipText() {
		return tooltipText;
	}
}
