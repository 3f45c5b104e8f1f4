/*
 * XML response giving an employment type and a daily obligation in minutes, both fixed at
 * construction. The type is written as the enum constant's name, for example FULL_TIME.
 */
package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "employmentResponse")
public class EmploymentResponse {

    @JacksonXmlProperty(localName = "type")
    private EmploymentType type;

    @JacksonXmlProperty(localName = "dailyObligationMinutes")
    private int dailyObligationMinutes;

    public EmploymentResponse(EmploymentType type, int dailyObligationMinutes) {
        this.type = type;
        this.dailyObligationMinutes = dailyObligationMinutes;
    }

    public EmploymentType getType() {
        return type;
    }

    public int getDailyObligationMinutes() {
        return dailyObligationMinutes;
    }

}
