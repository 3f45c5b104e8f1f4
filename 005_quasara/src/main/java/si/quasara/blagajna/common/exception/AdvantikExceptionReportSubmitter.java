/*
 * Sends error reports in the background through a proxy read from configuration, wrapping each
 * exception or manual report into an issue object before handing it to the base class.
 */
package si.quasara.blagajna.common.exception;

import java.awt.image.RenderedImage;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.jira.ErrorReportSubmitter;

public class AdvantikExceptionReportSubmitter extends ErrorReportSubmitter {
    public AdvantikExceptionReportSubmitter() {
        // The no-argument form creates a non-manual submitter.
        this(false);
    }

    public AdvantikExceptionReportSubmitter(boolean manual) {
        // Proxy host defaults to null and port to 80 when they are not configured.
        super(Configuration.getProperty("HttpProxyHost", null),
                Configuration.getIntProperty("HttpProxyPort", 80),
                manual);
    }

    public void submitInBackground(Throwable throwable, String comment, RenderedImage screenshotImage) {
        // No summary is given, so the issue derives it from the exception; no progress bar is
        // attached.
        submitInBackground(new AdvantikExceptionJiraIssue(throwable, null, comment, screenshotImage), null);
    }

    public void submitInBackground(Throwable throwable, String comment, RenderedImage screenshotImage, AdvantikErrorReportProgressBar progressBar) {
        submitInBackground(new AdvantikExceptionJiraIssue(throwable, null, comment, screenshotImage), progressBar);
    }

    public void submitManualErrorReport(String summary, String comment, RenderedImage screenshotImage, AdvantikErrorReportProgressBar progressBar) {
        // With no throwable, the description has no exception or stack-trace sections and the
        // caller's summary is used as is.
        submitInBackground(new AdvantikExceptionJiraIssue(null, summary, comment, screenshotImage), progressBar);
    }

}
