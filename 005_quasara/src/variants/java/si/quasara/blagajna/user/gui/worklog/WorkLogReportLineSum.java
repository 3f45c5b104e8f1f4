/*
 * Accumulates minutes per work-log state and, for AT_WORK time, per presence type, and exposes the
 * per-state totals to JasperReports as rows. Intervals come in through addToState, whole sums
 * merge through add, and the report reads rows through moveFirst, next and getFieldValue. The map
 * is a TreeMap, so rows come out in the state enum's order.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import si.quasara.blagajna.user.FixedLunchBreakManager;
import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.common.util.DateUtils;

public class WorkLogReportLineSum implements JRRewindableDataSource {

	private SortedMap<WorkLogStateType, Long> dailySums             = new TreeMap<WorkLogStateType, Long>();
	private WorkPresenceTypeSum               workPresenceTypeSum   = new WorkPresenceTypeSum();
	private Iterator<Map.Entry<WorkLogStateType, Long>>  iter;
	private Map.Entry<WorkLogStateType, Long> row;
	/**
	 * Reported through the validate field; totals built by the report's sum incrementer set it to
	 * false.
	 */
	private boolean                           validateDurations     = true;
	private FixedLunchBreakManager            launchBreakManager = new FixedLunchBreakManager();

	public WorkLogReportLineSum() {
		super();
	}

	public WorkLogReportLineSum(WorkLogStateType state, Date beginning, Date end) {
		addToState(state, beginning, end);
	}

	/**
	 * Merges another sum into this one, adding minutes state by state and presence type by type;
	 * the other object is only read.
	 */
	public void add(WorkLogReportLineSum lineSum) {
		for (Map.Entry<WorkLogStateType, Long> entry : lineSum.getDailySums().entrySet()) {
			addToSum(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<WorkPresenceType, Long> entry : lineSum.getDailySumsByType().entrySet()) {
			workPresenceTypeSum.add(entry.getKey(), entry.getValue());
		}
	}

	public void addToState(WorkLogStateType state, Date beginning, Date end) {
		// Lunch time is passed to the lunch-break manager together with this object instead of
		// being added here directly.
		if (state == WorkLogStateType.AT_LUNCH) {
			launchBreakManager.sumLunchBreak(beginning, end, this);
		} else {
			Long minutes = DateUtils.getMinutesDiff(beginning, end, true);
			addToSum(state, minutes);
		}

		// Only AT_WORK intervals are split into regular, night and holiday/Sunday minutes.
		if (state == WorkLogStateType.AT_WORK) {
			WorkPresenceTypeManager.updateData(workPresenceTypeSum, beginning, end);
		}
	}

	/**
	 * Adds to an existing state total or starts a new one; for example, AT_WORK 60 plus 45 gives
	 * 105.
	 */
	public void addToSum(WorkLogStateType state, Long minutes) {
		if (dailySums.containsKey(state)) {
			dailySums.put(state, dailySums.get(state) + minutes);
		} else {
			dailySums.put(state, minutes);
		}
	}

	public long getWorkingTime() {
		return dailySums.containsKey(WorkLogStateType.AT_WORK) ? dailySums.get(WorkLogStateType.AT_WORK) : 0;
	}

	public Map<WorkLogStateType, Long> getDailySums() {
		return dailySums;
	}

	public SortedMap<WorkPresenceType, Long> getDailySumsByType() {
		return workPresenceTypeSum.getSumsByType();
	}

	public void setValidateDurations(boolean validateDurations) {
		this.validateDurations = validateDurations;
	}

	@Override
	public void moveFirst() throws JRException {
		iter = dailySums.entrySet().iterator();
	}

	@Override
	public boolean next() throws JRException {
		// Without a preceding moveFirst, the first call starts iteration lazily; moveFirst
		// restarts it from the first state.
		if (iter == null) {
			iter = dailySums.entrySet().iterator();
		}
		if (iter.hasNext()) {
			row = iter.next();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		if ("state".equals(field.getName())) {
			return row.getKey();
		} else if ("validate".equals(field.getName())) {
			return validateDurations;
		} else if ("duration".equals(field.getName())) {
			return row.getValue();
		} else if ("typeSumsDataSource".equals(field.getName())) {
			return workPresenceTypeSum;
		}

		return null;
	}
}
