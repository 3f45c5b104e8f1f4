/*
 * XML response for a monthly overview that echoes the requested month and year and adds a balance
 * in minutes.
 */
package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "monthlyOverviewResponse")
public class MonthlyOverviewResponse extends MonthlyOverviewRequest {

    @JacksonXmlProperty(localName = "balanceMinutes")
    private long balanceMinutes;

    /**
     * Copies month and year from the request through the inherited setters; unlike the daily
     * response, there is no day to copy.
     */
    public MonthlyOverviewResponse(MonthlyOverviewRequest monthlyOverviewRequest, long balanceMinutes) {
        this.balanceMinutes = balanceMinutes;
        setMonth(monthlyOverviewRequest.getMonth());
        setYear(monthlyOverviewRequest.getYear());
    }

    public long getBalanceMinutes() {
        return balanceMinutes;
    }

    public void setBalanceMinutes(long balanceMinutes) {
        this.balanceMinutes = balanceMinutes;
    }
}
