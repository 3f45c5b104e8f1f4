/*
 * Holds two optional dates, which Jackson reads and writes through the fields alone, since getter
 * and setter detection is turned off, and tests whether a date lies between them.
 */
package si.quasara.managerreport.data;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * An interval with both ends included; a missing end leaves it open on that side.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class DateTimeInterval {

    private final Date fromDate;
    private final Date toDate;

    public DateTimeInterval(Date fromDate, Date toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public boolean contains(Date date) {
        // The negated before/after checks make both ends inclusive: a date equal to fromDate still
        // passes. A null end skips its check. The date argument must be non-null.
        return (fromDate == null || !date.before(fromDate)) && (toDate == null || !date.after(toDate));
    }
}
