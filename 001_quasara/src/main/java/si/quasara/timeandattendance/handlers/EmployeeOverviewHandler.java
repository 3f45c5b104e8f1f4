/*
 * Reports the current user's leave balance as of now, together with the start balance that a
 * whole-day work-log report for today gives that user. No request body is read.
 */
package si.quasara.timeandattendance.handlers;

import java.util.Collections;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.worklog.WorkLogReport;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.timeandattendance.dto.EmployeeOverviewResponse;

public class EmployeeOverviewHandler extends AbstractHandler<Void, EmployeeOverviewResponse> {

    public EmployeeOverviewHandler(Session session) {
        super(session, null, Void.class, EmployeeOverviewResponse.class);
    }

    @Override
    public String handle() {
        Date now = new Date();
        User user = User.currentUser();
        // The report covers only this user and only today. Its data source is then cast to the
        // report's own type so the per-user start balance can be read.
        WorkLogReport workLogReport = new WorkLogReport(Collections.singletonList(user), DateTimeInterval.wholeDay(now), true, true, false, Collections.EMPTY_SET);
        WorkLogReport.WorkLogReportDataSource dataSource = (WorkLogReport.WorkLogReportDataSource) workLogReport.getDataSource();
        // The leave balance is computed directly with the session, separately from the report
        // above.
        int leaveBalance = WorkLogUtils.calculateLeaveBalance(session, user, now);
        return serialize(new EmployeeOverviewResponse(leaveBalance, dataSource.getUserStartBalance(user)));
    }

}
