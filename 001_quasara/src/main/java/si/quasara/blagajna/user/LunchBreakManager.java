package si.quasara.blagajna.user;

import java.util.Date;

import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineSum;

/**
 * Strategy for charging lunch breaks into a worklog report line's daily sums.
 */
public interface LunchBreakManager {
    void sumLunchBreak(Date beginning, Date end, WorkLogReportLineSum sumLine);
    void updateLunchBreakTime(WorkLogReportLineSum sumLine);
}
