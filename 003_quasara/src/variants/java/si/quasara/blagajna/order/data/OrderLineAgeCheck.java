/*
 * Decides whether an order line is still recent enough to be changed, using the current user's
 * alteration timeout. Each thread gets its own instance, so disable() and enable() switch the
 * check off and on only for the calling thread, and the flag stays set until reset.
 */
package si.quasara.blagajna.order.data;

import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class OrderLineAgeCheck {

    private static ThreadLocal<OrderLineAgeCheck> threadLocalInstances = new ThreadLocal<>();
    private boolean disabled = false;

    private OrderLineAgeCheck() {
    }

    public static OrderLineAgeCheck getInstance() {
        if (threadLocalInstances.get() == null)
            threadLocalInstances.set(new OrderLineAgeCheck());
        return threadLocalInstances.get();
    }

    public boolean canBeAltered(OrderLine line) {
        if (disabled)
            return true;
        // A missing or non-positive timeout means lines may always be altered.
        Integer timeoutMinutes = User.currentUser().getOrderLinesAlteringTimeoutMinutes();
        if (timeoutMinutes == null || timeoutMinutes <= 0)
            return true;
        Date createdTimestamp = line.getCreatedTimestamp();
        // Example: a line created at 10:00 with a 15-minute timeout is alterable until just before
        // 10:15 and not at 10:15 itself; lines without a created timestamp are always alterable.
        return createdTimestamp == null || DateUtils.now().before(DateUtils.addMinutes(createdTimestamp, timeoutMinutes));
    }

    public String getDisabledText(OrderLine line) {
        return
            I18n.i18n(
                "OrderLinesTable.OrderLineToOldToBeAltered",
                "Order line was entered at {0}. You can alter order line entered less then {1} minutes ago. Current date time is {2}.",
                I18n.getDateFormat(DateFormatKey.SHORT_TIME_ZEROPAD).format(line.getCreatedTimestamp()),
                User.currentUser().getOrderLinesAlteringTimeoutMinutes(),
                I18n.getDateFormat(DateFormatKey.SHORT_TIME_ZEROPAD).format(DateUtils.now())
            );
    }

    public void disable() {
        disabled = true;
    }

    public void enable() {
        disabled = false;
    }
}
