/*
 * Applies a fixed 30-minute daily lunch allowance to a report sum line. Lunch minutes up to the
 * allowance count as AT_LUNCH and are also added to AT_WORK; minutes beyond it are charged as
 * PRIVATE_AT_WORK. Successive sumLunchBreak calls on the same line share the running AT_LUNCH
 * total kept in its daily sums map, so the split depends on the order in which breaks are summed.
 * updateLunchBreakTime does nothing here.
 */
package si.quasara.blagajna.user;

import java.util.Date;
import java.util.Map;

import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineSum;
import si.quasara.common.util.DateUtils;

public class FixedLunchBreakManager implements LunchBreakManager {
    public static final long LUNCH_DURATION = 30;

    @Override
    public void sumLunchBreak(Date beginning, Date end, WorkLogReportLineSum sumLine) {
        long duration = DateUtils.getMinutesDiff(beginning, end, true);

        Map<WorkLogStateType, Long> sumMap = sumLine.getDailySums();
        long alreadySpentMinutes = getAlreadySpentMinutes(sumMap);

        // The allowance is already used up, so the whole break is private time.
        if (alreadySpentMinutes >= LUNCH_DURATION) {
            sumLine.addToSum(WorkLogStateType.PRIVATE_AT_WORK, duration);
        } else {
            // Example: with 20 minutes already spent, a 15-minute break gives a total of 35. So 5
            // minutes go to PRIVATE_AT_WORK, AT_LUNCH becomes 30, and the first 10 minutes of this
            // break are added to AT_WORK.
            long totalDuration = duration + alreadySpentMinutes;

            if (totalDuration > LUNCH_DURATION) {
                sumLine.addToSum(WorkLogStateType.PRIVATE_AT_WORK, totalDuration - LUNCH_DURATION);
            }

            // Overwrites the AT_LUNCH entry with the new running total, capped at 30, instead of
            // adding to it.
            sumMap.put(WorkLogStateType.AT_LUNCH, getAtLunchMinutes(totalDuration));
            sumLine.addToState(WorkLogStateType.AT_WORK, beginning, DateUtils.addMinutes(beginning,
                    (int) getAtWorkMinutes(alreadySpentMinutes, duration)));
        }
    }

    @Override
    public void updateLunchBreakTime(WorkLogReportLineSum sumLine) {
    }

    private long getAtLunchMinutes(long totalDuration) {
        if (totalDuration > LUNCH_DURATION) {
            return LUNCH_DURATION;
        } else {
            return totalDuration;
        }
    }

    /**
     * The part of this break that the allowance covers: what is left of the allowance if the break
     * overflows it, otherwise the whole break.
     */
    private long getAtWorkMinutes(long alreadySpentMinutes, long duration) {
        long totalDuration = duration + alreadySpentMinutes;
        if (totalDuration > LUNCH_DURATION) {
            return LUNCH_DURATION - alreadySpentMinutes;
        } else {
            return duration;
        }
    }

    /**
     * A missing AT_LUNCH entry counts as zero minutes used.
     */
    private long getAlreadySpentMinutes(Map<WorkLogStateType, Long> sumMap) {
        long alreadySpentMinutes = 0;
        if (sumMap.containsKey(WorkLogStateType.AT_LUNCH)) {
            alreadySpentMinutes = sumMap.get(WorkLogStateType.AT_LUNCH);
        }
        return alreadySpentMinutes;
    }
}
