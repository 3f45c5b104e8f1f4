package si.quasara.common.gui.mgwidget;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

import si.quasara.common.i18n.WidgetI18n;

/**
 * A button that needs to be either enabled or clicked after startCountdown() has been called
 */
@SuppressWarnings("CheckReturnValue")
public abstract class AbstractAutoButton extends MgButton implements AutoButton {

    /**
     * Timer delay and period in milliseconds: the first tick comes one second after
     * startCountdown(), then one tick per second.
     */
    private static final int SECOND = 1000;
    /**
     * Has the same shape as the countdown text with up to three digits. The label's length
     * therefore does not grow when the countdown starts.
     */
    private static final String BUTTON_WIDTH_FIXING_SUFFIX = " - 000";
    private Timer clickTimer;
    private String originText;
    private TimerTask timerTask;
    private final int clickTimeoutSeconds;

    public AbstractAutoButton(WidgetI18n i18n, int clickTimeoutSeconds) {
        this(i18n, null, clickTimeoutSeconds);
    }

    public AbstractAutoButton(WidgetI18n i18n, String actionCommand, int clickTimeoutSeconds) {
        super(i18n, actionCommand);
        this.clickTimeoutSeconds = clickTimeoutSeconds;

        // setText appends a width fixing suffix; the original text is kept without it
        originText = getText().replace(BUTTON_WIDTH_FIXING_SUFFIX, "");

        // Daemon timer thread. restart() replaces this Timer because a cancelled Timer cannot
        // schedule tasks again.
        clickTimer = new Timer(true);
    }

    @Override
    public void startCountdown() {
        // Each call builds a fresh task whose counter starts at clickTimeoutSeconds.
        // startCountdown() must run before restart(), which cancels timerTask.
        timerTask = new TimerTask() {
            int counter = clickTimeoutSeconds;

            @Override
            public void run() {
                // The timer runs on its own thread, so text changes and the finish callback are
                // handed to the event dispatch thread. counter is only read and changed there.
                EventQueue.invokeLater(() -> {
                    // Worked example for a timeout of 3: at 1 s, 2 s and 3 s the text reads "X -
                    // 3", "X - 2", "X - 1". At 4 s the text is restored and onCountdownFinished()
                    // runs. A timeout of 0 or less finishes on the first tick.
                    if (counter > 0) {
                        setCustomText(originText + " - " + counter--);
                    } else {
                        setCustomText(originText);
                        // Cancels the whole Timer, not only the task. Starting again needs
                        // restart().
                        clickTimer.cancel();
                        onCountdownFinished();
                    }
                });
            }
        };

        clickTimer.schedule(timerTask, SECOND, SECOND);
    }

    /**
     * restart countdown. If you turned it off just by enabling/clicking the button, then you need to call its setEnabled(false)
     */
    public void restart() {
        timerTask.cancel();
        clickTimer.cancel();
        // A cancelled Timer rejects new tasks, so a new one is created before rescheduling.
        clickTimer = new Timer(true);
        startCountdown();
    }

    protected abstract void onCountdownFinished();

    public void stopCountdown() {
        clickTimer.cancel();
        // Queued behind any tick already posted to the event queue, so the plain text is what
        // remains. onCountdownFinished() is not called on a stop.
        EventQueue.invokeLater(() -> setCustomText(originText));
    }

    private void setCustomText(String text) {
        // Skips this class's setText, so the countdown text gets no width suffix and no
        // conversion.
        super.setText(text);
    }

    @Override
    public void setText(String text) {
        text = MgWidgetUtils.convertMultiLineTextToHtml(this, text);
        // The constructor strips this suffix again when it captures originText.
        text = text + BUTTON_WIDTH_FIXING_SUFFIX;

        super.setText(text);
    }

}
