/*
 * Answers a request for a month with the current user's work-log balance over that whole month,
 * returned together with the request.
 */
package si.quasara.timeandattendance.handlers;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.common.util.DateUtils;
import si.quasara.timeandattendance.dto.MonthlyOverviewRequest;
import si.quasara.timeandattendance.dto.MonthlyOverviewResponse;

public class MonthlyOverviewHandler extends AbstractOverviewHandler<MonthlyOverviewRequest, MonthlyOverviewResponse> {

    public MonthlyOverviewHandler(Session session, String body) {
        super(session, body, MonthlyOverviewRequest.class, MonthlyOverviewResponse.class);
    }

    @Override
    public String handle() {
        MonthlyOverviewRequest request = deserialize();
        // The range starts on day 1, and the month is shifted down by one for createDate, so month
        // 12 is passed as 11, 1.
        Date fromDate = DateUtils.createDate(request.getYear(), request.getMonth() - 1, 1);
        // Ending at the end of the month makes the range cover every day of it.
        Date toDate = DateUtils.getEndOfMonth(fromDate);
        long presentMinutes = getBalanceMinutes(fromDate, toDate);
        MonthlyOverviewResponse response = new MonthlyOverviewResponse(request, presentMinutes);
        return serialize(response);
    }

}
