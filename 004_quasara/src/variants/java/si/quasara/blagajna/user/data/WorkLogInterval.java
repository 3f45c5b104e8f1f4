/*
 * WorkLogInterval is a typed period for a user, stored under discriminator "INTERVAL" with a
 * duration. Both constructors end in the six-argument one, which sets the base fields before type
 * and duration. createRecord stamps the current time. Unlike WorkLogEvent, its setters add no null
 * or uniqueness checks.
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

	// duration //////////////////////////////////////////
	@Basic
	private Integer duration;

	// type //////////////////////////////////////////
	@Enumerated(EnumType.STRING)
	private WorkLogIntervalType type;

	// constructor //////////////////////////////////////////
	protected WorkLogInterval() {
		// nothing here
	}

	public WorkLogInterval(User user, WorkLogIntervalType intervalType, Date date, int duration, Workstation workstation) {
		this(user, intervalType, date, duration, null, workstation);
	}

	public WorkLogInterval(User user, WorkLogIntervalType intervalType, Date date, int duration,
			String description, Workstation workstation) {
		// The base constructor runs the inherited user and date setters, with their null checks,
		// before type and duration are assigned.
		super(user, date, description, workstation);
		setType(intervalType);
		setDuration(duration);
	}

	@Override
	public String toString() {
		return getClass() + " (" + getDuration() + " " + getType() + " " + getUser() + ")";
	}

	public static WorkLogInterval createRecord(User user, WorkLogIntervalType workLogIntervalType, int duration, Workstation workstation) {
		// The date is the current time, with seconds and milliseconds kept.
		return new WorkLogInterval(user, workLogIntervalType, new Date(), duration, workstation);
	}

	// duration///////////////////////////////////////////
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		// Any int is accepted, including zero or negative values; no unit is defined here.
		this.duration = duration;
	}

	// type ///////////////////////////////////////////
	public WorkLogIntervalType getType() {
		return type;
	}

	public void setType(WorkLogIntervalType type) {
		// Null is accepted here.
		this.type = type;
	}

	// DataClassProvider ////////////////////////////////
	@Override
	public Class getDataClass() {
		return WorkLogInterval.class;
	}
}
