/*
 * Work-log entry for a span of time rather than a single event, stored among other entries under
 * the discriminator INTERVAL with a duration and an interval type. The constructors pass user,
 * date, description and workstation to WorkLogEntry, then set type and duration. createRecord
 * stamps the current time.
 */
package si.quasara.blagajna.user.data;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import si.quasara.blagajna.common.data.DataClassProvider;
import si.quasara.blagajna.common.workstation.data.Workstation;

@Entity
@DiscriminatorValue("INTERVAL")
public class WorkLogInterval extends WorkLogEntry implements DataClassProvider {

    @Basic
    private Integer duration;
    @Enumerated(EnumType.STRING)
    private WorkLogIntervalType type;

    /**
     * JPA requires a no-argument constructor; this one leaves duration and type null.
     */
    protected WorkLogInterval() {
    }

    public WorkLogInterval(User user, WorkLogIntervalType intervalType, Date date, int duration, Workstation workstation) {
        this(user, intervalType, date, duration, null, workstation);
    }

    public WorkLogInterval(User user, WorkLogIntervalType intervalType, Date date, int duration, String description, Workstation workstation) {
        super(user, date, description, workstation);
        setType(intervalType);
        setDuration(duration);
    }

    @Override
    public String toString() {
        return getClass() + " (" + getDuration() + " " + getType() + " " + getUser() + ")";
    }

    public static WorkLogInterval createRecord(User user, WorkLogIntervalType workLogIntervalType, int duration, Workstation workstation) {
        return new WorkLogInterval(user, workLogIntervalType, new Date(), duration, workstation);
    }

    /**
     * Unboxes the stored Integer, so a null duration throws NullPointerException here.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Applies the sign from the interval type: a duration of 30 becomes -30 when type.isNegate()
     * is true and stays 30 otherwise. A null type throws NullPointerException.
     */
    public int getSignedDuration() {
        return type.isNegate() ? -duration : duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public WorkLogIntervalType getType() {
        return type;
    }

    public void setType(WorkLogIntervalType type) {
        this.type = type;
    }

    @Override
    public Class getDataClass() {
        return WorkLogInterval.class;
    }
}
