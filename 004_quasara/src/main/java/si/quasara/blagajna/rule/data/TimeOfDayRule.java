package si.quasara.blagajna.rule.data;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;

@Entity
@DiscriminatorValue("NowBetweenTimes")
public class TimeOfDayRule extends Rule {

    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay fromTime;

    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay toTime;

    public TimeOfDayRule() {
    }

    public TimeOfDayRule(TimeOfDay fromTime, TimeOfDay toTime) {
        setFromAndToTime(fromTime, toTime);
    }

    /**
     * With no start, the end is exclusive. With no end, the start is inclusive. With both, both
     * ends are inclusive.
     */
    @Override
    public boolean evaluate(RuleContext context) {
        // The timestamp is read as a time of day in the default time zone.
        final TimeOfDay currentTime = new TimeOfDay(context.getTimestamp().getTime());

        if (fromTime == null) {
            return currentTime.isBefore(toTime);
        }

        // AT THIS POINT THE fromTime IS NOT NULL

        if (toTime == null) {
            return currentTime.isAfter(fromTime) || currentTime.isEqual(fromTime);
        }

        // AT THIS POINT BOTH TIME INSTANCES ARE NOT NULL

        if (fromTime.isBefore(toTime)) {
            return (currentTime.isEqual(fromTime) || currentTime.isAfter(fromTime)) &&
                    (currentTime.isEqual(toTime) || currentTime.isBefore(toTime));
        } else {
            return currentTime.isEqual(fromTime) || currentTime.isAfter(fromTime) ||
                    currentTime.isEqual(toTime) || currentTime.isBefore(toTime);
        }
    }

    /**
     * One open end is allowed, but not both.
     */
    public void setFromAndToTime(TimeOfDay fromTime, TimeOfDay toTime) {
        if (fromTime == null && toTime == null) {
            throw new IllegalArgumentException("Both fromTime and toTime cannot be null at the same time");
        }

        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    public TimeOfDay getFromTime() {
        return fromTime;
    }

    public TimeOfDay getToTime() {
        return toTime;
    }

    @Override
    public String getHumanReadableActivityDescription() {
        return I18n.i18n("TimeOfDayRule.Description", "Between {0} and {1}",
                I18n.i18n(fromTime), I18n.i18n(toTime));
    }

    @Override
    public Rule createCopy() {
        return new TimeOfDayRule(fromTime, toTime);
    }

    /** A rule is over midnight if the toTime is before the fromTime; an open-ended rule never is */
    public boolean isOverMidnight() {
        // Equal start and end do not count as going over midnight.
        return fromTime != null && toTime != null && toTime.isBefore(fromTime);
    }

    /** Get that part of the rule that is after midnight */
    public TimeOfDayRule getOverMidnightRule() {
        return new TimeOfDayRule(new TimeOfDay(0, 0), toTime);
    }

    /** Get that part of the rule that is before midnight */
    public TimeOfDayRule getBeforeMidnightRule() {
        // 23:59:59.999 is the last millisecond of the day, so the inclusive end reaches up to
        // midnight.
        return new TimeOfDayRule(fromTime, new TimeOfDay(23, 59, 59, 999));
    }

}
