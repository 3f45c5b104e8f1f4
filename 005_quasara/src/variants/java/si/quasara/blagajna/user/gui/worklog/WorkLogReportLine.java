/*
 * Holds one report line: the work-log entries gathered for it, a per-state minute total and an
 * optional revenue. The three-argument constructor seeds the total with one interval.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogStateType;

public class WorkLogReportLine {
  private List<WorkLogEntry> entries = new ArrayList<WorkLogEntry>();
  private WorkLogReportLineSum dailySum;
  private Money               revenue;

  public WorkLogReportLine() {
    dailySum = new WorkLogReportLineSum();
  }

  public WorkLogReportLine(WorkLogStateType state, Date beginning, Date end) {
    dailySum = new WorkLogReportLineSum(state, beginning, end);
  }

  public WorkLogReportLineSum getDailySums() {
    return dailySum;
  }

  public void addEntry(WorkLogEntry entry) {
    entries.add(entry);
  }

  public void setDailySums(WorkLogReportLineSum dailySum) {
    this.dailySum = dailySum;
  }

  public List<WorkLogEntry> getEntries() {
    return entries;
  }

  public Money getRevenue() {
    // An unset revenue reads as a new zero Money, so callers never get null, while the field
    // itself stays null.
    return revenue == null ? new Money(new BigDecimal(0)) : revenue;
  }

  public void setRevenue(Money revenue) {
    this.revenue = revenue;
  }
}
