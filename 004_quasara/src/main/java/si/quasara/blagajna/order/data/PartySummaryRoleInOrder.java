/*
 * Enumerates the roles a party can hold in an order, each with display text looked up by a key
 * built from the constant's name.
 */
package si.quasara.blagajna.order.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

/**
 * Role of a party in an {@link si.quasara.blagajna.order.data.Order}.
 */
public enum PartySummaryRoleInOrder implements Localized {

	VENDOR, SALES_AGENT, PAYMENT_RECEIVER, ORDER_INITIATOR, PURCHASER, ORDER_RECEIVER, ORDER_LINE_RECEIVER;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("PartySummaryRoleInOrder." + name());
	}

}
