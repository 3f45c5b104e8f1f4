/*
 * Order lifecycle states with localized labels and allowed transitions. New orders start in
 * INITIALIZING, and no state can move back to it.
 */
package si.quasara.blagajna.order.data;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum OrderStatus implements Localized
{
	INITIALIZING, 
	OPEN, 
	CLOSED, 
	CANCELLED;
	
	public String toLocalizedString()
	{
		// The resource key is the prefix plus the constant name, for example "OrderStatus.OPEN".
		return I18n.i18n("OrderStatus." + name());
	}
	
	public static OrderStatus getInitialStatus()
	{
		return INITIALIZING;
	}
	
	/**
	 * Returns a fixed-size list of the states this one may move to.
	 */
	public List<OrderStatus> getNextPossibleStatuses()
	{
		switch (this) {
			case INITIALIZING:
				return Arrays.asList(new OrderStatus[] { OPEN, CLOSED, CANCELLED });
			case OPEN:
				return Arrays.asList(new OrderStatus[] { CLOSED, CANCELLED });
			case CLOSED:
				return Arrays.asList(new OrderStatus[] { OPEN, CANCELLED });
			case CANCELLED:
				return Arrays.asList(new OrderStatus[] { OPEN });
			default:
				throw new InternalError("never happens"); 
		}
	}
}
