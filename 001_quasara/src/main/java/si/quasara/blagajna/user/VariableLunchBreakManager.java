/*
 * Adds up lunch minutes for a work-log report line and later turns part of that lunch into work
 * time. sumLunchBreak must be called for each lunch span first: it keeps the first span's start
 * and adds the span's minutes to the line's AT_LUNCH sum. updateLunchBreakTime then allows lunch
 * of one sixteenth of the lunch plus work minutes. It marks that allowance from the kept start as
 * AT_WORK state and moves any excess lunch to PRIVATE_AT_WORK.
 */
package si.quasara.blagajna.user;

import java.util.Date;
import java.util.Map;

import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineSum;
import si.quasara.common.util.DateUtils;

public class VariableLunchBreakManager implements LunchBreakManager {
  /**
   * Set by the first sumLunchBreak call and never reset, so later spans keep the first start.
   */
  private Date beginningDate;

  @Override public void sumLunchBreak(Date st, Date end, WorkLogReportLineSum sumLine) {
    if (this.beginningDate == null) {
      this.beginningDate = st;
    }

    long lunchTime = sumLine.getDailySums().getOrDefault(WorkLogStateType.AT_LUNCH, 0L);
    lunchTime += DateUtils.getMinutesDiff(st, end, true);
    sumLine.getDailySums().put(WorkLogStateType.AT_LUNCH, lunchTime);
  }

  @Override public void updateLunchBreakTime(WorkLogReportLineSum sumLine) {
    if (this.beginningDate == null) {
      return;
    }

    Map<WorkLogStateType, Long> sums = sumLine.getDailySums();
    // toIntExact throws ArithmeticException if a sum does not fit in an int.
    int at_lunch = Math.toIntExact(sums.getOrDefault(WorkLogStateType.AT_LUNCH, 0L));
    int at_work = Math.toIntExact(sums.getOrDefault(WorkLogStateType.AT_WORK, 0L));
    int lunchSum = at_lunch + at_work;
    // E.g. 45 lunch minutes and 435 work minutes give 480 / 16 = 30 allowed lunch minutes.
    int endBreak = (int) Math.round(lunchSum / 16d);

    // With the example, 30 < 45: 30 minutes from the start become AT_WORK and 15 move from
    // AT_LUNCH to PRIVATE_AT_WORK; otherwise the whole lunch is marked.
    if (endBreak < at_lunch) {
      sumLine.addToState(WorkLogStateType.AT_WORK, this.beginningDate, DateUtils.addMinutes(this.beginningDate, endBreak));
      int lunchLeftoverTime = at_lunch - endBreak;
      sumLine.addToSum(WorkLogStateType.PRIVATE_AT_WORK, (long) lunchLeftoverTime);
      sumLine.addToSum(WorkLogStateType.AT_LUNCH, (long) -lunchLeftoverTime);
    } else {
      sumLine.addToState(WorkLogStateType.AT_WORK, this.beginningDate, DateUtils.addMinutes(this.beginningDate, at_lunch));
    }
  }
}
