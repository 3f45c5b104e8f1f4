/*
 * Records which Calendar fields of a date are known as a map from field constant to value, so
 * callers can tell how much of the date was given. It also picks the Calendar unit just above the
 * coarsest field that is set. Clones get their own map, so changing a copy leaves the original
 * untouched.
 */
package si.quasara.common.data;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper utility that stores information about partially set date (date without seconds, or just a month
 * and year) so we always know how much of the date was set.
 *
 */
public class PartialDate implements Cloneable {
    /**
     * As with calendar field, valid field values are from |Calendar.YEAR ... Calendar.MILLISECOND|
     */
    private Map<Integer, Integer> fields;

    public PartialDate() {
        fields = new HashMap<Integer, Integer>();
    }

    public void set(int field, int value) {
        fields.put(field, value);
    }

    /**
     * Unboxes the stored Integer, so asking for a field that was never set throws
     * NullPointerException; check isSet first.
     */
    public int get(int field) {
        return fields.get(field);
    }

    public boolean isSet(int field) {
        return fields.containsKey(field);
    }

    @Override
    public Object clone() {
        try {
            PartialDate pd = (PartialDate) super.clone();
            // super.clone copies only the map reference, so a fresh map is filled to keep the
            // clone independent.
            pd.fields = new HashMap<Integer, Integer>();
            pd.fields.putAll(fields);
            return pd;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PartialDate that = (PartialDate) o;

        // Two instances are equal exactly when they hold the same fields with the same values.
        if (!fields.equals(that.fields)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    /**
     * Checks from the coarsest field downward and returns the unit just above the first one found
     * set. With MONTH set the result is YEAR; with only DAY_OF_MONTH it is MONTH; with only MINUTE
     * it is HOUR_OF_DAY. If only YEAR or MILLISECOND is set, or nothing is set, the final branch
     * throws.
     */
    public int getCaledarFieldToAdd() {
        if (isSet(Calendar.MONTH) || isSet(Calendar.WEEK_OF_YEAR) || isSet(Calendar.DAY_OF_YEAR)) {
            return Calendar.YEAR;
        } else if (isSet(Calendar.WEEK_OF_MONTH) || isSet(Calendar.DAY_OF_MONTH)) {
            return Calendar.MONTH;
        }
        else if (isSet(Calendar.DAY_OF_WEEK)) {
            return Calendar.WEEK_OF_YEAR;
        }
        else if (isSet(Calendar.HOUR_OF_DAY)) {
            return Calendar.DATE;
        }
        else if (isSet(Calendar.MINUTE)) {
            return Calendar.HOUR_OF_DAY;
        }
        else if (isSet(Calendar.SECOND)) {
            return Calendar.MINUTE;
        }
        else {
            throw new RuntimeException("Huh!?");
        }
    }
}
