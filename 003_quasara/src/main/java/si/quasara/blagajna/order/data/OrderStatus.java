/*
 * Lifecycle states of an order, each marked final or not, with a localized label read from the key
 * "OrderStatus." plus the constant's name and a fixed table of allowed next states.
 */
package si.quasara.blagajna.order.data;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum OrderStatus implements Localized {
	
	INITIALIZING(false),
	OPEN(false),
	CLOSED(true),
	CANCELLED(true);
	
	
	private final boolean isFinal;
	
	
	private OrderStatus(boolean isFinal) {
		this.isFinal = isFinal;
	}
	
	
	@Override
	public String toLocalizedString() {
		return I18n.i18n("OrderStatus." + name());
	}
	
	
	public static OrderStatus getInitialStatus() {
		return INITIALIZING;
	}
	
	
	/**
	 * Closed and cancelled orders can be reopened, and an initializing order can go straight to
	 * closed or cancelled; the returned lists are fixed-size.
	 */
	public List<OrderStatus> getNextPossibleStatuses() {
		switch (this) {
			case INITIALIZING:
				return Arrays.asList(OPEN, CLOSED, CANCELLED);
			case OPEN:
				return Arrays.asList(CLOSED, CANCELLED);
			case CLOSED:
				return Arrays.asList(OPEN, CANCELLED);
			case CANCELLED:
				return Arrays.asList(OPEN);
		}
		// Every constant has a case above, so this line is reached only if a constant is added
		// without one.
		throw new InternalError("never happens");
	}
	
	
	public boolean isFinal() {
		return isFinal;
	}
	
	
}
