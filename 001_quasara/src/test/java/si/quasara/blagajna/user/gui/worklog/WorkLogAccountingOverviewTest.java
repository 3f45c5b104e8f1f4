package si.quasara.blagajna.user.gui.worklog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogStateType;

/**
 * A row of Parties > Work log accounting overview as its filter form builds it: days of leave are
 * counted against the user's daily obligation, and the interval's obligation in hours.
 */
public class WorkLogAccountingOverviewTest {

    @Test
    public void aFullTimeUsersLeaveDayAndObligationAreCountedInMinutes() {
        User user = new User();
        user.setEmployment(new Employment(Employment.EmploymentType.FULL_TIME));
        WorkLogAccountingOverviewRow row = new WorkLogAccountingOverviewRow("Novak Ana", "Ana",
                user.getWorkingTimeObligation(), 11, 0);

        row.addDuration(WorkLogStateType.LEAVE, 480L);
        row.addDuration(WorkLogStateType.SICKDAY, 240L);

        assertEquals("1 d", row.getLeaveText());
        assertEquals("0 d 4 h", row.getSickdayDaysText());
        assertEquals("88 h", row.getWorkingObligationText());
    }
}
