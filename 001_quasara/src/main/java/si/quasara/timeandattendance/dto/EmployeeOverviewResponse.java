/*
 * XML response carrying two minute balances: a leave balance as an int and an overall balance as a
 * long. It has no setters, so both values are fixed when the object is constructed.
 */
package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "employeeOverviewResponse")
public class EmployeeOverviewResponse {

    @JacksonXmlProperty(localName = "leaveBalanceMinutes")
    private int leaveBalanceMinutes;

    @JacksonXmlProperty(localName = "balanceMinutes")
    private long balanceMinutes;

    public EmployeeOverviewResponse(int leaveBalanceMinutes, long balanceMinutes) {
        this.leaveBalanceMinutes = leaveBalanceMinutes;
        this.balanceMinutes = balanceMinutes;
    }

    public int getLeaveBalanceMinutes() {
        return leaveBalanceMinutes;
    }

    public long getBalanceMinutes() {
        return balanceMinutes;
    }
}
