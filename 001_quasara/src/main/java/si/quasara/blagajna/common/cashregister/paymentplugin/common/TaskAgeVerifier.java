/*
 * Decides whether a payment task is stale or still too new to act on, judged by its invoice
 * document timestamp. Staleness means the task falls outside the current business day, which
 * starts at the organization unit's day boundary. Immaturity means fewer than three minutes have
 * passed since that timestamp.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.util.Date;

import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;

public class TaskAgeVerifier {

	private static final int MATURE_AGE_MINUTES = 3;
	private Date taskTimestamp;
	private TimeOfDay dayBoundary;

	public TaskAgeVerifier(PaymentPluginTask task) {
		// Takes the timestamp from the task's invoice and the boundary from the shared
		// organization unit settings.
		this(task.getInvoice().getDocumentTimestamp(),
			OrganizationUnitSettings.getInstance().getDayBoundary());
	}

	public TaskAgeVerifier(Date taskTimestamp, TimeOfDay dayBoundary) {
		this.taskTimestamp = taskTimestamp;
		this.dayBoundary = dayBoundary;
	}

	/**
	 * The day boundary is the point in time from which tasks of the current business day are valid.
	 */
	public boolean isToOld() {
		Date now = new Date();
		// The boundary instant on today's calendar date.
		Date boundary = DateUtils.applyTime(DateUtils.truncToDate(now), dayBoundary);
		DateTimeInterval today = new DateTimeInterval(boundary, DateUtils.addDays(boundary, 1));
		// Before the boundary, the business day began on the previous date. For example, with a
		// 04:00 boundary and the time now 02:00, the interval is moved back to run from yesterday
		// 04:00 to today 04:00.
		boolean isOverMidnightToday = now.before(boundary);
		if (isOverMidnightToday) {
			today = today.shift(-24);
		}
		return !today.contains(taskTimestamp);
	}

	public boolean isImmature() {
		// True while the timestamp plus three minutes is still in the future. A task stamped 10:00
		// is immature at 10:02.
		return DateUtils.addMinutes(taskTimestamp, MATURE_AGE_MINUTES).after(new Date());
	}
}
