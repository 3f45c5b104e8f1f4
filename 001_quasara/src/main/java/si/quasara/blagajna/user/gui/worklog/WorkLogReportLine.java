/*
 * Holds the work log entries of one report line together with a per-state duration sum and an
 * optional revenue. Entries are appended with addEntry, and the sum starts empty or seeded with
 * one state interval. The irregular-working-time flag is passed on to the sum, which uses it to
 * choose its lunch-break handling.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogStateType;

/**
 * Worklog report line which holds the collection of all entries that refer to the same work date and the
 * line sum in the form of WorkLogReportLineSum.
 *
 */
public class WorkLogReportLine {

	private List<WorkLogEntry> entries = new ArrayList<WorkLogEntry>();
	private WorkLogReportLineSum dailySum;
	private Money revenue;
	
	public WorkLogReportLine(boolean irregularWorkingTime) {
		dailySum = new WorkLogReportLineSum(irregularWorkingTime);
	}
	
	public WorkLogReportLine(WorkLogStateType state, Date beginning, Date end,
                             final boolean irregularWorkingTime) {
		// Seeds the sum with one interval. An AT_LUNCH interval goes through the lunch-break
		// manager instead of a plain minute count.
		dailySum = new WorkLogReportLineSum(state, beginning, end, irregularWorkingTime);
	}
	
	public WorkLogReportLineSum getDailySums() {
		return dailySum;
	}
	
	public void addEntry(WorkLogEntry entry) {
		this.entries.add(entry);
	}

	public void setDailySums(WorkLogReportLineSum dailySum) {
		this.dailySum = dailySum;
	}

	public List<WorkLogEntry> getEntries() {
		return this.entries;
	}

	public Money getRevenue() {
		// A missing revenue reads as a new zero Money on every call, so callers never get null.
		return revenue == null ? new Money(new BigDecimal(0)) : revenue;
	}

	public void setRevenue(Money revenue) {
		this.revenue = revenue;
	}
}
