/*
 * A cancel button with a default label and icon, a fixed action command and an optional Escape key
 * accelerator.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;

public class JCancel extends MgButton {
	public static final String CANCEL_ACTION_COMMAND = "Cancel";

	public JCancel() {
		this(null);
	}

	public JCancel(boolean handleEscape) {
		this(null, handleEscape);
	}

	public JCancel(WidgetI18n widgetI18n) {
		this(widgetI18n, false);
	}

	public JCancel(WidgetI18n widgetI18n, boolean handleEscape) {
		super(widgetI18n == null ? 
				I18n.widgetI18n("OkCancelPanel.CancelButton", "&Cancel", "Cancels the changes made to the form", "/icons16/Cancel_16x16.png") : 
				widgetI18n);
		// The fixed command lets listeners, such as a filtered ForwardingActionListener, tell this
		// button apart.
		setActionCommand(CANCEL_ACTION_COMMAND);
		setHandleEscape(handleEscape);
	}

	public void setHandleEscape(boolean handleEscape) {
		// Passing false adds nothing and leaves any accelerator already set.
		if (handleEscape) {
			setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		}
	}
}
