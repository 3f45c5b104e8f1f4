/*
 * Progress bar for sending error reports that only supplies localized status texts to its base
 * class; both constructors pass their range, and optionally the orientation, straight through.
 */
package si.quasara.blagajna.common.exception;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.jira.ErrorReportProgressBar;

public class AdvantikErrorReportProgressBar extends ErrorReportProgressBar {

    public AdvantikErrorReportProgressBar(int min, int max) {
        super(min, max);
    }

    public AdvantikErrorReportProgressBar(int orient, int min, int max) {
        super(orient, min, max);
    }

    /**
     * The percentage fills the {0} placeholder, so 40 gives "Sending [40%]" in the fallback text.
     */
    public String getSendingText(int percentage) {
        return I18n.i18n("AdvantikErrorReportProgressBar.SendingText", "Sending [{0}%]",
                new Object[]{Integer.valueOf(percentage)});
    }

    public String getFinishedText() {
        return I18n.i18n("AdvantikErrorReportProgressBar.FinishedText", "Report sent!");
    }

    public String getErrorText() {
        return I18n.i18n("AdvantikErrorReportProgressBar.ErrorText", "Error!");
    }
}
