/*
 * Base for report data: keeps the compiled report's resource name, a display title and a Hibernate
 * session opened at construction. Every constructor ends in the last one, which fills in a missing
 * title and appends the date intervals. getReport loads and localizes the report on each call.
 * close cancels any running query before closing the session, so every instance needs a close call
 * when done.
 */
package si.quasara.blagajna.common.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public abstract class AbstractReportData implements ReportData {
    private static final Logger LOG = Logger.getLogger(AbstractReportData.class);

    private String reportFilename;
    private String title;
    private Session session;

    protected AbstractReportData(String reportFilename) {
        this(reportFilename, null);
    }

    protected AbstractReportData(String reportFilename, String title) {
        this(reportFilename, title, (DateTimeInterval) null);
    }

    protected AbstractReportData(String reportFilename, String title, DateTimeInterval dateIntervalForTitle) {
        this(reportFilename, title, dateIntervalForTitle == null ? Collections.<DateTimeInterval>emptyList() : Collections.singleton(dateIntervalForTitle));
    }

    protected AbstractReportData(String reportFilename, String title, Collection<DateTimeInterval> dateIntervalsForTitle) {
        this.reportFilename = reportFilename;

        // A null title is looked up under the concrete subclass's simple name plus ".Title", so a
        // subclass FooReport looks up FooReport.Title.
        if (title == null) {
            title = I18n.i18n(getClass().getSimpleName() + ".Title");
        }

        if (dateIntervalsForTitle == null) {
            dateIntervalsForTitle = Collections.emptyList();
        }

        String dates =
            StringUtils.build(dateIntervalsForTitle,
            ", ",
            new TextRenderer<DateTimeInterval>() {
                public String render(DateTimeInterval value) {
                    return value.toLocalizedString();
                }
            });

        // With a title T and intervals rendered as a and b, the result is "T: a, b"; with no
        // intervals the colon is left out.
        this.title = title + (dates.isEmpty() ? "" : ": " + dates);

        session = HibernateUtils.createSession();
    }

    public String getTitle() {
        return title;
    }

    public JasperReport getReport() throws JRException {
        // Per Class.getResourceAsStream, a name without a leading slash is resolved against this
        // class's package; a missing resource throws an unchecked exception rather than
        // JRException.
        InputStream in = AbstractReportData.class.getResourceAsStream(reportFilename);
        if (in == null) {
            throw new RuntimeException("Cannot find report " + reportFilename);
        }

        JasperReport jasperReport;
        try {
            jasperReport = (JasperReport) JRLoader.loadObject(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOG.warn("Error while closing report stream", e);
            }
        }
        I18n.i18n(jasperReport);
        return jasperReport;
    }

    public void close() {
        try {
            if (session.isOpen()) {
                // Stops a query still running on the session before closing it; errors are logged,
                // not thrown.
                session.cancelQuery();
                session.close();
            }
        } catch (Exception e) {
            LOG.warn("Error while closing session", e);
        }
    }

    public Session getSession() {
        return session;
    }

    public void performBeforeReportShown(JComponent parent) {
    }
}
