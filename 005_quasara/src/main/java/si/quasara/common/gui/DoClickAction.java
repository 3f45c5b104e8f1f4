/*
 * Action that clicks the wrapped button only while it is visible and enabled. An MgButton gets
 * doInvisibleClick; any other button gets doClick with zero press time.
 */
package si.quasara.common.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

import si.quasara.common.gui.mgwidget.MgButton;

public class DoClickAction extends AbstractAction {

	private AbstractButton button;

	public DoClickAction(AbstractButton button) {
		this.button = button;
	}

	@Override public void actionPerformed(ActionEvent e) {
		if (button.isVisible() && button.isEnabled()) {
			if (button instanceof MgButton) {
				MgButton mgButton = (MgButton) button;
				mgButton.doInvisibleClick();
			} else {
				button.doClick(0);
			}
		}
	}

}
