/*
 * Embeddable pair of times of day, stored through the Joda Hibernate type, with an inclusive
 * containment test and a localized "start - end" label.
 */
package si.quasara.common.data;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.joda.time.TimeOfDay;

import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.Localized;

/**
 * Time interval is not bound to a specific date
 *
 */
@Embeddable
public class LocalTimeInterval implements Localized {
    /**
     * Start and end points are inclusive
     */
    @Column
    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay startTime;
    @Column
    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay endTime;

    /**
     * Leaves both times null; they must be filled in before contains or toLocalizedString is
     * called.
     */
    protected LocalTimeInterval() {
        // hibernate
    }

    public LocalTimeInterval(TimeOfDay startTime, TimeOfDay endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public TimeOfDay getStartTime() {
        return startTime;
    }

    public TimeOfDay getEndTime() {
        return endTime;
    }

    /**
     * Both ends count as inside: with 08:00-12:00, both 08:00 and 12:00 are contained. There is no
     * wrap past midnight, so 22:00-02:00 contains no time at all.
     */
    public boolean contains(TimeOfDay localTime) {
        return (startTime.isBefore(localTime) || startTime.equals(localTime)) &&
                (endTime.isAfter(localTime) || endTime.equals(localTime));
    }

    public String toLocalizedString() {
        return I18n.i18n(startTime) + " - " + I18n.i18n(endTime);
    }
}
