/*
 * Carries a month and a year as plain integers, which Jackson XML writes as a
 * monthlyOverviewRequest element with month and year children. No range check is made and unset
 * fields stay 0. Month counts from 1, not from 0 as in Calendar.
 */
package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The month of the overview; month runs from 1 to 12.
 */
@JacksonXmlRootElement(localName = "monthlyOverviewRequest")
public class MonthlyOverviewRequest {

    @JacksonXmlProperty(localName = "month")
    private int month;

    @JacksonXmlProperty(localName = "year")
    private int year;

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
