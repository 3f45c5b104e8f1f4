package si.quasara.common.gui.mgwidget;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;

/**
 * Button model that, in touch screen mode, fires the button action as soon as
 * the button is pressed. In the same mode, the button is released again if it
 * is no longer showing on the screen after the press.
 */
public class ImmediateActionButtonModel extends DefaultButtonModel {

	public final static String IMMEDIATE_ACTIONS_ENABLABLE = "ImmediateActionsEnablable";

	private boolean touchScreenMode;
	private AbstractButton button;

	/**
	 * Controlled by the system property "ImmediateButtonActions" (default true).
	 */
	public static boolean IMMEDIATE_BUTTON_ACTIONS_ENABLED = Boolean.valueOf(System.getProperty("ImmediateButtonActions", "true"));

	public boolean isTouchScreenMode() {
		return touchScreenMode;
	}

	/**
	 * The immediate path runs only after this call, so button is non-null whenever that path
	 * dereferences it.
	 */
	public void enableTouchScreenMode(AbstractButton button) {
		this.button = button;
		touchScreenMode = true;
	}

	/**
	 * {@inheritDoc}
	 * Fire the action immediately.
	 *
	 * @see javax.swing.DefaultButtonModel#setPressed(boolean)
	 */
	@Override
	public void setPressed(boolean makePressed) {
		if (!immediateActionEnabled()) {
			super.setPressed(makePressed);
			return;
		}
		// Sets stateMask directly because super.setPressed fires the action on release. Here the
		// action fires on press while armed, and release fires nothing.
		if ((isPressed() == makePressed) || !isEnabled()) return;

		if (makePressed) {
			stateMask |= PRESSED;
		} else {
			stateMask &= ~PRESSED;
		}

		if (isPressed() && isArmed()) {
			// Paints the pressed look first, so it shows before a possibly long action runs.
			paintButtonPressImmediately(button);
			int modifiers = 0;
			AWTEvent currentEvent = EventQueue.getCurrentEvent();
			if (currentEvent instanceof InputEvent) {
				modifiers = ((InputEvent)currentEvent).getModifiers();
			} else if (currentEvent instanceof ActionEvent) {
				modifiers = ((ActionEvent)currentEvent).getModifiers();
			}
			fireActionPerformed(new ActionEvent(
					this,
					ActionEvent.ACTION_PERFORMED,
					getActionCommand(),
					EventQueue.getMostRecentEventTime(),
					modifiers));
		}

		fireStateChanged();

		// If the action hid or removed the button, no release will arrive. The model is reset
		// here, and the recursive call takes the unpressed path.
		if (makePressed && isArmed() && !button.isShowing()) {
			setPressed(false);
			setArmed(false);
		}
	}

	@Override
	public void setArmed(boolean makeArmed) {
		super.setArmed(makeArmed);
		// Disarming while pressed releases the button without firing, because the action already
		// fired on press.
		if (immediateActionEnabled() && (!makeArmed) && isPressed()) {
			setPressed(false);
			button.repaint();
		}
	}

	public boolean isImmediateActionsEnablable(){
		boolean deflt = true;
		if(button==null) return deflt;
		// The client property must be a Boolean. If it is absent, or the model has no button yet,
		// the result is true.
		Boolean bool = (Boolean)button.getClientProperty(IMMEDIATE_ACTIONS_ENABLABLE);
		return (bool==null)?deflt:bool;
	}

	private boolean immediateActionEnabled() {
		return isImmediateActionsEnablable() && touchScreenMode && IMMEDIATE_BUTTON_ACTIONS_ENABLED;
	}


	public static void paintButtonPressImmediately(AbstractButton button){
		MgWidgetUtils.paintImmediately(button);
	}

}
