/*
 * XML response for a daily overview that echoes the requested day, month and year and adds a
 * balance in minutes.
 */
package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "dailyOverviewResponse")
public class DailyOverviewResponse extends DailyOverviewRequest {

    @JacksonXmlProperty(localName = "balanceMinutes")
    private long balanceMinutes;

    /**
     * Copies the date fields from the request through the inherited setters, so the response
     * carries the same day, month and year plus the given balance.
     */
    public DailyOverviewResponse(DailyOverviewRequest dailyOverviewRequest, long balanceMinutes) {
        this.balanceMinutes = balanceMinutes;
        setDay(dailyOverviewRequest.getDay());
        setMonth(dailyOverviewRequest.getMonth());
        setYear(dailyOverviewRequest.getYear());
    }

    public long getBalanceMinutes() {
        return balanceMinutes;
    }

    public void setBalanceMinutes(long balanceMinutes) {
        this.balanceMinutes = balanceMinutes;
    }
}
