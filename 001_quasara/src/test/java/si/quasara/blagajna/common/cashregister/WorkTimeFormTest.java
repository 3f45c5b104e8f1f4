/*
 * Drives the work-time form on the Swing event thread against a database created once for the
 * class. One test clicks the clock-in button and expects the month-overview button to stay
 * enabled. The other test saves a business-in event an hour back for a new user, then expects a
 * click on clock-out to store a clock-out as that user's last event. Buttons are found by a
 * recursive walk of the form's component tree.
 */
package si.quasara.blagajna.common.cashregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Date;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

/** The POS work-time screen: clocking in keeps its month overviews at hand. */
public class WorkTimeFormTest {

    @BeforeClass
    public static void start() throws Exception {
        // The millisecond suffix gives each run a differently named database.
        ProgramDatabase.start("t_worktime_" + System.currentTimeMillis());
        // The admin is logged in once here and logged in again by the second test's finally block,
        // so both tests start from the admin login.
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    /**
     * Depth-first search that checks each component before descending into it. It returns the
     * first MgButton whose "WorkLogEventType" client property or text equals the argument, or null
     * when none matches. The argument must be non-null because equals is called on it.
     */
    private static MgButton find(Container container, Object eventTypeOrText) {
        for (Component component : container.getComponents()) {
            if (component instanceof MgButton && (eventTypeOrText.equals(((MgButton) component).getClientProperty("WorkLogEventType"))
                    || eventTypeOrText.equals(((MgButton) component).getText()))) {
                return (MgButton) component;
            }
            if (component instanceof Container) {
                MgButton button = find((Container) component, eventTypeOrText);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void overviewStaysEnabledAfterClockIn() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            WorkTimeForm form = new WorkTimeForm();
            // If no button carries the clock-in event type, find returns null and this call
            // throws, which fails the test.
            find(form, WorkLogEventType.CLOCK_IN).doClick();
            MgButton overview = find(form, "This month overview");
            assertTrue(overview.isEnabled());
        });
    }

    /** At work by an event entered in Work log, with no clock-in left, the user clocks out. */
    @Test
    public void clockOutWithNoClockInIsSavedWhereBreaksAreAsked() throws Exception {
        // This setting is switched back off in the finally block, so later tests see it as it was.
        OrganizationUnitSettings.getInstance().setWorkLogTypeBreakUsedInUse(true);
        Session session = HibernateUtils.createSession();
        try {
            // The user is created and logged in through the test's own session, which is closed at
            // the end of the test.
            User user = ProgramDatabase.logInNewUser(session, "bor", "bor");
            Transaction tx = session.beginTransaction();
            // The business-in event is placed sixty minutes before now and committed before the
            // form is built, so it is that user's latest event when clock-out is clicked.
            new WorkLogEvent(user, WorkLogEventType.BUSINESS_IN, DateUtils.addMinutes(new Date(), -60), Workstation.currentWorkstation()).save(session);
            tx.commit();
            ProgramDatabase.onEventThread(() -> find(new WorkTimeForm(), WorkLogEventType.CLOCK_OUT).doClick());
            // The last event is read back through the test's session and must now be the
            // clock-out.
            assertEquals(WorkLogEventType.CLOCK_OUT, WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user).getType());
        } finally {
            session.close();
            OrganizationUnitSettings.getInstance().setWorkLogTypeBreakUsedInUse(false);
            // Logging the admin back in restores the login that start() left for the other test.
            ProgramDatabase.logInAdmin();
        }
    }
}
