/*
 * Lists X-report print events in a table, each shown as a lightweight summary rather than a loaded
 * entity. The rows are fetched once, while the form is constructed, by a single HQL query that
 * builds the summary objects directly. The table columns then read those summaries through
 * property paths that name their getters. A summary can later load its full XReportPrintedEvent
 * from a session by id, and the edit form is a DummyForm.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.sale.data.XReportPrintedEvent;
import si.quasara.common.DataSummary;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

public class XReportPrintedEventsForm extends JTableAndEditForm<DummyForm<XReportPrintedEventsForm.XReportPrintedEventSummary>, XReportPrintedEventsForm.XReportPrintedEventSummary> {

    public XReportPrintedEventsForm() {
        // The query runs as an argument to the base constructor, so the list reflects the database
        // at the moment the form is created and is not refreshed here.
        super(I18n.i18n("XReportPrintedEventsForm.Title", "X-Report print events"),
            new JSuperTable(getTableColumnProviders()),
            findXReportPrintedEvents(),
            false, false, false, true);
    }

    private static Collection<XReportPrintedEventSummary> findXReportPrintedEvents() {
        Session session = HibernateUtils.createSession();
        try {
            // Inner joins drop any event that lacks a user, the user's party, a sales interval or
            // that interval's organization unit. The constructor expression passes the party name
            // as user and the login username as userName, so the argument order must match the
            // summary constructor.
            Query query = session.createQuery("SELECT new si.quasara.blagajna.sale.gui.XReportPrintedEventsForm$XReportPrintedEventSummary(xe.id, xe.timestamp, p.name, u.username, si.dateInterval, ou.name) FROM XReportPrintedEvent xe JOIN xe.user u JOIN u.party p JOIN xe.salesInterval si JOIN si.organizationUnit ou");
            return (Collection<XReportPrintedEventsForm.XReportPrintedEventSummary>) query.list();
        } finally {
            // Closing in finally releases the session even when the query fails. The returned
            // summaries are plain objects built by the query, so the collection stays usable after
            // the close.
            session.close();
        }
    }

    @Override
    protected void handleActualDelete(boolean isHardDelete, List<XReportPrintedEventSummary> selectedObjects) {
        super.handleActualDelete(isHardDelete, selectedObjects);
    }

    @Override
    protected DummyForm createEditForm() {
        return new DummyForm<XReportPrintedEventsForm.XReportPrintedEventSummary>();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Each path names a getter on the summary: "userAndUserName" reads getUserAndUserName, and
        // "salesInterval.fromDate" goes through getSalesInterval to the interval's fromDate.
        return Arrays.asList(
            new PropertyPathTableColumnProvider(I18n.i18n("XReportPrintedEventsForm.TimestampColumn", "Timestamp"), Date.class, "timestamp"),
            new PropertyPathTableColumnProvider(I18n.i18n("XReportPrintedEventsForm.UserColumn", "User"), String.class, "userAndUserName"),
            new PropertyPathTableColumnProvider(I18n.i18n("XReportPrintedEventsForm.OrganizationUnitColumn", "Organization unit"), String.class, "organizationUnitName"),
            new PropertyPathTableColumnProvider(I18n.i18n("XReportPrintedEventsForm.SalesIntervalStartColumn", "Sales interval start"), Date.class, "salesInterval.fromDate"),
            new PropertyPathTableColumnProvider(I18n.i18n("XReportPrintedEventsForm.SalesIntervalStopColumn", "Sales interval stop"), Date.class, "salesInterval.toDate")

        );
    }

    public static class XReportPrintedEventSummary implements DataSummary<XReportPrintedEvent> {

        /**
         * Kept so getDataObject can find the entity again; no column displays it.
         */
        private long id;
        private Date timestamp;
        private String user;
        private String userName;
        private DateTimeInterval salesInterval;
        private String organizationUnitName;


        public XReportPrintedEventSummary(long id, Date timestamp, String user, String userName, DateTimeInterval salesInterval,
                                          String organizationUnitName) {
            this.id = id;
            this.timestamp = timestamp;
            this.user = user;
            this.userName = userName;
            this.salesInterval = salesInterval;
            this.organizationUnitName = organizationUnitName;
        }

        public String getUser() {
            return user;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * Combines both names for the User column, so party name "Front Desk" and username "desk1"
         * give "Front Desk (desk1)". A null part prints as "null".
         */
        public String getUserAndUserName() {
            return user + " (" + userName + ")";
        }

        public DateTimeInterval getSalesInterval() {
            return salesInterval;
        }

        public String getOrganizationUnitName() {
            return organizationUnitName;
        }

        @Override
        public XReportPrintedEvent getDataObject(Session session) {
            // session.load may return an uninitialized proxy without querying. A missing row only
            // surfaces as an exception when the proxy is first used, which must happen while the
            // given session is still open.
            return (XReportPrintedEvent)session.load(getDataClass(), id);
        }

        @Override
        public void update(XReportPrintedEvent xReportPrintedEvent) {

        }

        public Class<XReportPrintedEvent> getDataClass() {
            return XReportPrintedEvent.class;
        }
    }
}
