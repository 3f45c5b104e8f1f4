/*
 * Judges a pending task by its invoice's document timestamp. A task is too old when that time
 * falls outside the business day that contains now, where each business day starts at the
 * organization unit's day boundary time. A task is immature when it is under three minutes old.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.util.Date;

import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;

public class TaskAgeVerifier {
	private static final int MATURE_AGE_MINUTES = 3;
	private Date taskTimestamp;
	private TimeOfDay dayBoundary;

	TaskAgeVerifier(CommunicationWrapperTask task) {
		this(task.getInvoice().getDocumentTimestamp(), OrganizationUnitSettings.getInstance().getDayBoundary());
	}

	TaskAgeVerifier(Date taskTimestamp, TimeOfDay dayBoundary) {
		this.taskTimestamp = taskTimestamp;
		this.dayBoundary = dayBoundary;
	}

	protected boolean isToOld() {
		Date now = new Date();
		Date boundary = DateUtils.addMillis(DateUtils.truncToDate(now), dayBoundary);
		DateTimeInterval today = new DateTimeInterval(boundary, DateUtils.addDays(boundary, 1));
		// Example: the boundary is 04:00 and now is 02:00. Today's 04:00 has not come yet, so
		// shift(-24) moves the window back to start at the previous boundary, and a task from
		// yesterday at 23:00 still counts as current.
		boolean isOverMidnightToday = now.before(boundary);
		if (isOverMidnightToday) {
			today = today.shift(-24);
		}

		return !today.contains(taskTimestamp);
	}
	
	protected boolean isImmature() {
		return DateUtils.addMinutes(taskTimestamp, MATURE_AGE_MINUTES).after(new Date());
	}

}
