/*
 * Adds up minutes per work log state and keeps separate totals by work presence type for AT_WORK
 * intervals. It also serves the per-state totals to JasperReports as a rewindable data source.
 * Intervals enter through addToState, and whole sums are merged with add. Lunch intervals are
 * handed to a lunch-break manager that is chosen once from the irregular-working-time flag. Each
 * row yields the state, its duration, the validate flag and the nested type-sums data source.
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
import si.quasara.blagajna.user.LunchBreakManager;
import si.quasara.blagajna.user.VariableLunchBreakManager;
import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.common.util.DateUtils;

/**
 * A sum of time spent in one or more work states. This class can also act as a report datasource
 * of the per-state sums and of the sums by work presence type.
 *
 */
public class WorkLogReportLineSum implements JRRewindableDataSource {

    /**
     * Enum keys in a TreeMap sort by declaration order, so report rows follow the order of
     * WorkLogStateType.
     */
    private SortedMap<WorkLogStateType, Long> dailySums = new TreeMap<WorkLogStateType, Long>();
    private WorkPresenceTypeSum workPresenceTypeSum = new WorkPresenceTypeSum();

    private Iterator<Map.Entry<WorkLogStateType, Long>> iter;
    private Map.Entry<WorkLogStateType, Long> row;

    /**
     * Returned as the validate field of every row. It is true unless setValidateDurations changes
     * it.
     */
    private boolean validateDurations = true;

    private final LunchBreakManager lunchBreakManager;

    public WorkLogReportLineSum() {
        this(false);
    }

    /**
     * Irregular working time selects the variable lunch-break manager, otherwise the fixed one.
     * The field is final, so the choice cannot change later.
     */
    public WorkLogReportLineSum(final boolean irregularWorkingTime) {
        this.lunchBreakManager = irregularWorkingTime ? new VariableLunchBreakManager() : new FixedLunchBreakManager();
    }

    public WorkLogReportLineSum(final WorkLogStateType state, final Date beginning,
                                final Date end, final boolean irregularWorkingTime) {
        this(irregularWorkingTime);
        addToState(state, beginning, end);
    }

    /**
     * Each state total of the other sum is added through addToSum, and each presence-type total is
     * passed to workPresenceTypeSum.add. Example: 30 AT_WORK minutes here plus 45 there gives 75.
     */
    public void add(final WorkLogReportLineSum lineSum) {
        for (final Map.Entry<WorkLogStateType, Long> entry : lineSum.getDailySums().entrySet()) {
            addToSum(entry.getKey(), entry.getValue());
        }

        for (final Map.Entry<WorkPresenceType, Long> entry : lineSum.getDailySumsByType().entrySet()) {
            workPresenceTypeSum.add(entry.getKey(), entry.getValue());
        }
    }

    public void addToState(final WorkLogStateType state, final Date beginning, final Date end) {
        if (state == WorkLogStateType.AT_LUNCH) {
            // Lunch time is not counted directly; the manager receives this sum and decides what
            // to add to it.
            lunchBreakManager.sumLunchBreak(beginning, end, WorkLogReportLineSum.this);
        } else {
            final Long minutes = DateUtils.getMinutesDiff(beginning, end, true);
            addToSum(state, minutes);
        }

        // Only AT_WORK intervals feed the presence-type totals. Other states change only the
        // per-state map.
        if (state == WorkLogStateType.AT_WORK) {
            WorkPresenceTypeManager.updateData(workPresenceTypeSum, beginning, end);
        }
    }

    /**
     * Example: an AT_WORK total of 120 plus 30 becomes 150, while the first call for a state just
     * stores its minutes.
     */
    public void addToSum(final WorkLogStateType state, final Long minutes) {
        if (dailySums.containsKey(state)) {
            dailySums.put(state, dailySums.get(state) + minutes);
        } else {
            dailySums.put(state, minutes);
        }
    }

    public long getWorkingTime() {
        return dailySums.containsKey(WorkLogStateType.AT_WORK)
                ? dailySums.get(WorkLogStateType.AT_WORK)
                : 0;
    }

    /**
     * Counts only states whose isInBalance is true, so the result can differ from getWorkingTime.
     * With no such state it returns 0.
     */
    public long getBalanceWorkingTime() {
        Long sum = 0L;
        for (WorkLogStateType workLogStateType : dailySums.keySet()) {
            if (workLogStateType.isInBalance()) {
                sum += dailySums.get(workLogStateType);
            }
        }
        return sum;
    }

    public void updateLunchBreakTime() {
        lunchBreakManager.updateLunchBreakTime(this);
    }

    /**
     * Returns the internal map, so any change made through it alters this sum and its report rows.
     */
    public Map<WorkLogStateType, Long> getDailySums() {
        return dailySums;
    }

    public SortedMap<WorkPresenceType, Long> getDailySumsByType() {
        return workPresenceTypeSum.getSumsByType();
    }

    public void setValidateDurations(final boolean validateDurations) {
        this.validateDurations = validateDurations;
    }

    @Override public void moveFirst() throws JRException {
        iter = dailySums.entrySet().iterator();
    }

    /**
     * The iterator is created lazily, so a first pass works without moveFirst. moveFirst restarts
     * iteration from the first state.
     */
    @Override public boolean next() throws JRException {
        if (iter == null) {
            iter =  dailySums.entrySet().iterator();
        }

        if (iter.hasNext()) {
            row = iter.next();
            return true;
        }

        return false;
    }

    /**
     * Reads the row set by the last successful next(), and unknown field names yield null.
     */
    @Override public Object getFieldValue(final JRField field) throws JRException {
        if ("state".equals(field.getName())) {
            return row.getKey();
        }

        if ("validate".equals(field.getName())) {
            return validateDurations;
        }

        if ("duration".equals(field.getName())) {
            return row.getValue();
        }

        if ("typeSumsDataSource".equals(field.getName())) {
            return workPresenceTypeSum;
        }

        return null;
    }
}
