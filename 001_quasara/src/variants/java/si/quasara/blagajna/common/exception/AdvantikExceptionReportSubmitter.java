/*
 * Wraps error details in an AdvantikExceptionJiraIssue and passes it to the submitInBackground
 * method inherited from ErrorReportSubmitter. The no-argument constructor creates a non-manual
 * submitter. Exception reports pass a null summary so that one is derived from the throwable,
 * while manual reports pass a summary with no throwable.
 */
package si.quasara.blagajna.common.exception;

import java.awt.image.RenderedImage;

import si.quasara.common.jira.ErrorReportSubmitter;

public class AdvantikExceptionReportSubmitter extends ErrorReportSubmitter {

    public AdvantikExceptionReportSubmitter() {
        this(false);
    }

    public AdvantikExceptionReportSubmitter(final boolean isManual) {
        super(isManual);
    }

    public void submitInBackground(Throwable throwable, String comment, RenderedImage screenshotImage) {
        // Passes a null progress bar, the same as the four-argument overload called with null.
        submitInBackground(new AdvantikExceptionJiraIssue(throwable, null, comment, screenshotImage), null);
    }

    public void submitInBackground(Throwable throwable, String comment, RenderedImage screenshotImage,
            AdvantikErrorReportProgressBar progressBar) {
        submitInBackground(new AdvantikExceptionJiraIssue(throwable, null, comment, screenshotImage), progressBar);
    }

    public void submitManualErrorReport(String summary, String comment, RenderedImage screenshotImage,
            AdvantikErrorReportProgressBar progressBar) {
        submitInBackground(new AdvantikExceptionJiraIssue(null, summary, comment, screenshotImage), progressBar);
    }
}
