/*
 * Adds to the base handler a way to total the current user's work-log balance over a date range.
 * The daily and monthly overview handlers use it.
 */
package si.quasara.timeandattendance.handlers;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLine;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineKey;

public abstract class AbstractOverviewHandler<REQUEST, RESPONSE> extends AbstractHandler<REQUEST, RESPONSE> {

    public AbstractOverviewHandler(Session session, String body, Class<REQUEST> requestClazz,
            Class<RESPONSE> responseClazz) {
        super(session, body, requestClazz, responseClazz);
    }

    protected long getBalanceMinutes(Date fromDate, Date toDate) {
        Map<WorkLogReportLineKey,WorkLogReportLine> dataMap = new HashMap<>();
        WorkLogUtils.calculateWorkLog(User.currentUser(), fromDate, toDate,
                Party.defaultParty().getOrganizationUnits(), dataMap, false, session, false);
        // A fresh map is filled by calculateWorkLog for the current user across the default
        // party's organization units, then each line's balance working time is added up. With no
        // lines the sum is 0, and callers treat the result as minutes.
        return dataMap.values().stream().map(line -> line.getDailySums().getBalanceWorkingTime()).reduce(0L, Long::sum);
    }

}
