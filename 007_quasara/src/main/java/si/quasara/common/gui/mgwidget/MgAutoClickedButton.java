/*
 * Turns an MgButton into a button that clicks itself after a countdown. startCountdown schedules a
 * daemon Timer whose first tick comes after one second, then one every second. Each tick is handed
 * to the Swing event thread, which shows the remaining seconds after the label. When the seconds
 * run out, the button clicks itself once and stops the timer. stopCountdown cancels the timer and
 * puts the plain label back. Every label set through setText carries a fixed suffix, so the label
 * already has the length of a three-digit countdown.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Action;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.i18n.WidgetI18n;

@SuppressWarnings("serial")
public class MgAutoClickedButton extends MgButton implements AutoClickedButton {

    /**
     * Both the first delay and the period of the timer, in milliseconds.
     */
    private static final int SECOND = 1000;
    /**
     * Has the same length as the countdown text for three-digit counts, e.g. " - 120".
     * startCountdown removes it before adding the live count.
     */
    private static final String BUTTON_WIDTH_FIXING_SUFFIX = " - 000";

    /**
     * One-element array, so the anonymous tick can decrement it. It is read and written only on
     * the event thread and holds the seconds still to be shown.
     */
    private final int[] counter;
    /**
     * Label without the width suffix, captured by startCountdown. It stays null until then.
     */
    private String originText;
    /**
     * Runs on a daemon thread. A cancelled Timer rejects further schedule calls with
     * IllegalStateException, so each instance can run only one countdown.
     */
    private final Timer clickTimer = new Timer(true);
    /**
     * Stops a second doClick from ticks that were already queued on the event thread before cancel
     * took effect.
     */
    private boolean clicked;

    public MgAutoClickedButton(int clickTimeoutSeconds) {
        this((Privilege) null, clickTimeoutSeconds);
    }

    public MgAutoClickedButton(String text, int clickTimeoutSeconds) {
        this(text, (String) null, clickTimeoutSeconds);
    }

    public MgAutoClickedButton(WidgetI18n i18n, int clickTimeoutSeconds) {
        this(i18n, (Privilege) null, clickTimeoutSeconds);
    }

    /**
     * The text is set after construction, so it passes through the overridden setText and gets the
     * suffix.
     */
    public MgAutoClickedButton(String text, String actionCommand, int clickTimeoutSeconds) {
        this((WidgetI18n) null, (Privilege) null, actionCommand, clickTimeoutSeconds);
        setText(text);
    }

    public MgAutoClickedButton(WidgetI18n i18n, Privilege privilege, int clickTimeoutSeconds) {
        this(i18n, privilege, (String) null, clickTimeoutSeconds);
    }

    public MgAutoClickedButton(WidgetI18n i18n, String actionCommand, int clickTimeoutSeconds) {
        this(i18n, (Privilege) null, actionCommand, clickTimeoutSeconds);
    }

    /**
     * Each constructor chain ends here, in the Action constructor or in the four-argument one, and
     * each of these seeds the counter with the timeout.
     */
    public MgAutoClickedButton(Privilege privilege, int clickTimeoutSeconds) {
        super(privilege);
        this.counter = new int[]{clickTimeoutSeconds};
    }

    public MgAutoClickedButton(Action action, int clickTimeoutSeconds) {
        super(action);
        this.counter = new int[]{clickTimeoutSeconds};
    }

    public MgAutoClickedButton(WidgetI18n i18n, Privilege privilege, String actionCommand, int clickTimeoutSeconds) {
        super(i18n, privilege, actionCommand);
        this.counter = new int[]{clickTimeoutSeconds};
    }

    @Override
    public void startCountdown() {
        // Strips the suffix that setText appended. The label is read on the calling thread.
        originText = getText().replace(BUTTON_WIDTH_FIXING_SUFFIX, "");
        // With a timeout of 3, the label reads "X - 3", "X - 2" and "X - 1" at one, two and three
        // seconds, and the click comes at four seconds. A timeout of 0 or less clicks on the first
        // tick.
        clickTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Moves the work to the event thread, so label, counter and flag are touched only
                // there.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (counter[0] > 0) {
                            setCustomText(originText + " - " + counter[0]--);
                        } else if (!clicked) {
                            clicked = true;
                            // Cancelling before doClick stops any further ticks from being
                            // scheduled.
                            clickTimer.cancel();
                            doClick();
                        }
                    }
                });
            }
        }, SECOND, SECOND);
    }

    @Override
    public void stopCountdown() {
        // Cancels on the calling thread. Ticks already queued on the event thread may still run.
        clickTimer.cancel();
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Restores the label captured by startCountdown. If counting never started, the
                // label is left as it is.
                if (originText != null) {
                    setCustomText(originText);
                }
            }
        });
    }

    /**
     * Calls the superclass setText directly, skipping the HTML conversion and the suffix of the
     * override, so countdown labels are shown exactly as built.
     */
    private void setCustomText(String text) {
        super.setText(text);
    }

    @Override
    public void setText(String text) {
        text = MgWidgetUtils.convertMultiLineTextToHtml(this, text);
        // isAutoClicked is always true in this class, so every label set here gets the suffix.
        if (isAutoClicked()) {
            text += BUTTON_WIDTH_FIXING_SUFFIX;
        }
        super.setText(text);
    }

    @Override
    public boolean isAutoClicked() {
        return true;
    }

}
