/*
 * Tests two work log calculations against a throwaway database. The first builds an overview row
 * from a full-time user's obligation, adds leave and sick durations in minutes and reads the row's
 * formatted texts. The second saves a clock-in and clock-out pair, then reads the daily sums by
 * presence type from the report's data source. Night shift is switched on only for the second test
 * and switched off again in its finally block.
 */
package si.quasara.blagajna.user.gui.worklog;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

/**
 * A row of Parties > Work log accounting overview as its filter form builds it: days of leave are
 * counted against the user's daily obligation, and the interval's obligation in hours.
 */
public class WorkLogAccountingOverviewTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_worklog_overview_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void aFullTimeUsersLeaveDayAndObligationAreCountedInMinutes() {
        User user = new User();
        user.setEmployment(new Employment(Employment.EmploymentType.FULL_TIME));
        WorkLogAccountingOverviewRow row = new WorkLogAccountingOverviewRow("Novak Ana", "Ana",
                user.getWorkingTimeObligation(), 11, 0);

        // Durations are in minutes. 480 is one full day of the full-time obligation and is shown
        // as "1 d"; 240 is four hours and is shown as "0 d 4 h".
        row.addDuration(WorkLogStateType.LEAVE, 480L);
        row.addDuration(WorkLogStateType.SICKDAY, 240L);

        assertEquals("1 d", row.getLeaveText());
        assertEquals("0 d 4 h", row.getSickdayDaysText());
        assertEquals("88 h", row.getWorkingObligationText());
    }

    @Test
    public void aNightShiftEndingAt23BooksItsLastHourAsNightShift() {
        // Night shift is switched on before the events are saved and the report is built; the
        // finally block switches it off so it does not carry over to later tests.
        OrganizationUnitSettings.getInstance().setNightShiftInUse(true);
        Session session = HibernateUtils.createSession();
        try {
            // A newly created user owns the events, so no earlier log entries enter the sums.
            User user = ProgramDatabase.logInNewUser(session, "ana", "ana");
            Date wednesday = DateUtils.createDate(2025, 11, 17);
            Transaction tx = session.beginTransaction();
            new WorkLogEvent(user, WorkLogEventType.CLOCK_IN, DateUtils.createDate(wednesday, 15, 0, 0), Workstation.currentWorkstation()).save(session);
            new WorkLogEvent(user, WorkLogEventType.CLOCK_OUT, DateUtils.createDate(wednesday, 23, 0, 0), Workstation.currentWorkstation()).save(session);
            tx.commit();

            // The interval runs from the start of that day to the start of the next.
            WorkLogReport report = new WorkLogReport(Collections.singletonList(user),
                    new DateTimeInterval(wednesday, DateUtils.getNextDay(wednesday)), false, false, false, Collections.emptySet());
            WorkLogReportLineSum sums = ((WorkLogReport.WorkLogReportDataSource) report.getDataSource())
                    .getUserWorkLogReportLines(user).get(0).getDailySums();
            // The report is closed once the sums object is taken; the sums are checked after
            // closing.
            report.close();

            // Of the eight hours from 15:00 to 23:00, the last 60 minutes count as night shift and
            // the other 420 as regular: 60 + 420 = 480.
            assertEquals(Long.valueOf(60), sums.getDailySumsByType().get(WorkPresenceType.NIGHT_SHIFT));
            assertEquals(Long.valueOf(420), sums.getDailySumsByType().get(WorkPresenceType.REGULAR));
        } finally {
            session.close();
            OrganizationUnitSettings.getInstance().setNightShiftInUse(false);
        }
    }
}
