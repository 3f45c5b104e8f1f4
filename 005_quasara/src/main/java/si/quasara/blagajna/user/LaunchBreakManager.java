/*
 * Contract for folding one lunch-break interval into a work-log sum line.
 */
package si.quasara.blagajna.user;

import java.util.Date;

import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineSum;

public interface LaunchBreakManager {

    void sumLunchBreak(Date beginning, Date end, WorkLogReportLineSum sumLine);

}
