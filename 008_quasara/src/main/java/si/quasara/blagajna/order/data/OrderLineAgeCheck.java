/*
 * Decides whether an order line may still be altered, based on the current user's timeout in
 * minutes since the line was created, and builds the message shown when it may not. A per-thread
 * instance carries a disable switch that lets every line be altered on that thread.
 */
package si.quasara.blagajna.order.data;

import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class OrderLineAgeCheck {

	private static ThreadLocal<OrderLineAgeCheck> threadLocalInstances = new ThreadLocal<OrderLineAgeCheck>();

	private boolean disabled = false;

	private OrderLineAgeCheck() {
	}

	public static OrderLineAgeCheck getInstance() {
		if (threadLocalInstances.get() == null) {
			threadLocalInstances.set(new OrderLineAgeCheck());
		}

		return threadLocalInstances.get();
	}

	/**
	 * With a 10 minute timeout and a line created at 12:00, changes are allowed before 12:10 but
	 * not at 12:10, since before is strict. A null or non-positive timeout, or a line with no
	 * created timestamp, is always alterable.
	 */
	public boolean canBeAltered(OrderLine line) {
		if (disabled) {
			return true;
		}

		Integer timeoutMinutes = User.currentUser().getOrderLinesAlteringTimeoutMinutes();
		if (timeoutMinutes == null || timeoutMinutes <= 0) {
			return true;
		}

		Date createdTimestamp = line.getCreatedTimestamp();
		return createdTimestamp == null || DateUtils.now().before(DateUtils.addMinutes(createdTimestamp, timeoutMinutes));
	}

	public String getDisabledText(OrderLine line) {
		return I18n.i18n("OrderLinesTable.OrderLineToOldToBeAltered",
				"Order line was entered at {0}. You can alter order line entered less then {1} minutes ago.",
				I18n.getDateFormat(DateFormatKey.SHORT_TIME_ZEROPAD).format(line.getCreatedTimestamp()),
				User.currentUser().getOrderLinesAlteringTimeoutMinutes());
	}

	/**
	 * Turns the check off for the calling thread only, until enable is called.
	 */
	public void disable() {
		disabled = true;
	}

	public void enable() {
		disabled = false;
	}

}
