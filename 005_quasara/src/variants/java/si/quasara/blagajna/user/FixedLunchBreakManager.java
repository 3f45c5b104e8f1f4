/*
 * Splits each lunch break on a sum line against a daily cap: the part within LUNCH_DURATION
 * minutes is kept as lunch and also recorded as an AT_WORK interval, and anything beyond the cap
 * is added to PRIVATE_AT_WORK.
 */
package si.quasara.blagajna.user;

import java.util.Date;
import java.util.Map;

import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineSum;
import si.quasara.common.util.DateUtils;

/**
 * Supports lunch break for users with fixed working times.
 * Maximum 30 minutes at lunch are accepted, everything else after that is calculated as private out.
 *
 */
public class FixedLunchBreakManager implements LaunchBreakManager {

    /**
     * Cap in minutes, compared with the minute counts from DateUtils.getMinutesDiff.
     */
    public static final long LUNCH_DURATION = 30;

    /**
     * @see si.quasara.blagajna.user.LaunchBreakManager#sumLunchBreak(java.util.Date, java.util.Date, si.quasara.blagajna.user.gui.worklog.WorkLogReportLineSum)
     */
    @Override
    public void sumLunchBreak(Date beginning, Date end, WorkLogReportLineSum sumLine) {
        long duration = DateUtils.getMinutesDiff(beginning, end, true);
        Map<WorkLogStateType, Long> sumMap = sumLine.getDailySums();
        // Lunch minutes already recorded on this sum line by earlier breaks; zero when AT_LUNCH is
        // absent.
        long alreadySpentMinutes = getAlreadySpentMinutes(sumMap);
        if (alreadySpentMinutes >= LUNCH_DURATION) {
            sumLine.addToSum(WorkLogStateType.PRIVATE_AT_WORK, duration);
        } else {
            long totalDuration = alreadySpentMinutes + duration;
            if (totalDuration > LUNCH_DURATION) {
                sumLine.addToSum(WorkLogStateType.PRIVATE_AT_WORK, totalDuration - LUNCH_DURATION);
            }
            // AT_LUNCH is overwritten, not added to, because totalDuration already includes
            // earlier minutes. Example: 20 already spent and a 15-minute break give a total of 35,
            // so 5 go to PRIVATE_AT_WORK, AT_LUNCH becomes 30 and the AT_WORK interval covers the
            // first 10 minutes of this break.
            sumMap.put(WorkLogStateType.AT_LUNCH, getAtLunchMinutes(totalDuration));

            // Only the minutes still inside the cap are logged as an AT_WORK interval, starting at
            // the break's beginning.
            sumLine.addToState(WorkLogStateType.AT_WORK, beginning, DateUtils.addMinutes(beginning, (int) getAtWorkMinutes(alreadySpentMinutes, duration)));
        }
    }

    private long getAtLunchMinutes(long totalDuration) {
        if (totalDuration > LUNCH_DURATION) {
            return LUNCH_DURATION;
        }
        return totalDuration;
    }

    private long getAtWorkMinutes(long alreadySpentMinutes, long duration) {
        long totalDuration = alreadySpentMinutes + duration;
        if (totalDuration > LUNCH_DURATION) {
            return LUNCH_DURATION - alreadySpentMinutes;
        }
        return duration;
    }

    private long getAlreadySpentMinutes(Map<WorkLogStateType, Long> sumMap) {
        long alreadySpentMinutes = 0;
        if (sumMap.containsKey(WorkLogStateType.AT_LUNCH)) {
            alreadySpentMinutes = sumMap.get(WorkLogStateType.AT_LUNCH);
        }
        return alreadySpentMinutes;
    }

}
