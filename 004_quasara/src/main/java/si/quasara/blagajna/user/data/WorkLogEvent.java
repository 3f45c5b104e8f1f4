/*
 * WorkLogEvent is a typed work-log event for a user at a minute-precise time, stored under
 * discriminator "EVENT". Its setUser and setDate overrides refuse a second event for the same user
 * at the same rounded time. Each opens its own short Hibernate session, asks WorkLogEntryDAO for
 * an existing event, and throws if one other than this object is found. The static doCheckIfUniqe
 * flag turns this check off for every instance at once.
 */
package si.quasara.blagajna.user.data;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.DataClassProvider;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.common.BusinessException;
import si.quasara.common.hibernate.HibernateUtils;

@Entity
@DiscriminatorValue("EVENT")
public class WorkLogEvent extends WorkLogEntry implements DataClassProvider {

	// type //////////////////////////////////////////
	@Enumerated(EnumType.STRING)
	private WorkLogEventType type;

	/**
	 * Static and mutable, so it is shared by all instances. While false, neither setter queries
	 * the database.
	 */
	public static boolean doCheckIfUniqe = true;

	// constructor //////////////////////////////////////////
	protected WorkLogEvent() {
		// nothing here
	}

	public WorkLogEvent(User user, WorkLogEventType eventType, Date timestamp, Workstation workstation) {
		this(user, eventType, timestamp, workstation, null);
	}

	public WorkLogEvent(User user, WorkLogEventType eventType, Date timestamp, Workstation workstation,
			String description) {
		// The superclass constructor calls the overridden setUser and setDate, so the uniqueness
		// checks run before the type is set.
		super(user, timestamp, description, workstation);
		setType(eventType);
	}

	public static WorkLogEvent createEvent(User user, WorkLogEventType workLogEventType, Workstation workstation) {
		// Uses the current time, which setDate then truncates to the minute.
		return new WorkLogEvent(user, workLogEventType, new Date(), workstation);
	}

	@Override
	public String toString() {
		return getClass() + " (" + getType() + " " + getUser() + ")";
	}

	// type ///////////////////////////////////////////
	public WorkLogEventType getType() {
		return type;
	}

	public void setType(WorkLogEventType type) {
		if (type == null)
			throw new BusinessException(I18n.i18n("WorkLogEvent.Edit.TypeIsNull", "Type should not be empty"));
		this.type = type;
	}

	// user ////////////////////////////////////////////
	/**
	 * Override superclass method to ensure its uniqueness
	 * 
	 * @see si.quasara.blagajna.user.data.WorkLogEntry#setUser(si.quasara.blagajna.user.data.User)
	 */
	@Override
	public void setUser(User user) {
		// Checks before assigning, so on a clash the previous user stays in place.
		checkIfUnique(user, getDate());
		super.setUser(user);
	}

	// date ////////////////////////////////////////////////
	/**
	 * Override superclass method to ensure its uniqueness
	 * 
	 * @see si.quasara.blagajna.user.data.WorkLogEntry#setDate(java.util.Date)
	 */
	@Override
	public void setDate(Date date) {
		// Null is caught here, before rounding, with this class's own message key.
		if (date == null)
			throw new BusinessException(I18n.i18n("WorkLogEvent.DateIsNullException", "Date should not be empty"));

		// remove seconds and milliseconds from date
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Example: 08:59:47.250 becomes 08:59:00.000, so two events of one user within the same
		// minute clash.
		Date roundedDate = calendar.getTime();

		// During construction the user is already set, because setUser runs before setDate.
		checkIfUnique(getUser(), roundedDate);
		super.setDate(roundedDate);
	}

	private void checkIfUnique(User user, Date date) {
		if (doCheckIfUniqe) {
			// Uses a separate session, which is closed in finally even when the clash exception is
			// thrown.
			Session session = HibernateUtils.createSession();
			try {
				WorkLogEvent workLogEventOfUserInDate = WorkLogEntryDAO.getInstance(session)
						.findWorkLogEventOfUserInDate(user, date);
				// A null result passes. The equals check lets an event re-set its own user or date
				// without clashing with its own stored row.
				if (workLogEventOfUserInDate != null && !workLogEventOfUserInDate.equals(this))
					throw new BusinessException(I18n.i18n("WorkLogEevent.Save.EventAlreadyExists",
							"Event on this date already exists"));
			} finally {
				session.close();
			}
		}
	}

	// DataClassProvider ////////////////////////////////
	@Override
	public Class getDataClass() {
		return WorkLogEvent.class;
	}
}
