package si.quasara.edavki.bon.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * One calendar is shared by every caller. It uses the JVM default time zone, fixed when the
     * class loads.
     */
    private static Calendar calInstance = Calendar.getInstance();

    /**
     * Vrne novi datum za vpisano stevilo let
     *
     * @param fromDate vhodni datum ki ga zelimo povecati
     * @return novi datum za vpisane lete
     */
    public synchronized static Date addYears(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.YEAR);
    }

    /**
     * Vrne novi datum za vpisano stevilo mesecev
     *
     * @param fromDate vhodni datum ki ga zelimo povecati
     * @return novi datum za vpisane mesece
     */
    public synchronized static Date addMonths(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.MONTH);
    }

    /**
     * Vrne novi datum za vpisano stevilo dni
     *
     * @param fromDate vhodni datum ki ga zelimo povecati
     * @return novi datum za vpisane dni
     */
    public synchronized static Date addDays(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.DATE);
    }

    /**
     * Vrne novi datum za vpisano stevilo ur
     *
     * @param date vhodni datum ki ga zelimo povecati
     * @param amount  stevilo ur za katerega zelimo nov datum
     * @return novi datum za vpisane ure
     */
    public synchronized static Date addHours(Date date, int amount) {
        return addField(date, amount, Calendar.HOUR_OF_DAY);
    }

    /**
     * Vrne novi datum za vpisano stevilo minut
     *
     * @param fromDate vhodni datum ki ga zelimo povecati
     * @return novi datum za vpisane minute
     */
    public synchronized static Date addMinutes(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.MINUTE);
    }

    /**
     * Vrne novi datum za vpisano stevilo sekund
     *
     * @param fromDate vhodni datum ki ga zelimo povecati
     * @return novi datum za vpisane sekunde
     */
    public synchronized static Date addSeconds(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.SECOND);
    }

    /**
     * Not synchronized itself. Every caller must hold the DateUtils class lock until getTime
     * returns, or another thread can reset the shared calendar mid-call. Calendar.getTime returns
     * a new Date, so fromDate is left unchanged. Months clamp to the last valid day: January 31
     * plus one month gives February 28 or 29.
     */
    private static Date addField(Date fromDate, int amount, int field) {
        Calendar calendar = getInternalCalendar(fromDate);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * A null timestamp makes setTime throw NullPointerException.
     */
    private static synchronized Calendar getInternalCalendar(Date timestamp) {
        DateUtils.calInstance.setTime(timestamp);
        return DateUtils.calInstance;
    }
}
