/*
 * Switches between Swing's normal toggle behavior and a press-time one. Once enableTouchScreenMode
 * has given the model its button, and while the global switch and the button's client property
 * allow it, pressing an armed button flips the selection, repaints and fires the action at once
 * instead of on release. setArmed and setPressed work together, so losing the arm also releases
 * the press.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * Toggle button model that, in touch screen mode, toggles and fires the button action as soon as
 * the button is pressed, as ImmediateActionButtonModel does for plain buttons.
 */
public class ImmediateActionToggleButtonModel extends JToggleButton.ToggleButtonModel {

	private boolean touchScreenMode;
	private AbstractButton button;

	public void enableTouchScreenMode(AbstractButton button) {
		this.button = button;
		touchScreenMode = true;
	}

	@Override
	public void setPressed(boolean makePressed) {
		if (!immediateActionEnabled()) {
			super.setPressed(makePressed);
			return;
		}
		if ((isPressed() == makePressed) || !isEnabled()) return;

		if (makePressed) {
			stateMask |= PRESSED;
		} else {
			stateMask &= ~PRESSED;
		}

		// This also runs on release, but isPressed is false then, so the selection flips and the
		// action fires once per press.
		if (isPressed() && isArmed()) {
			setSelected(!isSelected());
			ImmediateActionButtonModel.paintButtonPressImmediately(button);
			fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand(),
					EventQueue.getMostRecentEventTime(), 0));
		}

		fireStateChanged();

		// If the action left the button no longer showing, the press and arm are cleared here,
		// because no release will reach it.
		if (makePressed && isArmed() && !button.isShowing()) {
			setPressed(false);
			setArmed(false);
		}
	}

	@Override
	public void setArmed(boolean makeArmed) {
		super.setArmed(makeArmed);
		// Disarming while pressed, as when the pointer leaves the button, releases it without a
		// second action, since the action already ran on press.
		if (immediateActionEnabled() && (!makeArmed) && isPressed()) {
			setPressed(false);
			button.repaint();
		}
	}

	private boolean immediateActionEnabled() {
		if (button == null || !touchScreenMode || !ImmediateActionButtonModel.IMMEDIATE_BUTTON_ACTIONS_ENABLED) {
			return false;
		}
		Boolean enablable = (Boolean) button.getClientProperty(ImmediateActionButtonModel.IMMEDIATE_ACTIONS_ENABLABLE);
		// A missing client property counts as allowed; only an explicit false keeps this button on
		// normal behavior.
		return enablable == null || enablable;
	}
}
