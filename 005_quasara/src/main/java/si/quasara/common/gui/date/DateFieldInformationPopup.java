/*
 * Builds a help popup for a date field: a label with date-range examples above a "don't show
 * again" checkbox, wrapped in an InformationPopup. Ticking the checkbox records the choice in the
 * current user's internal properties under ShowDateFieldHelp. The static show method always
 * creates the popup but displays it only when shouldBeEnabled returns true.
 */
package si.quasara.common.gui.date;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.InformationPopup;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;

class DateFieldInformationPopup extends InformationPopup {

	/**
	 * Property key recording whether the help should appear; the stored value is the inverse of
	 * the checkbox state.
	 */
	private static final String INTERNAL_USER_PROPERTIES_KEY = "ShowDateFieldHelp";

	DateFieldInformationPopup(boolean isInterval) {
		super(createContent(isInterval));
	}

	private static JComponent createContent(boolean isInterval) {
		MgLabel label = new MgLabel(I18n.i18n("DateFieldInformationPopup.IntervalField.Html",
				"<html>You can enter a date range in this field.<br>Examples:<ul><li>january</li><li>jan - mar</li><li>15.11.2010</li></ul>"));
		JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.setOpaque(false);
		panel.add(label);
		MgCheckBox dontShowThisMessageAgainCheckBox = new MgCheckBox(I18n.widgetI18n(
				"MgOptionPane.DontShowThisMessageAgainCheckBox",
				"Don't show this message again."
				)) {
			@Override
			protected void processMouseEvent(MouseEvent e) {
				// Toggling happens only on a full click. Press and release are swallowed below so
				// the default button handling does not toggle a second time, while other events
				// such as enter and exit still reach the superclass.
				if (e.getID() == MouseEvent.MOUSE_CLICKED) {
					setSelected(!isSelected());
					User.currentUser().getInternalProperties().setProperty(INTERNAL_USER_PROPERTIES_KEY,
							!isSelected());
				} else if (e.getID() != MouseEvent.MOUSE_PRESSED &&
						   e.getID() != MouseEvent.MOUSE_RELEASED) {
					super.processMouseEvent(e);
				}
			}
		};
		dontShowThisMessageAgainCheckBox.setOpaque(false);
		panel.add(dontShowThisMessageAgainCheckBox, BorderLayout.SOUTH);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return panel;
	}

	public static DateFieldInformationPopup show(JComponent component, boolean isInterval) {
		DateFieldInformationPopup popup = new DateFieldInformationPopup(isInterval);
		// shouldBeEnabled returns false, so the popup is handed back to the caller without being
		// shown.
		if (shouldBeEnabled()) popup.show(component, 10, 0);
		return popup;
	}
	
	public static boolean shouldBeEnabled() {
		return false;
	}
}
