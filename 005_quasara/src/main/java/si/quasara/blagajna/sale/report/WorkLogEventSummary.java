/*
 * Pairs a clock-in or clock-out event type with its moment, so a user's work-log events can be
 * sorted by time and printed with a localized timestamp.
 */
package si.quasara.blagajna.sale.report;

import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class WorkLogEventSummary implements Comparable<WorkLogEventSummary> {

    private Date eventTimestamp;
    private WorkLogEventType eventType;

    public WorkLogEventSummary(Date eventTimestamp, WorkLogEventType eventType) {
        this.eventTimestamp = eventTimestamp;
        this.eventType = eventType;
    }

    public Date getEventTimestamp() {
        return eventTimestamp;
    }

    public String getFormattedEventTimestamp(DateFormatKey dateFormatKey) {
        return I18n.i18n(eventTimestamp, dateFormatKey);
    }

    public WorkLogEventType getEventType() {
        return eventType;
    }

    /**
     * Compares by timestamp only, through DateUtils.compareNullSafe, so a clock-in and a clock-out
     * at the same instant compare equal and a stable sort keeps their insertion order.
     */
    @Override
    public int compareTo(WorkLogEventSummary o) {
        return DateUtils.compareNullSafe(eventTimestamp, o.getEventTimestamp());
    }
}
