package si.quasara.blagajna.user.gui.worklog;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * Holds summed durations for work presence types.
 * Implements JRRewindableDataSource to embed the sums into the Jasper report.
 */
public class WorkPresenceTypeSum implements JRRewindableDataSource {

    // accumulate durations
    private SortedMap<WorkPresenceType, Long> dailySumsByType = new TreeMap<WorkPresenceType, Long>();

    /** Adds a duration to a daily sum for the given presence type */
    public void add(WorkPresenceType presenceType, Long duration) {
        // A TreeMap with no comparator orders keys by their natural ordering, so a null presence
        // type throws here. Repeated adds for the same type sum their durations.
        if (dailySumsByType.containsKey(presenceType)) {
            dailySumsByType.put(presenceType,
                    dailySumsByType.get(presenceType) + duration);
        } else {
            dailySumsByType.put(presenceType, duration);
        }
    }

    /**
     * Returns summed durations by {@link WorkPresenceType}s sorted by
     * {@link WorkPresenceType}s
     */
    public SortedMap<WorkPresenceType, Long> getSumsByType() {
        // Returns the live map, not a copy, so changes made by the caller also change the report
        // rows.
        return dailySumsByType;
    }

    // iterator of sums
    private Iterator<Map.Entry<WorkPresenceType, Long>> iter;
    private Map.Entry<WorkPresenceType, Long> row;

    @Override
    public void moveFirst() throws JRException {
        // Rewinding starts a fresh iterator over the current entries. Adding a sum while the
        // report is iterating makes the iterator fail on its next step.
        iter = dailySumsByType.entrySet().iterator();
    }

    @Override
    public boolean next() throws JRException {
        // A report that calls next() without moveFirst() still starts at the first entry.
        if (iter == null)
            iter = dailySumsByType.entrySet().iterator();
        if (iter.hasNext()) {
            row = iter.next();
            return true;
        } else
            return false;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        Object result = null;

        // Valid only after next() has returned true, because row is null until then. Field names
        // other than "state" and "duration" yield null.
        if ("state".equals(field.getName()))
            result = row.getKey();
        else if ("duration".equals(field.getName()))
            result = row.getValue();

        return result;
    }

}
