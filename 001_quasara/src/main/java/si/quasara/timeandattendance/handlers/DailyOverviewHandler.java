/*
 * Answers a request for one day with the current user's work-log balance for that day, returned
 * together with the request.
 */
package si.quasara.timeandattendance.handlers;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.common.util.DateUtils;
import si.quasara.timeandattendance.dto.DailyOverviewRequest;
import si.quasara.timeandattendance.dto.DailyOverviewResponse;

public class DailyOverviewHandler extends AbstractOverviewHandler<DailyOverviewRequest, DailyOverviewResponse> {

    public DailyOverviewHandler(Session session, String body) {
        super(session, body, DailyOverviewRequest.class, DailyOverviewResponse.class);
    }

    @Override
    public String handle() {
        DailyOverviewRequest request = deserialize();
        // The request month is shifted down by one for createDate, so month 3, day 15 is passed as
        // 2, 15.
        Date fromDate = DateUtils.createDate(request.getYear(), request.getMonth() - 1, request.getDay());
        // The range ends at the end of the same day, so only that day's lines are summed.
        Date toDate = DateUtils.getEndOfTheDay(fromDate);
        long presentMinutes = getBalanceMinutes(fromDate, toDate);
        DailyOverviewResponse response = new DailyOverviewResponse(request, presentMinutes);
        return serialize(response);
    }
}
