package si.quasara.common.gui.mgwidget;

import si.quasara.common.i18n.WidgetI18n;

/**
 * A button that gets clicked automatically after n seconds after startCountdown() has been called
 */
public class MgAutoClickedButton extends AbstractAutoButton {

    public MgAutoClickedButton(WidgetI18n i18n, int clickTimeoutSeconds) {
        super(i18n, clickTimeoutSeconds);
    }

    @Override
    protected void onCountdownFinished() {
        // Runs on the event dispatch thread, so the action listeners fire as on a real press.
        doClick();
    }
}
