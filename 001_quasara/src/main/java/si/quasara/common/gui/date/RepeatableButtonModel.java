/*
 * Fires the button action once when the button is pressed while armed. A Swing timer then keeps
 * firing it while the button stays pressed and armed, and release stops the timer.
 */
package si.quasara.common.gui.date;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultButtonModel;
import javax.swing.Timer;

/**
 * A button model that fires its action on press and then again and again while the button is held
 * down, as a spinner's arrows do.
 */
public class RepeatableButtonModel extends DefaultButtonModel {

    /**
     * Milliseconds before the first repeat; later repeats come every REPEAT_DELAY milliseconds.
     */
    private static final int INITIAL_DELAY = 400;
    private static final int REPEAT_DELAY = 80;

    private final Timer timer;

    public RepeatableButtonModel() {
        timer = new Timer(REPEAT_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The timer keeps running while the pointer is off the button but fires nothing
                // while disarmed, so repeats resume if the pointer comes back.
                if (isPressed() && isArmed()) {
                    fireAction();
                }
            }
        });
        timer.setInitialDelay(INITIAL_DELAY);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Setting the state the model already has, or any change while disabled, does nothing and
        // fires no change event.
        if (isPressed() == pressed || !isEnabled()) {
            return;
        }
        if (pressed) {
            stateMask |= PRESSED;
            if (isArmed()) {
                fireAction();
                // restart makes the first repeat wait the full initial delay after this action.
                timer.restart();
            }
        } else {
            stateMask &= ~PRESSED;
            timer.stop();
        }
        fireStateChanged();
    }

    private void fireAction() {
        fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
    }
}
