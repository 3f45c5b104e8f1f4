/*
 * Button that starts disabled and becomes enabled when the inherited countdown runs out; restart
 * disables it again before counting anew.
 */
package si.quasara.common.gui.mgwidget;

import si.quasara.common.i18n.WidgetI18n;

/**
 * A button that gets enabled automatically after n seconds after startCountdown() has been called
 */
@SuppressWarnings("CheckReturnValue")
public class MgAutoEnabledButton extends AbstractAutoButton {

    public MgAutoEnabledButton(WidgetI18n i18n, int clickTimeoutSeconds) {
        this(i18n, null, clickTimeoutSeconds);
    }

    public MgAutoEnabledButton(WidgetI18n i18n, String actionCommand, int clickTimeoutSeconds) {
        super(i18n, actionCommand, clickTimeoutSeconds);

        setEnabled(false);
    }

    @Override
    protected void onCountdownFinished() {
        setEnabled(true);
    }

    @Override
    public void restart() {
        // Needed because the countdown only ever enables; without this, an already enabled button
        // would stay clickable during the new count.
        setEnabled(false);
        super.restart();
    }
}
