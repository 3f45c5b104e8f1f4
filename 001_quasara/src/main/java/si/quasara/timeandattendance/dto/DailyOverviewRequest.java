/*
 * Carries a calendar day as three separate integers. Jackson XML writes them as a
 * dailyOverviewRequest element with day, month and year children. Nothing checks the values; all
 * three stay 0 until set. Month is 1-based, unlike java.util.Calendar.
 */
package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The day of the overview; month runs from 1 to 12.
 */
@JacksonXmlRootElement(localName = "dailyOverviewRequest")
public class DailyOverviewRequest {

    @JacksonXmlProperty(localName = "day")
    private int day;

    @JacksonXmlProperty(localName = "month")
    private int month;

    @JacksonXmlProperty(localName = "year")
    private int year;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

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
