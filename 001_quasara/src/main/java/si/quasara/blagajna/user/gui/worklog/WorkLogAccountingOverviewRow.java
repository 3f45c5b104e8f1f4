/*
 * Holds one user's totals for the accounting overview. The names, the daily working obligation and
 * the day counts are fixed at construction. The duration and allowance fields start at zero and
 * grow as the filter form calls addDuration, addWorkPresenceDuration and the increment methods for
 * each report line. The text getters turn these sums into display strings for the table columns,
 * using formatDailyDuration for absences and formatHourlyDuration for working time.
 */
package si.quasara.blagajna.user.gui.worklog;

import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.WorkLogStateType;

public class WorkLogAccountingOverviewRow {

    private final String userFullName;
    private final String userName;
    /**
     * This is the obligation for one working day. It is scaled by workingDays for the period
     * obligation and passed along with the absence sums to formatDailyDuration.
     */
    private final int dailyWorkingObligationInMinutes;
    private final int workingDays;
    private final int holidayDays;
    private int leaveInMinutes;
    private int sickdayInMinutes;
    private int babyCareInMinutes;
    /**
     * Regular, night, holiday-and-Sunday and New Year's Eve sums are filled only by
     * addWorkPresenceDuration, that is, from time the filter form found under AT_WORK.
     */
    private long regularWorkingTimeInMinutes;
    private long nightWorkingTimeInMinutes;
    private long holidayAndSundayWorkingTimeInMinutes;
    private long newYearsEveWorkingTimeInMinutes;
    private long specialWorkingTimeInMinutes;
    private long workFromHomeTimeInMinutes;
    private int overtimePayout;
    private int specialWorkOvertimePayout;
    private int transportAllowance;
    private int mealAllowance;
    /**
     * Sum of work-from-home time, special work time and every work-presence duration; absences and
     * payouts are not included.
     */
    private long totalWorkingTimeInMinutes;
    private long workTimeBalance;

    public WorkLogAccountingOverviewRow(
            String userFullName,
            String userName,
            int dailyWorkingObligationInMinutes,
            int workingDays,
            int holidayDays
    ) {
        this.userFullName = userFullName;
        this.userName = userName;
        this.dailyWorkingObligationInMinutes = dailyWorkingObligationInMinutes;
        this.workingDays = workingDays;
        this.holidayDays = holidayDays;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getUserName() {
        return userName;
    }

    public int getWorkingDays() {
        return workingDays;
    }

    /**
     * Obligation for the whole period, for example 480 per day over 21 working days gives 10080.
     */
    public int getWorkingObligationInMinutes() {
        return dailyWorkingObligationInMinutes * workingDays;
    }

    public long getLeaveInMinutes() {
        return leaveInMinutes;
    }

    public int getSickdayInMinutes() {
        return sickdayInMinutes;
    }

    public long getSpecialWorkingTimeInMinutes() {
        return specialWorkingTimeInMinutes;
    }

    public long getWorkFromHomeTimeInMinutes() {
        return workFromHomeTimeInMinutes;
    }

    public long getTotalWorkingTimeInMinutes() {
        return totalWorkingTimeInMinutes;
    }

    public long getOvertimePayout() {
        return overtimePayout;
    }

    public int getSpecialWorkOvertimePayout() {
        return specialWorkOvertimePayout;
    }

    public int getTransportAllowance() {
        return transportAllowance;
    }

    public int getMealAllowance() {
        return mealAllowance;
    }

    public int getDailyWorkingObligationInMinutes() {
        return dailyWorkingObligationInMinutes;
    }

    /**
     * Leave, sickday and baby-care texts hand the daily obligation to formatDailyDuration as its
     * second argument, unlike the working-time texts, which use formatHourlyDuration with minutes
     * alone.
     */
    public String getLeaveText() {
        return WorkLogUtils.formatDailyDuration(leaveInMinutes, dailyWorkingObligationInMinutes);
    }

    public String getOvertimePayoutText() {
        return WorkLogUtils.formatHourlyDuration(overtimePayout);
    }

    public String getSpecialWorkOvertimePayoutText() {
        return WorkLogUtils.formatHourlyDuration(specialWorkOvertimePayout);
    }

    /**
     * Holiday time is not accumulated from report lines; it is the holiday day count multiplied by
     * the daily obligation.
     */
    public String getHolidayDaysText() {
        return WorkLogUtils.formatDailyDuration(dailyWorkingObligationInMinutes * holidayDays, dailyWorkingObligationInMinutes);
    }

    public String getSickdayDaysText() {
        return WorkLogUtils.formatDailyDuration(sickdayInMinutes, dailyWorkingObligationInMinutes);
    }

    public String getBabyCareDaysText() {
        return WorkLogUtils.formatDailyDuration(babyCareInMinutes, dailyWorkingObligationInMinutes);
    }

    public String getRegularAtWorkTimeText() {
        return WorkLogUtils.formatHourlyDuration((int) regularWorkingTimeInMinutes);
    }

    /**
     * Night, holiday-and-Sunday, New Year's Eve and special work times are rounded up to a whole
     * hour before display. Regular, home, total and balance times are shown unrounded.
     */
    public String getNightAtWorkTimeText() {
        return WorkLogUtils.formatHourlyDuration(roundToWholeHour((int) nightWorkingTimeInMinutes));
    }

    public String getHolidayAndSundayAtWorkTimeText() {
        return WorkLogUtils.formatHourlyDuration(roundToWholeHour((int) holidayAndSundayWorkingTimeInMinutes));
    }

    public String getNewYearsEveAtWorkTimeText() {
        return WorkLogUtils.formatHourlyDuration(roundToWholeHour((int) newYearsEveWorkingTimeInMinutes));
    }

    public String getSpecialWorkTimeText() {
        return WorkLogUtils.formatHourlyDuration(roundToWholeHour((int) specialWorkingTimeInMinutes));
    }

    public String getWorkFromHomeTimeText() {
        return WorkLogUtils.formatHourlyDuration((int) workFromHomeTimeInMinutes);
    }

    public String getWorkTimeBalanceText() {
        return WorkLogUtils.formatHourlyDuration((int) workTimeBalance);
    }

    public String getWorkingObligationText() {
        return WorkLogUtils.formatHourlyDuration(getWorkingObligationInMinutes());
    }

    public String getTotalWorkTimeText() {
        return WorkLogUtils.formatHourlyDuration((int) totalWorkingTimeInMinutes);
    }

    /**
     * The filter form sets this only when the balance is shown; otherwise it stays zero.
     */
    public void setWorkTimeBalance(long workTimeBalance) {
        this.workTimeBalance = workTimeBalance;
    }

    public void incrementTransportAllowance() {
        this.transportAllowance++;
    }

    public void incrementMealAllowance () {
        this.mealAllowance++;
    }

    /**
     * Rounds up to the next multiple of 60: 125 becomes 125 + (60 - 5) = 180, while 120 stays 120.
     */
    private int roundToWholeHour(int minutes) {
        return (minutes % 60 == 0) ? minutes : minutes + (60 - minutes % 60);
    }

    /**
     * AT_WORK is not handled here and falls into the default branch, because the filter form sends
     * that time through addWorkPresenceDuration instead. Special work and work from home add to
     * the total as well as to their own sums. Payouts add the absolute value, so an entry of -90
     * counts as 90. Leave and leave corrections share one sum.
     */
    public void addDuration(WorkLogStateType workLogStateType, Long duration) {
        switch (workLogStateType) {
            case AT_SPECIAL_WORK :
                this.totalWorkingTimeInMinutes += duration;
                this.specialWorkingTimeInMinutes += duration;
                break;
            case WORK_FROM_HOME:
                this.totalWorkingTimeInMinutes += duration;
                this.workFromHomeTimeInMinutes += duration;
                break;
            case OVERTIME_PAYOUT:
                this.overtimePayout += (int) Math.abs(duration);
                break;
            case SPECIAL_OVERTIME_PAYOUT:
                this.specialWorkOvertimePayout += (int) Math.abs(duration);
                break;
            case LEAVE:
            case LEAVE_CORRECTION:
                this.leaveInMinutes += duration;
                break;
            case SICKDAY:
                this.sickdayInMinutes += duration;
                break;
            case BABY_CARE:
                this.babyCareInMinutes += duration;
                break;
            default:
                break;
        }
    }

    /**
     * Every presence type is added to the total before the switch, even a type without its own
     * sum. NIGHT and NIGHT_SHIFT share the night sum.
     */
    public void addWorkPresenceDuration(WorkPresenceType workPresenceType, Long duration) {
        this.totalWorkingTimeInMinutes += duration;
        switch (workPresenceType) {
            case REGULAR :
                regularWorkingTimeInMinutes += duration;
                break;
            case NIGHT :
            case NIGHT_SHIFT :
                nightWorkingTimeInMinutes += duration;
                break;
            case HOLIDAYS_AND_SUNDAYS :
                holidayAndSundayWorkingTimeInMinutes += duration;
                break;
            case NEW_YEARS_EVE :
                newYearsEveWorkingTimeInMinutes += duration;
                break;
            default:
                break;
        }
    }
}
